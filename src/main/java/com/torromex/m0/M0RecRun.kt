/*
 * Runs on-device measurements of one text-recognition ONNX model over a fixed working image and a
 * fixed set of 10193 boxes, writing every artifact into one directory. Each public entry returns a
 * JSONObject: failures come from fail with ok=false, while success results carry counts, paths,
 * digests and timings and no ok key. tensorSha, infer and decodeStream work in resumable segments:
 * each derives its start from what its output file already holds (line count or byte length),
 * deletes the output when starting at 0, and refuses to continue when the file disagrees with the
 * requested start. raw8 and decodeLogits work on the 8 anchor ids from the sample8 file, and
 * memSummary folds the per-batch rows that infer appends into one summary file.
 */
package com.torromex.m0

import ai.onnxruntime.OnnxTensor
import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * rec 模型真机测量：只测 ppocrv6_rec_infer.onnx。
 *
 * 产物（全在 dir 下）：
 * - rec-tensor-sha.txt   逐框一行：框属性 + rw + 预处理张量 SHA-256（断点续写）
 * - rec-tensor-raw8.bin  8 个锚样本的预处理张量，按样本顺序落盘
 * - rec-logits-sample8-device.bin  8 个锚样本的原始 logit，[T,C]=[40,18710] f32 = 2,993,600 B/样本
 * - rec-stream.bin       逐框 40 × [argmax i32][top1 f32][top2 f32] = 480 B/框
 * - rec-mem.jsonl        逐批内存；rec-mem.json 为其汇总
 * - rec-decode-sample8.json  对 rec-logits-sample8.bin 的 ctcDecode
 * - rec-decode.jsonl     对 b-stream.bin 的逐框解码（断点续写）
 *
 * 注意：
 * - 输入张量走**直缓冲**（directLe），不占 Java 堆。
 * - ort-android 的 getByteBuffer 是**堆拷贝**（非零拷贝），峰值须按 native + Java 堆两份计。
 */
object M0RecRun {

    /**
     * Model file name, used both as the session-pool key and for createSession in infer.
     */
    const val REC_MODEL = "ppocrv6_rec_infer.onnx"

    /**
     * Input RGBA working image; loadInputs accepts it only if its streamed SHA-256 equals
     * WORK_SHA256.
     */
    const val WORK_NAME = "working-1080x1294.rgba"
    /**
     * Box list parsed by M0Rec.parseBoxes; tensorSha, raw8 and infer require its digest to equal
     * BOXES_SHA256, while decodeStream only checks the box count.
     */
    const val BOXES_NAME = "gate-boxes.txt"
    /**
     * Reduced stream read by decodeStream; it must be exactly boxes × 480 bytes, the same layout
     * infer writes to OUT_STREAM.
     */
    const val B_STREAM_NAME = "b-stream.bin"
    /**
     * Text file of exactly 8 whitespace-separated anchor box ids; lines starting with '#' are
     * skipped.
     */
    const val SAMPLE8_NAME = "sample8-ids.txt"
    /**
     * Full logits for the 8 anchors in sample8 order, read by decodeLogits and required to be 8 ×
     * 2,993,600 bytes.
     */
    const val LOGITS8_NAME = "rec-logits-sample8.bin"
    /**
     * One line per box: id, set, x0 y0 x1 y1, bw bh, recomputed rw, then the hex digest of its
     * preprocessed tensor.
     */
    const val OUT_TENSOR_SHA = "rec-tensor-sha.txt"
    const val OUT_RAW8 = "rec-tensor-raw8.bin"
    /**
     * Written by infer through RandomAccessFile at slot × 2,993,600, so the 8 slots can fill in
     * any order across resumed segments.
     */
    const val OUT_LOGITS8_DEV = "rec-logits-sample8-device.bin"
    const val OUT_DECODE_S8 = "rec-decode-sample8.json"

    /** 逐框降维流：480 B/框 */
    const val OUT_STREAM = "rec-stream.bin"

    /** 逐框解码 */
    const val OUT_DECODE_ALL = "rec-decode.jsonl"

    /** 逐批内存 */
    const val OUT_MEM_JSONL = "rec-mem.jsonl"

    /** 逐批内存汇总 */
    const val OUT_MEM_JSON = "rec-mem.json"

    /**
     * Width and height passed to loadRgba; WORK_W is also the row width given to every preData
     * call.
     */
    const val WORK_W = 1080
    const val WORK_H = 1294
    /**
     * Compared as lowercase hex, matching the output of hex below.
     */
    const val WORK_SHA256 = "f834cd756162cd881a631597474c197260abc9ac4a598139abad0c56001930f3"
    const val BOXES_SHA256 = "46949e9e93ca8f43e629a396e1e2a943824161f59f6c19dcff01b5323778ddac"
    /**
     * Exact box count required by loadInputs and decodeStream; the per-id slot array and stream
     * size checks in infer are sized from the parsed count that this pins.
     */
    const val EXPECT_BOXES = 10193

    /**
     * Asset path of the character dictionary; decodeLogits and decodeStream turn a load failure
     * into reason dict_failed.
     */
    const val DICT_ASSET = "lane/models/ppocrv6_dict.txt"

    /**
     * Holds the verified working image bytes and the parsed boxes; only loadInputs builds it.
     */
    private class Inputs(val rgba: ByteArray, val boxes: ArrayList<M0Rec.Box>)

    /**
     * Every failure path returns this shape with ok=false; success objects carry no ok key, so
     * callers tell them apart by that field.
     */
    private fun fail(reason: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("reason", reason).put("message", message)

    /**
     * Milliseconds since a System.nanoTime() start, e.g. 2,500,000 ns gives 2.5.
     */
    private fun ms(t0: Long): Double = (System.nanoTime() - t0) / 1e6

    /**
     * Lowercase hex of a byte array, two chars per byte: 0xAB becomes v=171, 171 shr 4 = 10 gives
     * 'a', 171 and 15 = 11 gives 'b'.
     */
    private fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            // Masking with 0xff turns a negative byte such as -85 into 171, so both shifts index
            // HEX within 0..15.
            val v = x.toInt() and 0xff
            sb.append(HEX[v shr 4]).append(HEX[v and 15])
        }
        return sb.toString()
    }

    private const val HEX = "0123456789abcdef"

    /** 流式 SHA-256（1 MiB 窗），不整段 readBytes */
    private fun sha256File(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // 1 MiB read window; memory stays at this size whatever the file length.
        val buf = ByteArray(1 shl 20)
        f.inputStream().use { ins ->
            while (true) {
                val n = ins.read(buf)
                // read returns -1 at end of stream; a 0 also ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    /** 行数（不整段读入）。文件不存在 → 0 */
    internal fun countLines(f: File): Int {
        // A missing file counts as 0, which the resume logic reads as starting from box 0.
        if (!f.isFile) return 0
        var n = 0
        // forEachLine closes the reader when done; a last line without a trailing newline still
        // counts, and a trailing newline adds no empty line.
        f.bufferedReader().forEachLine { n++ }
        return n
    }

    private fun loadInputs(dir: File): Inputs {
        val rgbaF = File(dir, WORK_NAME)
        val boxesF = File(dir, BOXES_NAME)
        // check throws IllegalStateException; the entry points that call loadInputs do so outside
        // their try blocks, so it propagates to their caller.
        check(rgbaF.isFile) { "$WORK_NAME 不在 ${dir.absolutePath}" }
        check(boxesF.isFile) { "$BOXES_NAME 不在 ${dir.absolutePath}" }
        // Both files are hashed before any parsing, so a changed image or box file stops the run
        // before any work or output.
        val shaRgba = sha256File(rgbaF)
        check(shaRgba == WORK_SHA256) { "工作图指纹不符：期望 $WORK_SHA256 实测 $shaRgba（图被换过？）" }
        val shaBox = sha256File(boxesF)
        check(shaBox == BOXES_SHA256) { "框集指纹不符：期望 $BOXES_SHA256 实测 $shaBox" }
        val rgba = M0CellScaler.loadRgba(rgbaF, WORK_W, WORK_H)
        val boxes = M0Rec.parseBoxes(boxesF.readText())
        // The count is checked only after the digest matched, so it trips only if the parser
        // yields a different count for that exact file.
        check(boxes.size == EXPECT_BOXES) { "框数 ${boxes.size} != $EXPECT_BOXES" }
        return Inputs(rgba, boxes)
    }

    /** assets → 字典 */
    private fun loadVocab(ctx: Context): Array<String> {
        // Reads the whole dictionary as UTF-8 and hands the text to M0Rec.loadVocab.
        val text = ctx.assets.open(DICT_ASSET).use { it.reader(Charsets.UTF_8).readText() }
        return M0Rec.loadVocab(text)
    }

    private fun loadSample8(dir: File): IntArray {
        val f = File(dir, SAMPLE8_NAME)
        check(f.isFile) { "$SAMPLE8_NAME 不在 ${dir.absolutePath}" }
        val ids = ArrayList<Int>()
        // Ids may share a line or span several: for the lines "3 17", "# note", "42" the list is
        // [3, 17, 42] and the count check then fails. A non-integer token throws
        // NumberFormatException.
        for (line in f.readLines()) {
            val t = line.trim()
            if (t.isEmpty() || t[0] == '#') continue
            for (tok in t.split("\\s+".toRegex())) if (tok.isNotEmpty()) ids.add(tok.toInt())
        }
        // Exactly 8 are required: raw8 sizes its buffer as 8 × 184,320 bytes and decodeLogits
        // expects 8 samples.
        check(ids.size == 8) { "$SAMPLE8_NAME 应有 8 个 id，实际 ${ids.size}" }
        return ids.toIntArray()
    }

    /**
     * Native heap figures come from Debug; javaUsed is total minus free of the current Java heap,
     * and javaMax is the heap's upper limit.
     */
    internal fun memSnapshot(): JSONObject {
        val rt = Runtime.getRuntime()
        return JSONObject()
            .put("nativeHeapAlloc", Debug.getNativeHeapAllocatedSize())
            .put("nativeHeapFree", Debug.getNativeHeapFreeSize())
            .put("nativeHeapSize", Debug.getNativeHeapSize())
            .put("javaUsed", rt.totalMemory() - rt.freeMemory())
            .put("javaTotal", rt.totalMemory())
            .put("javaMax", rt.maxMemory())
    }

    /** PSS（KB）。取不到记 -1 */
    private fun totalPssKb(ctx: Context): Long = runCatching {
        // Any exception, or an empty result array, gives -1 instead of failing the measurement.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid())).firstOrNull()?.totalPss?.toLong() ?: -1L
    }.getOrDefault(-1L)

    /** 系统可用内存（MB）。取不到记 -1 */
    internal fun availMemMb(ctx: Context): Long = runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Bytes to MiB by dividing by 1,048,576; the division truncates.
        mi.availMem / 0x100000
    }.getOrDefault(-1L)

    /** 本段框区间 [startBox, min(n, startBox + maxBoxes)) */
    private fun rng(n: Int, startBox: Int, maxBoxes: Int): IntRange {
        // startBox == n is allowed and gives an empty range, which callers report as finished with
        // nothing to do.
        require(startBox in 0..n) { "startBox $startBox 越界（框数 $n）" }
        require(maxBoxes >= 1) { "maxBoxes 必须 ≥ 1，实际 $maxBoxes" }
        // Example: n=10193, startBox=10000, maxBoxes=500 gives 10000 until 10193, i.e. 193 boxes;
        // startBox=0, maxBoxes=500 gives boxes 0..499.
        return startBox until min(n, maxBoxes + startBox)
    }

    // -------------------- 预处理指纹（断点续写）--------------------

    /**
     * 逐框预处理 → SHA-256，不建 Session。
     *
     * 断点：`startBox < 0` 取产物**行数**（rec-tensor-sha.txt 每框一行，行数 = 已完成框数）。
     * 只 append，不整文件 rewrite。
     */
    fun tensorSha(dir: File, startBox: Int, maxBoxes: Int): JSONObject {
        // tStart covers the whole call including loading; tLoad times only loadInputs.
        val tStart = System.nanoTime()
        val tLoad = System.nanoTime()
        val inp = loadInputs(dir)
        val loadMs = ms(tLoad)
        val n = inp.boxes.size
        val outF = File(dir, OUT_TENSOR_SHA)
        // A negative startBox means resume: the number of lines already in the output equals the
        // next box to do.
        val sp = if (startBox < 0) countLines(outF) else startBox
        val range = rng(n, sp, maxBoxes)

        // Starting at 0 deletes any old output so appends begin on an empty file; any other start
        // must equal the existing line count, which blocks gaps and repeated segments.
        if (sp == 0) {
            if (outF.isFile && !outF.delete()) return fail("io", "无法截断旧产物 ${outF.name}")
        } else {
            val have = countLines(outF)
            if (have != sp) return fail("position_mismatch",
                "rec-tensor-sha.txt 现有 $have 行，与 startBox=$sp 不符（跳段或重段；要重跑请从 startBox=0 开始）")
        }

        // 184,320 B/框 = 3×48×320 个 f32
        val pre = M0Rec.heapLe(M0Rec.BLOCK_BYTES)
        // whole hashes every line of this segment in order, without newlines, and yields
        // segLinesDigest12; head12 keeps the first 12 hex chars of the first 4 box digests.
        val whole = MessageDigest.getInstance("SHA-256")
        val head12 = JSONArray()
        // Reached only when sp == n, since rng rejects larger starts; the file is left as it is.
        if (range.isEmpty()) {
            return JSONObject()
                .put("boxes", n).put("startBox", sp).put("doneBoxes", 0)
                .put("nextBox", sp).put("finished", true)
                .put("autoResumed", startBox < 0)
                .put("note", "startBox 已到末尾，本段无活可做")
                .put("outLines", countLines(outF))
                .put("totalMs", ms(tStart))
        }
        var rwMismatch = 0
        var firstRwMismatch = -1
        val tPrep = System.nanoTime()
        try {
            val seg = StringBuilder()
            for (i in range) {
                val b = inp.boxes[i]
                // rw is recomputed from bw and bh and must match the value stored in the box file;
                // a mismatching box is counted and skipped, and any mismatch fails the whole
                // segment.
                val rwCalc = M0Rec.rwOf(b.bw, b.bh)
                if (rwCalc != b.rw) {
                    rwMismatch++
                    if (firstRwMismatch < 0) firstRwMismatch = b.id
                    continue
                }
                M0Rec.preData(inp.rgba, WORK_W, 4, b, pre, 0)
                val sha = M0Rec.sha256Hex(pre, M0Rec.BLOCK_BYTES)
                // Exactly one line per box, which is what the resume logic counts.
                val line = "${b.id} ${b.set} ${b.x0} ${b.y0} ${b.x1} ${b.y1} ${b.bw} ${b.bh} $rwCalc $sha"
                seg.append(line).append('\n')
                // 段摘要只计行内容，不含换行
                whole.update(line.toByteArray(Charsets.US_ASCII))
                if (head12.length() < 4) head12.put(sha.substring(0, 12))
            }
            // The segment is built in memory and appended in one write, so a failure before this
            // point leaves the file unchanged; a segment with an rw mismatch is not written, so the
            // line count stays equal to the boxes done.
            if (rwMismatch == 0) outF.appendText(seg.toString())
        } catch (t: Throwable) {
            // Covers errors from preprocessing and hashing as well as from the append, all
            // reported as write_failed.
            return fail("write_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        if (rwMismatch != 0) return fail("rw_mismatch",
            "$rwMismatch 框的 rw 复算值与框文件不符，首个 id=$firstRwMismatch")
        val prepMs = ms(tPrep)
        // range is nonempty here, so doneBoxes = last - first + 1; for 10000..10192 that is 193,
        // and nextBox 10193 equals n, which sets finished.
        val doneBoxes = range.last - range.first + 1
        val endBox = range.last
        return JSONObject()
            .put("boxes", n).put("startBox", sp).put("doneBoxes", doneBoxes)
            .put("nextBox", endBox + 1).put("finished", endBox + 1 >= n)
            .put("autoResumed", startBox < 0).put("blockBytes", M0Rec.BLOCK_BYTES)
            .put("spec", M0Rec.spec()).put("outPath", outF.absolutePath)
            .put("outBytes", outF.length()).put("outLines", countLines(outF))
            .put("segLinesDigest12", hex(whole.digest()).substring(0, 12))
            .put("firstSha12", head12)
            .put("loadMs", loadMs).put("prepMs", prepMs)
            .put("msPerBox", if (doneBoxes > 0) prepMs / doneBoxes else 0.0)
            .put("totalMs", ms(tStart))
    }

    // -------------------- 8 个锚样本的预处理张量落盘（样本顺序）--------------------

    /**
     * 把 sample8 锚样本的**预处理张量**按 sample8 顺序落一份 bin（184,320 B × 8 =
     * 1,474,560 B）。用 HashMap id→框下标 精确取框。
     */
    fun raw8(dir: File): JSONObject {
        val tStart = System.nanoTime()
        val inp = loadInputs(dir)
        val sample = loadSample8(dir)
        // Maps box id to its index in the list, sized at twice the box count; if an id repeated,
        // the later index would win.
        val byId = HashMap<Int, Int>(inp.boxes.size * 2)
        for (i in 0 until inp.boxes.size) byId[inp.boxes[i].id] = i

        // 8 boxes × 184,320 bytes = 1,474,560 bytes, one block per anchor in sample8 order.
        val out = M0Rec.heapLe(1474560)
        for ((k, id) in sample.withIndex()) {
            // An anchor id missing from the box set aborts before anything is written.
            val i = byId[id] ?: return fail("bad_task", "样本 id=$id 不在框集里")
            val b = inp.boxes[i]
            val rwCalc = M0Rec.rwOf(b.bw, b.bh)
            // Same rw recheck as tensorSha, but a single mismatch aborts the whole file.
            if (rwCalc != b.rw) return fail("rw_mismatch",
                "样本 id=$id 的 rw 复算 $rwCalc != ${b.rw}")
            // 偏移以 float 计：每框 3×48×320 = 46,080 个
            M0Rec.preData(inp.rgba, WORK_W, 4, b, out, k * M0Rec.BLOCK)
        }
        // writeBytes replaces any previous file in full, so raw8 has no resume state; the result
        // reports size and digest read back from disk.
        val outF = File(dir, OUT_RAW8)
        try {
            outF.writeBytes(out.array())
        } catch (t: Throwable) {
            return fail("write_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        return JSONObject()
            .put("order", JSONArray(sample.toList()))
            .put("bytes", outF.length()).put("expectBytes", 1474560)
            .put("sha256", sha256File(outF))
            .put("spec", M0Rec.spec())
            .put("outPath", outF.absolutePath)
            .put("totalMs", ms(tStart))
    }

    // -------------------- 真 Session 顺序推理 + 逐批内存 --------------------

    /**
     * 按 `chunk` = 32 框一批顺序推理。每批：预处理进直缓冲 → run → 输出 getByteBuffer（堆拷贝）
     * → 关 result / 输入张量 → 逐行降维写 rec-stream.bin → 追加 rec-mem.jsonl
     * → 8 锚样本的原始 logit 写入 rec-logits-sample8-device.bin 对应槽。
     *
     * 断点：`startBox < 0` 取 rec-stream.bin 长度 / 480。超过 `softBudgetMs` 即在批边界收手。
     */
    fun infer(
        ctx: Context, dir: File, ep: String, threads: Int, chunk: Int,
        startBox: Int, maxBoxes: Int, softBudgetMs: Double,
    ): JSONObject {
        val tStart = System.nanoTime()
        // Only a batch of 32 is accepted; the buffers below are sized from chunk.
        if (chunk != 32) return fail("bad_task", "chunk 必须为 32（契约 R1-A5 / 门 4 口径），实际 $chunk")
        // 会话：池中无则建并入池
        var createdHere = false
        // Reuses a pooled session for this model, ep and thread count; otherwise creates one,
        // returns its JSON if ok is false, and looks it up in the pool again, returning the create
        // result if it is still absent.
        val sess = M0Ort.pooled(REC_MODEL, ep, threads) ?: run {
            val cre = M0Ort.createSession(ctx, REC_MODEL, ep, threads, true)
            if (!cre.optBoolean("ok")) return cre
            val pooled = M0Ort.pooled(REC_MODEL, ep, threads) ?: return cre
            createdHere = true
            pooled
        }
        val env = M0Ort.env()
        // The model must have exactly one input; its name keys the map passed to run.
        val inputName = sess.inputNames.toList().also {
            if (it.size != 1) return fail("unexpected_inputs", "rec 应为单输入，实际 ${it.size} 个：$it")
        }.first()

        val tLoad = System.nanoTime()
        val inp = loadInputs(dir)
        val loadMs = ms(tLoad)
        val n = inp.boxes.size

        val streamF = File(dir, OUT_STREAM)
        val memF = File(dir, OUT_MEM_JSONL)
        val s8File = File(dir, OUT_LOGITS8_DEV)
        // 每样本原始 logit：40×18710 个 f32
        val s8Bytes = 2993600L
        // The resume point is the stream length divided by 480, truncated; e.g. 4,800,000 bytes
        // gives box 10000. exp is the byte length the stream must already hold for that start.
        val sp = if (startBox < 0) (streamF.length() / 480).toInt() else startBox
        val range = rng(n, sp, maxBoxes)
        val exp = sp * 480L
        // Starting at 0 deletes all three outputs; a nonzero start only checks the stream length,
        // while rec-mem.jsonl keeps being appended to and the anchor file is updated in place.
        if (sp == 0) {
            if (streamF.isFile && !streamF.delete()) return fail("io", "无法截断旧 $OUT_STREAM")
            if (memF.isFile && !memF.delete()) return fail("io", "无法截断旧 $OUT_MEM_JSONL")
            if (s8File.isFile && !s8File.delete()) return fail("io", "无法截断旧 $OUT_LOGITS8_DEV")
        } else if (streamF.length() != exp) {
            return fail("position_mismatch",
                "$OUT_STREAM 现有 ${streamF.length()} B，与 startBox=$sp 应有的 $exp B 不符（跳段/重段，" +
                    "或上次在半框处被砍；要重跑请从 startBox=0 开始）")
        }
        // 8 锚样本：id → 槽位
        val sample8 = try {
            // Errors here are returned as sample8_failed instead of propagating as they do in
            // raw8.
            loadSample8(dir)
        } catch (t: Throwable) {
            return fail("sample8_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        // s8slot maps a box id to its anchor position 0..7 or -1; ids outside [0, n) and repeated
        // ids are rejected, so each slot belongs to one box.
        val s8slot = IntArray(n) { -1 }
        sample8.forEachIndexed { i, id ->
            if (id !in 0 until n) return fail("sample8_oob", "sample8 id=$id 越界（框数 $n）")
            if (s8slot[id] >= 0) return fail("sample8_dup", "sample8 id=$id 重复出现")
            s8slot[id] = i
        }

        val inTensorBytes = M0Rec.BLOCK_BYTES // 3×48×320 f32 / 框
        val inBig = try {
            // One direct little-endian buffer for a full batch, 32 × 184,320 = 5,898,240 bytes,
            // reused across batches.
            M0Rec.directLe(chunk * inTensorBytes)
        } catch (oom: OutOfMemoryError) {
            return fail("oom", "分配输入张量 ${chunk * inTensorBytes} B 失败：${oom.message}")
        }
        val inFB = inBig.asFloatBuffer()
        // 每框 40 行 × [argmax i32][top1 f32][top2 f32] LE = 480 B
        val recBuf = M0Rec.heapLe(chunk * 480)
        // Reused for every row; reduceRow leaves argmax, top1 and top2 in it.
        val red = M0Rec.Reduction()

        // An empty range means sp == n; this returns before the anchor file is opened.
        if (range.isEmpty()) {
            return JSONObject()
                .put("boxes", n).put("startBox", sp).put("doneBoxes", 0)
                .put("nextBox", sp).put("finished", true).put("batches", 0)
                .put("autoResumed", startBox < 0)
                .put("note", "startBox 已到末尾，本段无活可做")
                .put("streamBytes", streamF.length()).put("totalMs", ms(tStart))
        }

        var first = range.first
        val pssStart = totalPssKb(ctx)
        val memStart = memSnapshot()
        // Opened in rw mode, which creates the file if missing; the finally below closes it on
        // every exit from the try that follows.
        val s8Raf = try {
            RandomAccessFile(s8File, "rw")
        } catch (t: Throwable) {
            return fail("io", "无法打开 $OUT_LOGITS8_DEV 供写入：${t.javaClass.simpleName}: ${t.message}")
        }
        var batches = 0
        var peakNative = 0L
        var peakJava = 0L
        var prepMs = 0.0
        var runMs = 0.0
        var reduceMs = 0.0
        var outT = -1
        var outC = -1
        var s8Written = 0
        var budgetStop = false
        try {
            // The stream is positioned at exp, which equals its current length after the checks
            // above, so each batch lands right after the last whole box.
            RandomAccessFile(streamF, "rw").use { raf ->
                raf.seek(exp)
                // Creates rec-mem.jsonl if absent so the per-batch appendText calls start from an
                // existing file.
                if (!memF.isFile) memF.createNewFile()
                while (first <= range.last) {
                    // Batch size is 32 except possibly the last; 193 boxes give 6 batches of 32
                    // and one of 1.
                    val b = min(chunk, range.last - first + 1)
                    val p0 = System.nanoTime()
                    // preData writes through inBig at float offsets k × BLOCK, so the float view
                    // is reset to full capacity before filling.
                    inFB.clear()
                    for (k in 0 until b) {
                        M0Rec.preData(inp.rgba, WORK_W, 4, inp.boxes[first + k], inBig, k * M0Rec.BLOCK)
                    }
                    val batchPrepMs = ms(p0)
                    prepMs += batchPrepMs
                    // Limiting to b blocks and slicing gives a view of exactly b × 46,080 floats,
                    // matching the shape [b,3,48,320] even for a short final batch.
                    inFB.clear()
                    inFB.limit(M0Rec.BLOCK * b)
                    val view = inFB.slice()

                    val pw = System.nanoTime()
                    var nativeOpen = 0L
                    var javaAfterCopy = 0L
                    var outBuf: ByteBuffer? = null
                    // Both the result and the input tensor are closed by use before reduction
                    // starts; only outBuf is read after that.
                    M0Ort.floatTensor(env, view, longArrayOf(b.toLong(), 3, 48, 320)).use { input ->
                        sess.run(mapOf(inputName to input)).use { res ->
                            val out = res[0] as OnnxTensor
                            val oinfo = out.info
                            // These throws reach the outer catch as run_error; stream bytes
                            // already written for earlier batches stay in the file.
                            if (oinfo.shape.size != 3) throw IllegalStateException("rec 输出应为 [B,T,C]，实际 ${oinfo.shape.toList()}")
                            if (oinfo.shape[0].toInt() != b) throw IllegalStateException("输出批 ${oinfo.shape[0]} != 请求 $b")
                            outT = oinfo.shape[1].toInt()
                            outC = oinfo.shape[2].toInt()
                            if (outT != M0Rec.TSTEP || outC != M0Rec.NCLS) {
                                throw IllegalStateException("输出 [T,C]=[$outT,$outC] 与契约 [40,18710] 不符")
                            }
                            // result 未关时的 native；getByteBuffer 之后的 Java 堆（堆拷贝）
                            nativeOpen = Debug.getNativeHeapAllocatedSize()
                            // Little-endian order is set before the ints and floats below are read
                            // from it.
                            outBuf = out.byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                            javaAfterCopy = Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() }
                        }
                    }
                    val batchRunMs = ms(pw)
                    runMs += batchRunMs
                    // Peaks keep the largest single-batch readings: native heap with the result
                    // still open, Java heap right after the copy.
                    if (nativeOpen > peakNative) peakNative = nativeOpen
                    if (javaAfterCopy > peakJava) peakJava = javaAfterCopy
                    // obb is null only if the run block ended without assigning it; this inline
                    // return exits infer, and both files are still closed by use and finally.
                    val obb = outBuf ?: return fail("run_error", "第 $batches 批没拿到输出缓冲")

                    val r0 = System.nanoTime()
                    recBuf.clear()
                    for (k in 0 until b) {
                        // Row (k, t) starts at byte (k × 40 + t) × 74,840 of the batch output;
                        // e.g. k=1, t=2 gives 42 × 74,840 = 3,143,280.
                        for (t in 0 until M0Rec.TSTEP) {
                            // 行偏移以字节计：18710 × 4 = 74,840 B/行
                            M0Rec.reduceRow(obb, (k * M0Rec.TSTEP + t) * 74840, M0Rec.NCLS, red)
                            // Each row stores 12 bytes (int argmax, float top1, float top2), so 40
                            // rows make 480 bytes per box.
                            recBuf.putInt(red.argmax)
                            recBuf.putFloat(red.top1)
                            recBuf.putFloat(red.top2)
                        }
                    }
                    // Copies exactly b × 480 bytes out of recBuf and writes them at the file's
                    // current position, which advances by the same amount.
                    val seg = ByteArray(b * 480)
                    recBuf.position(0); recBuf.limit(b * 480); recBuf.get(seg); recBuf.clear()
                    raf.write(seg)
                    val batchReduceMs = ms(r0)
                    reduceMs += batchReduceMs

                    // This snapshot is taken after the result is closed and the stream written, so
                    // its native figure is the after-close level; one JSON line per batch.
                    val snap = memSnapshot()
                    val mRow = JSONObject()
                        .put("batch", batches).put("startBox", first).put("count", b)
                        .put("outShape", JSONArray(listOf(b, outT, outC))).put("outBytes", b.toLong() * outT * outC * 4)
                        .put("nativeWithResultOpen", nativeOpen).put("javaUsedAfterCopy", javaAfterCopy)
                        .put("nativeHeapAllocAfterClose", snap.getLong("nativeHeapAlloc"))
                        .put("javaUsedAfterClose", snap.getLong("javaUsed"))
                        .put("javaMax", snap.getLong("javaMax")).put("availMemMB", availMemMb(ctx))
                        .put("batchPrepMs", batchPrepMs).put("batchRunMs", batchRunMs)
                        .put("batchReduceMs", batchReduceMs)
                    memF.appendText(mRow.toString() + "\n")

                    // 锚样本：整框原始 logit 写进其槽
                    for (k in 0 until b) {
                        // Looked up by the box's id; boxes that are not anchors skip the copy.
                        val slot = s8slot[inp.boxes[first + k].id]
                        if (slot < 0) continue
                        // duplicate gives an independent position and limit, so obb's own cursor
                        // is untouched by the reads below.
                        val view8 = obb.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                        // Box k's logits are bytes k × 2,993,600 up to (k+1) × 2,993,600 of the
                        // batch output.
                        view8.position(k * 2993600)
                        view8.limit((k + 1) * 2993600)
                        val line = ByteArray(2993600)
                        view8.get(line)
                        // Slot i lands at i × 2,993,600; slot 7 ends at 23,948,800 bytes, the full
                        // size of the 8-slot file.
                        s8Raf.seek(slot * s8Bytes)
                        s8Raf.write(line)
                        s8Written++
                    }
                    first += b
                    batches++
                    if (first <= range.last && ms(tStart) > softBudgetMs) {
                        budgetStop = true
                        break
                    }
                }
            }
        } catch (oom: OutOfMemoryError) {
            // Returned after use has closed the stream; batches and first show how far the run
            // got, and a later call with a negative start resumes from the stream length.
            return fail("oom", "推理 OOM（已跑 $batches 批 / 到框 $first）。chunk=32 时 Java 堆要额外吃 95.80 MB/批" +
                "（ort-android 的 getByteBuffer 是堆拷贝，非零拷贝）：${oom.message}")
        } catch (t: Throwable) {
            return fail("run_error", "${t.javaClass.simpleName}（已跑 $batches 批 / 到框 $first）：${t.message}")
        } finally {
            // Runs on every exit from the try, including the early returns inside it.
            runCatching { s8Raf.close() }
        }
        // first is one past the last box done, so doneBoxes is first - range.first and nextBox is
        // first.
        val doneBoxes = first - range.first
        val memEnd = memSnapshot()
        val pssEnd = totalPssKb(ctx)
        val totalMs = ms(tStart)
        return JSONObject()
            .put("boxes", n).put("startBox", sp).put("doneBoxes", doneBoxes)
            .put("nextBox", first).put("finished", first >= n)
            .put("autoResumed", startBox < 0).put("budgetStop", budgetStop).put("softBudgetMs", softBudgetMs).put("batches", batches)
            .put("chunk", chunk).put("model", REC_MODEL).put("ep", ep)
            .put("threads", threads).put("sessionCreatedHere", createdHere)
            .put("inputName", inputName).put("outT", outT).put("outC", outC)
            .put("spec", M0Rec.spec())
            .put("streamPath", streamF.absolutePath).put("streamBytes", streamF.length())
            .put("streamExpectBytes", first * 480L)
            .put("logits8Path", s8File.absolutePath).put("logits8Bytes", s8File.length())
            .put("logits8ExpectBytes", s8Bytes * 8L).put("logits8WrittenThisSeg", s8Written)
            .put("memPath", memF.absolutePath).put("memBytes", memF.length())
            .put("loadMs", loadMs).put("prepMs", prepMs).put("runMs", runMs)
            .put("reduceMs", reduceMs).put("totalMs", totalMs)
            .put("msPerBoxRun", if (doneBoxes > 0) runMs / doneBoxes else 0.0)
            .put("msPerBoxTotal", if (doneBoxes > 0) totalMs / doneBoxes else 0.0)
            .put("mem", JSONObject()
                .put("peakNativeWithResultOpen", peakNative)
                .put("peakJavaUsedAfterCopy", peakJava)
                .put("start", memStart).put("end", memEnd)
                .put("pssKbStart", pssStart).put("pssKbEnd", pssEnd)
                .put("note", "getByteBuffer 是堆拷贝：峰值须按 native + Java 堆两份计（见 M0RecRun 头注）"))
    }

    // -------------------- 解 8 锚样本的全 logit --------------------

    /**
     * 对 `rec-logits-sample8.bin`（8 锚样本，每样本 [40,18710] f32，按 sample8 顺序）
     * 逐样本 `M0Rec.ctcDecode`，结果写 rec-decode-sample8.json。
     */
    fun decodeLogits(ctx: Context, dir: File): JSONObject {
        val t0 = System.nanoTime()
        // The ids only label the items; sample i is read from position i of the file, so the file
        // must follow sample8 order.
        val s8Ids = loadSample8(dir)
        val inF = File(dir, LOGITS8_NAME)
        if (!inF.isFile) return fail("not_found", "$LOGITS8_NAME 不在 ${dir.absolutePath}")
        // 8 × 2,993,600 = 23,948,800 bytes; any other size is rejected before the dictionary is
        // loaded.
        if (inF.length() != 2993600 * 8L) return fail("bad_size", "${inF.length()} B != 8 × 2993600 B")
        val vocab = try {
            loadVocab(ctx)
        } catch (t: Throwable) {
            return fail("dict_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        // The whole file is read into one heap array and viewed as little-endian.
        val logits = ByteBuffer.wrap(inF.readBytes()).order(ByteOrder.LITTLE_ENDIAN)

        val items = JSONArray()
        // Sample i starts at float i × 748,400; e.g. i=2 starts at 1,496,800.
        for (i in s8Ids.indices) {
            // 偏移以 float 计：每样本 40×18710 = 748,400 个
            val dec = M0Rec.ctcDecode(vocab, logits, i * 748400, M0Rec.TSTEP, M0Rec.NCLS)
            // textHex is the UTF-8 bytes of the decoded text as lowercase hex.
            items.put(
                JSONObject().put("id", s8Ids[i]).put("text", dec.text)
                    .put("textHex", hex(dec.text.toByteArray(Charsets.UTF_8))).put("confHex", dec.confHexLe)
                    .put("conf", dec.conf).put("nEmit", dec.nEmit)
            )
        }

        val out = JSONObject()
            .put("note", "门2-i：A(ort-android 1.30.0) 用 M0Rec.ctcDecode 解桌面 B 的全 logit")
            .put("source", inF.name).put("sourceSha256", sha256File(inF))
            .put("spec", M0Rec.spec())
            .put("vocabLen", vocab.size)
            .put("sample8", JSONArray(s8Ids.toList()))
            .put("items", items)
        // toString(2) writes indented JSON; the file is replaced in full on each call.
        val file = File(dir, OUT_DECODE_S8)
        try { file.writeText(out.toString(2) + "\n") } catch (t: Throwable) {
            return fail("write_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        // The returned object copies every top-level field of the written JSON, then adds the
        // path, size and digest of the file as written.
        val res = JSONObject()
        for (k in out.keys()) res.put(k, out.get(k))
        return res
            .put("outPath", file.absolutePath).put("outBytes", file.length())
            .put("outSha256", sha256File(file))
            .put("items", items)
            .put("totalMs", ms(t0))
    }

    // -------------------- 逐框解码 b-stream.bin --------------------

    /**
     * 对 b-stream.bin（480 B/框）逐框 `M0Rec.ctcDecodeStream`，一框一行写 rec-decode.jsonl。
     *
     * 断点同 tensorSha：取现有行数，只 append。
     */
    fun decodeStream(ctx: Context, dir: File, startBox: Int, maxBoxes: Int): JSONObject {
        val t0 = System.nanoTime()
        // Parses the box file without the digest check of loadInputs; only the count is verified.
        val boxes = M0Rec.parseBoxes(File(dir, BOXES_NAME).readText())
        if (boxes.size != EXPECT_BOXES) return fail("bad_boxes", "框数 ${boxes.size} != $EXPECT_BOXES")
        val n = boxes.size
        val inF = File(dir, B_STREAM_NAME)
        if (!inF.isFile) return fail("not_found", "$B_STREAM_NAME 不在 ${dir.absolutePath}")
        // Box j's 480 bytes start at j × 480; the file must hold exactly n boxes, e.g. 10193 × 480
        // = 4,892,640 bytes.
        if (inF.length() != n.toLong() * 480) return fail("bad_size", "${inF.length()} B != $n × 480 B")
        val vocab = try {
            loadVocab(ctx)
        } catch (t: Throwable) {
            return fail("dict_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        val logits = ByteBuffer.wrap(inF.readBytes()).order(ByteOrder.LITTLE_ENDIAN)

        val outF = File(dir, OUT_DECODE_ALL)
        // Same resume rule as tensorSha: a negative start means the current line count, 0 deletes
        // the old file, and any other start must equal the line count.
        val sp = if (startBox < 0) countLines(outF) else startBox
        val range = rng(n, sp, maxBoxes)
        if (sp == 0) {
            if (outF.isFile && !outF.delete()) return fail("io", "无法截断旧 $OUT_DECODE_ALL")
        } else {
            val have = countLines(outF)
            if (have != sp) return fail("position_mismatch",
                "$OUT_DECODE_ALL 现有 $have 行，与 startBox=$sp 不符")
        }
        // Reached only when sp == n; the digest of the finished file is reported again.
        if (range.isEmpty()) {
            return JSONObject()
                .put("boxes", n).put("startBox", sp).put("doneBoxes", 0)
                .put("nextBox", sp).put("finished", true)
                .put("autoResumed", startBox < 0)
                .put("note", "startBox 已到末尾，本段无活可做")
                .put("outLines", countLines(outF)).put("outSha256", sha256File(outF))
                .put("totalMs", ms(t0))
        }

        val segBuf = StringBuilder()
        var nNonEmptyInSeg = 0
        val tDec = System.nanoTime()
        try {
            for (j in range) {
                val b = boxes[j]
                // Decodes box j's 40 reduced steps from the stream; the box list supplies only id,
                // set and rw for the output line.
                val dec = M0Rec.ctcDecodeStream(vocab, logits, j, M0Rec.TSTEP)
                if (dec.text.isNotEmpty()) nNonEmptyInSeg++
                segBuf.append(
                    JSONObject().put("id", b.id).put("set", b.set).put("rw", b.rw)
                        .put("text", dec.text).put("textHex", hex(dec.text.toByteArray(Charsets.UTF_8)))
                        .put("confHex", dec.confHexLe).put("conf", dec.conf).put("nEmit", dec.nEmit).toString()
                ).append('\n')
            }
            // One append per segment, made after every box in it was decoded, so a thrown decode
            // leaves the file as it was.
            outF.appendText(segBuf.toString())
        } catch (t: Throwable) {
            return fail("write_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        // nextBox is range.last + 1; the file digest is computed only by the segment that reaches
        // n, and an empty string is returned otherwise.
        val doneBoxes = range.last - range.first + 1
        return JSONObject()
            .put("boxes", n).put("startBox", sp).put("doneBoxes", doneBoxes)
            .put("nextBox", range.last + 1).put("finished", range.last + 1 >= n)
            .put("autoResumed", startBox < 0)
            .put("nonEmptyInSegment", nNonEmptyInSeg)
            .put("spec", M0Rec.spec())
            .put("outPath", outF.absolutePath).put("outBytes", outF.length())
            .put("outLines", countLines(outF))
            .put("outSha256", if (range.last + 1 >= n) sha256File(outF) else "")   // 终局才算
            .put("decodeMs", ms(tDec)).put("totalMs", ms(t0))
    }

    // -------------------- 内存汇总 --------------------

    /** 汇总 rec-mem.jsonl → 峰值（native + Java 两份口径），写 rec-mem.json */
    fun memSummary(ctx: Context, dir: File): JSONObject {
        val memF = File(dir, OUT_MEM_JSONL)
        // Needs the rows appended by infer, one per batch.
        if (!memF.isFile) return fail("not_found", "$OUT_MEM_JSONL 不存在（先跑 infer）")
        var rows = 0
        var peakOut = 0L
        var peakNative = 0L
        var peakJava = 0L
        var peakJavaMax = 0L
        // Starts at Long.MAX_VALUE so the first row sets the minimum; the -1 output below covers a
        // minimum never lowered.
        var nativeAfterMin = Long.MAX_VALUE
        var nativeAfterMax = 0L
        var boxes = 0
        // Blank lines are skipped; a line that is not valid JSON makes JSONObject throw, ending
        // the call.
        memF.forEachLine { line ->
            val l = line.trim(); if (l.isEmpty()) return@forEachLine
            val o = JSONObject(l)
            rows++
            boxes += o.getInt("count")
            // Each peak is a maximum over all rows, and boxes sums count, so it covers every
            // segment appended since the last start from 0.
            val nw = o.getLong("nativeWithResultOpen")
            val jp = o.getLong("javaUsedAfterCopy")
            val na = o.getLong("nativeHeapAllocAfterClose")
            if (nw > peakNative) peakNative = nw
            if (jp > peakJava) peakJava = jp
            val ob = o.getLong("outBytes"); if (ob > peakOut) peakOut = ob
            if (na < nativeAfterMin) nativeAfterMin = na
            if (na > nativeAfterMax) nativeAfterMax = na
            val jm = o.getLong("javaMax"); if (jm > peakJavaMax) peakJavaMax = jm
        }
        // A file holding only blank lines gives reason empty.
        if (rows == 0) return fail("empty", OUT_MEM_JSONL + " 是空的")
        // MiB values divide by 1,048,576; e.g. a full batch's outBytes of 95,795,200 (32 ×
        // 2,993,600) is about 91.36 MiB.
        val sum = JSONObject()
            .put("note", "门4 汇总。⚠️ ort-android 的 getByteBuffer 是**堆拷贝**，峰值须按 native + Java 堆两份计")
            .put("batches", rows).put("boxes", boxes)
            .put("peakOutTensorBytes", peakOut).put("peakOutTensorMiB", peakOut / (1 shl 20).toDouble())
            .put("peakNativeWithResultOpen", peakNative).put("peakNativeMiB", peakNative / (1 shl 20).toDouble())
            .put("peakJavaUsedAfterCopy", peakJava).put("peakJavaMiB", peakJava / (1 shl 20).toDouble())
            .put("javaMaxMemory", peakJavaMax).put("javaMaxMiB", peakJavaMax / (1 shl 20).toDouble())
            .put("nativeAfterCloseMin", if (nativeAfterMin == Long.MAX_VALUE) -1L else nativeAfterMin)
            .put("nativeAfterCloseMax", nativeAfterMax)
            .put("nativeAfterCloseSpreadMiB", (nativeAfterMax - nativeAfterMin) / (1 shl 20).toDouble())
            .put("now", memSnapshot()).put("pssKbNow", totalPssKb(ctx))
            .put("rawLines", rows).put("rawBytes", memF.length())
        // Overwrites rec-mem.json on each call; the result holds the summary both nested under
        // summary and flattened at top level, plus the file's path, size and digest.
        val outF = File(dir, OUT_MEM_JSON)
        try { outF.writeText(sum.toString(2) + "\n") } catch (t: Throwable) {
            return fail("write_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        val res = JSONObject().put("summary", sum)
        for (k in sum.keys()) res.put(k, sum.get(k))
        return res
            .put("outPath", outF.absolutePath).put("outBytes", outF.length())
            .put("outSha256", sha256File(outF))
    }
}
