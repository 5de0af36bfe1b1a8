/*
 * Measures the detection model on the device, using files in one directory. detTensor hashes each
 * region's preprocessed input in appended segments without any session. detInfer runs a session
 * taken from, or created in, M0Ort's pool, region by region, writing a probability map, mask,
 * boxes and one memory row for each. detMem folds those rows into a JSON summary, and detPostFromB
 * runs the same mask and box step on probability maps read from -b.bin files. The three region
 * passes validate each region through checkedNet first, and most failures come back as an ok=false
 * object carrying a reason and message.
 */
package com.torromex.m0

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import android.content.Context
import android.os.Debug
import java.io.File
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * det 模型真机测量：只测 ppocrv6_det_infer.onnx（M0RecRun 的检测对应物）。
 *
 * 输入（全在 dir 下）：M0RecRun.WORK_NAME 工作图（WORK_W × WORK_H RGBA）与 det-regions.txt
 * （M0Det.parseRegions 格式：`name x0 y0 x1 y1 T`）。二者无已知指纹，只核形状。
 *
 * 产物：
 * - det-tensor-sha-device.txt  逐 region 一行：region + 入网尺寸 + 预处理张量 SHA-256（断点续写）
 * - det-prob-<name>-device.bin / det-mask-<name>-device.bin / det-boxes-<name>-device.txt
 *                              逐 region 的概率图（f32 LE，H×W）、packed 掩码与框（DetBox.line()）
 * - det-mem-device.jsonl       逐 region 内存；det-mem-device.json 为其汇总
 * - det-mask-<name>-fromB-device.bin / det-boxes-<name>-fromB-device.txt
 *                              由桌面 B 的概率图 det-prob-<name>-b.bin 在本机算出的掩码与框
 */
object M0DetRun {

    const val DET_MODEL = "ppocrv6_det_infer.onnx"
    const val REGIONS_NAME = "det-regions.txt"
    const val OUT_TENSOR_SHA = "det-tensor-sha-device.txt"
    const val OUT_MEM_JSONL = "det-mem-device.jsonl"
    const val OUT_MEM_JSON = "det-mem-device.json"

    /**
     * Files ending in -device are written on this device; the -b.bin map is only read, by
     * detPostFromB, and its results go to -fromB names so they never overwrite detInfer's outputs.
     */
    fun probDevName(name: String) = "det-prob-$name-device.bin"
    fun maskDevName(name: String) = "det-mask-$name-device.bin"
    fun boxesDevName(name: String) = "det-boxes-$name-device.txt"
    private fun probBName(name: String) = "det-prob-$name-b.bin"
    private fun maskFromBName(name: String) = "det-mask-$name-fromB-device.bin"
    private fun boxesFromBName(name: String) = "det-boxes-$name-fromB-device.txt"

    /**
     * Work image and region list, loaded once per call and shared by every region in it.
     */
    private class Inputs(val rgba: ByteArray, val regions: ArrayList<M0Det.Region>)

    private fun fail(reason: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("reason", reason).put("message", message)

    private fun ms(t0: Long): Double = (System.nanoTime() - t0) / 1e6

    private fun hex(b: ByteArray): String = b.joinToString("", transform = HexByteFormatter)

    private fun loadRegions(dir: File): ArrayList<M0Det.Region> {
        val f = File(dir, REGIONS_NAME)
        // An absent or empty region file throws IllegalStateException out of the caller instead of
        // returning a fail object.
        check(f.isFile) { "$REGIONS_NAME 不在 ${dir.absolutePath}" }
        val regions = M0Det.parseRegions(f.readText())
        check(regions.isNotEmpty()) { "$REGIONS_NAME 没有 region" }
        return regions
    }

    private fun loadInputs(dir: File): Inputs {
        val regions = loadRegions(dir)
        val rgba = M0CellScaler.loadRgba(File(dir, M0RecRun.WORK_NAME), M0RecRun.WORK_W, M0RecRun.WORK_H)
        return Inputs(rgba, regions)
    }

    /** 裁框、入网尺寸两道硬约束都过才返回 net。 */
    private fun checkedNet(r: M0Det.Region): M0Det.Net {
        // Callers catch IllegalArgumentException from these checks and turn it into a bad_region
        // result.
        M0Det.assertBox(r, M0RecRun.WORK_W, M0RecRun.WORK_H)
        val net = M0Det.netOf(r.sw, r.sh, r.T)
        M0Det.assertNet(net, r.name)
        return net
    }

    /** 本段区间 [startIdx, min(n, startIdx + maxRegions)) */
    private fun rng(n: Int, startIdx: Int, maxRegions: Int): IntRange {
        require(startIdx in 0..n) { "startIdx $startIdx 越界（region 数 $n）" }
        require(maxRegions >= 1) { "maxRegions 必须 ≥ 1，实际 $maxRegions" }
        // Example: n = 10, startIdx = 8, maxRegions = 5 gives 8 until 10, so indices 8 and 9;
        // startIdx = n gives an empty range.
        return startIdx until min(n, maxRegions + startIdx)
    }

    /** 写掩码与框两份产物，返回框数。 */
    private fun writeMaskAndBoxes(
        prob: java.nio.ByteBuffer, net: M0Det.Net, r: M0Det.Region, maskF: File, boxesF: File,
    ): Int {
        // The mask buffer is sized by packedBytes for the full network pixel count and filled by
        // thrMask from the same prob buffer that post reads next.
        val mask = ByteArray(M0Det.packedBytes(net.px))
        M0Det.thrMask(prob, net.px.toInt(), mask)
        maskF.writeBytes(mask)
        val boxes = M0Det.post(prob, net, r.sw, r.sh)
        boxesF.writeText(boxes.joinToString("") { it.line() + "\n" })
        return boxes.size
    }

    // -------------------- 预处理指纹（断点续写）--------------------

    /**
     * 逐 region 预处理 → 流式 SHA-256，不建 Session。
     *
     * 断点：`startIdx < 0` 取产物行数（每 region 一行）；0 重来；其余须与现有行数一致。只 append。
     */
    fun detTensor(dir: File, startIdx: Int, maxRegions: Int): JSONObject {
        val tStart = System.nanoTime()
        val inp = loadInputs(dir)
        val n = inp.regions.size
        val outF = File(dir, OUT_TENSOR_SHA)
        // A negative startIdx resumes at the output's current line count, one line per region;
        // example: with 6 lines and startIdx = -1, work starts at region 6.
        val sp = if (startIdx < 0) M0RecRun.countLines(outF) else startIdx
        // The range is built before the output file is touched, so an out-of-range start throws
        // IllegalArgumentException and leaves the old lines in place.
        val range = rng(n, sp, maxRegions)
        if (sp == 0) {
            // Starting at 0 removes the old file so the new run begins empty; a file that cannot
            // be deleted stops the call with reason io.
            if (outF.isFile && !outF.delete()) return fail("io", "无法截断旧产物 ${outF.name}")
        } else {
            // An explicit start requires the file to hold exactly that many lines already; after
            // an auto-resume, sp came from this same count.
            val have = M0RecRun.countLines(outF)
            if (have != sp) return fail("position_mismatch",
                "$OUT_TENSOR_SHA 现有 $have 行，与 startIdx=$sp 不符（跳段或重段；要重跑请从 startIdx=0 开始）")
        }
        val done = JSONArray()
        val seg = StringBuilder()
        for (i in range) {
            val r = inp.regions[i]
            val net = try { checkedNet(r) } catch (e: IllegalArgumentException) {
                return fail("bad_region", e.message ?: r.name)
            }
            // A fresh digest per region, fed from the backing array of every buffer preData hands
            // over, up to its valid length len.
            val md = MessageDigest.getInstance("SHA-256")
            M0Det.preData(inp.rgba, M0RecRun.WORK_W, 4, r, net, M0Rec.heapLe(net.w * 4)) { buf, len ->
                md.update(buf.array(), 0, len)
            }
            seg.append("${r.name} ${r.x0} ${r.y0} ${r.x1} ${r.y1} ${r.T} ${net.h} ${net.w} ${hex(md.digest())}\n")
            done.put(r.name)
        }
        // The segment is appended in one write, so a failure above leaves the file unchanged.
        outF.appendText(seg.toString())
        // nextIdx is one past the last region done; example: sp = 8 and range 8..9 give 10, and
        // with n = 10 finished becomes true.
        val next = if (range.isEmpty()) sp else range.last + 1
        return JSONObject()
            .put("regions", n).put("startIdx", sp).put("doneRegions", done)
            .put("nextIdx", next).put("finished", next >= n)
            .put("autoResumed", startIdx < 0)
            .put("spec", M0Det.spec()).put("outPath", outF.absolutePath)
            .put("outLines", M0RecRun.countLines(outF)).put("totalMs", ms(tStart))
    }

    // -------------------- 真 Session 推理 + 逐 region 内存 --------------------

    /**
     * 按给定 region 名逐个推理：checkMemBudget → preDataInto → run → assertOutputCount →
     * 概率图 / 掩码 / 框落盘 → 追加 det-mem-device.jsonl。超过 softBudgetMs 即在 region 边界收手。
     */
    fun detInfer(
        ctx: Context, dir: File, ep: String, threads: Int, regions: List<String>,
        allowOverrun: Boolean, softBudgetMs: Double,
    ): JSONObject {
        val tStart = System.nanoTime()
        val inp = loadInputs(dir)
        val byName = inp.regions.associateBy { it.name }
        // Every requested name is resolved before any work; the first unknown name returns from
        // detInfer through the inline map. Duplicate names run that region again.
        val todo = regions.map { byName[it] ?: return fail("unknown_region", "region $it 不在 $REGIONS_NAME") }
        var createdHere = false
        // A pooled session is reused when present. Otherwise one is created, which must then be
        // found in the pool; if it is not, the create response itself is returned. createdHere is
        // true only for a session made by this call.
        val sess = M0Ort.pooled(DET_MODEL, ep, threads) ?: run {
            val cre = M0Ort.createSession(ctx, DET_MODEL, ep, threads, true)
            if (!cre.optBoolean("ok")) return cre
            val pooled = M0Ort.pooled(DET_MODEL, ep, threads) ?: return cre
            createdHere = true
            pooled
        }
        // The model must have exactly one input; its name keys the run map below.
        val inputName = sess.inputNames.toList().also {
            if (it.size != 1) return fail("unexpected_inputs", "det 应为单输入，实际 ${it.size} 个：$it")
        }.first()
        val memF = File(dir, OUT_MEM_JSONL)
        val done = JSONArray()
        val items = JSONArray()
        var budgetStop = false
        for ((k, r) in todo.withIndex()) {
            // The soft budget is checked only between regions and from the second one on, so at
            // least one region is attempted; time spent loading inputs and creating the session
            // counts toward it.
            if (k > 0 && ms(tStart) > softBudgetMs) { budgetStop = true; break }
            val t0 = System.nanoTime()
            val net = try { checkedNet(r) } catch (e: IllegalArgumentException) {
                return fail("bad_region", e.message ?: r.name)
            }
            // The native heap size before the run feeds the budget check, whose estimate, overrun
            // and allowed flags go into the memory row; a budget exception returns mem_budget.
            val nativeBefore = Debug.getNativeHeapAllocatedSize()
            val budget = try { M0Det.checkMemBudget(nativeBefore, net, r.name, allowOverrun) }
                catch (e: M0DetMemoryException) { return fail("mem_budget", e.message ?: r.name) }
            var nativeOpen = 0L
            var boxes = 0
            try {
                // The input holds px pixels × 3 channels × 4-byte floats, laid out as the shape
                // [1, 3, h, w] below; example: px = 100000 needs 1200000 bytes.
                val input = M0Rec.directLe((net.px * 3 * 4).toInt())
                M0Det.preDataInto(inp.rgba, M0RecRun.WORK_W, 4, r, net, input, M0Rec.heapLe(net.w * 4))
                M0Ort.floatTensor(M0Ort.env(), input.asFloatBuffer(), longArrayOf(1L, 3L, net.h.toLong(), net.w.toLong())).use { tensor ->
                    sess.run(mapOf(inputName to tensor)).use { res ->
                        val out = res[0] as OnnxTensor
                        // The output must be FLOAT, and its element count, the product of its
                        // shape, must match what assertOutputCount expects for this net.
                        if (out.info.type != OnnxJavaType.FLOAT) throw IllegalStateException("det 输出 dtype 不是 FLOAT：${out.info.type}")
                        M0Det.assertOutputCount(out.info.shape.fold(1L) { acc, d -> acc * d }, net, r.name)
                        // Sampled while the result is still open; detMem reports the largest of
                        // these as the peak.
                        nativeOpen = Debug.getNativeHeapAllocatedSize()
                        val prob = out.byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                        // A duplicate is read, so prob's own position stays at its start for the
                        // mask and box step that follows.
                        File(dir, probDevName(r.name)).writeBytes(ByteArray(prob.remaining()).also { prob.duplicate().get(it) })
                        boxes = writeMaskAndBoxes(prob, net, r, File(dir, maskDevName(r.name)), File(dir, boxesDevName(r.name)))
                    }
                }
            } catch (oom: OutOfMemoryError) {
                // Memory exhaustion gets its own reason, and any other throwable becomes
                // run_error; either way, the files and memory rows of earlier regions stay on
                // disk.
                return fail("oom", "det 推理 OOM（${r.name} ${net.h}x${net.w}）：${oom.message}")
            } catch (t: Throwable) {
                return fail("run_error", "${t.javaClass.simpleName}（${r.name}）：${t.message}")
            }
            // Taken after the tensor and result are closed by their use blocks, so these are the
            // after-close figures.
            val snap = M0RecRun.memSnapshot()
            // One JSON line per finished region; the file is never truncated here, so repeated
            // runs add rows that detMem counts together.
            memF.appendText(JSONObject()
                .put("region", r.name).put("netH", net.h).put("netW", net.w).put("px", net.px)
                .put("estPeak", budget.estPeak).put("overrun", budget.overrun).put("allowed", budget.allowed)
                .put("nativeBefore", nativeBefore).put("nativeWithResultOpen", nativeOpen)
                .put("nativeHeapAllocAfterClose", snap.getLong("nativeHeapAlloc"))
                .put("javaUsedAfterClose", snap.getLong("javaUsed")).put("javaMax", snap.getLong("javaMax"))
                .put("availMemMB", M0RecRun.availMemMb(ctx)).put("boxes", boxes).put("regionMs", ms(t0))
                .toString() + "\n")
            done.put(r.name)
            items.put(JSONObject().put("region", r.name).put("netH", net.h).put("netW", net.w)
                .put("boxes", boxes).put("overrun", budget.overrun)
                .put("probFile", probDevName(r.name)).put("maskFile", maskDevName(r.name))
                .put("boxesFile", boxesDevName(r.name)))
        }
        return JSONObject()
            .put("model", DET_MODEL).put("ep", ep).put("threads", threads)
            .put("sessionCreatedHere", createdHere).put("inputName", inputName)
            .put("doneRegions", done).put("items", items)
            .put("finished", done.length() == todo.size).put("budgetStop", budgetStop)
            .put("softBudgetMs", softBudgetMs).put("allowOverrun", allowOverrun)
            .put("spec", M0Det.spec()).put("memPath", memF.absolutePath)
            .put("totalMs", ms(tStart))
    }

    // -------------------- 内存汇总 --------------------

    /** 汇总 det-mem-device.jsonl → 峰值，写 det-mem-device.json */
    fun detMem(ctx: Context, dir: File): JSONObject {
        val memF = File(dir, OUT_MEM_JSONL)
        if (!memF.isFile) return fail("not_found", "$OUT_MEM_JSONL 不存在（先跑 detInfer）")
        var rows = 0
        var overruns = 0
        var peakPx = 0L
        var peakEst = 0L
        var peakNative = 0L
        // Starts at Long.MAX_VALUE so the first row sets it; the rows check below keeps that start
        // value out of the summary.
        var nativeAfterMin = Long.MAX_VALUE
        var nativeAfterMax = 0L
        val regions = JSONArray()
        // Blank lines are skipped; every other line must parse as a JSON object holding each field
        // read here, or the exception leaves detMem.
        memF.forEachLine { line ->
            val l = line.trim(); if (l.isEmpty()) return@forEachLine
            val o = JSONObject(l)
            rows++
            regions.put(o.getString("region"))
            if (o.getBoolean("overrun")) overruns++
            peakPx = maxOf(peakPx, o.getLong("px"))
            peakEst = maxOf(peakEst, o.getLong("estPeak"))
            peakNative = maxOf(peakNative, o.getLong("nativeWithResultOpen"))
            val na = o.getLong("nativeHeapAllocAfterClose")
            nativeAfterMin = minOf(nativeAfterMin, na)
            nativeAfterMax = maxOf(nativeAfterMax, na)
        }
        if (rows == 0) return fail("empty", "$OUT_MEM_JSONL 是空的")
        // peakNativeMiB divides bytes by 2^20; example: 157286400 bytes give 150.0.
        val sum = JSONObject()
            .put("rows", rows).put("regions", regions).put("overruns", overruns)
            .put("peakPx", peakPx).put("peakEstPeak", peakEst)
            .put("peakNativeWithResultOpen", peakNative).put("peakNativeMiB", peakNative / (1 shl 20).toDouble())
            .put("nativeAfterCloseMin", nativeAfterMin).put("nativeAfterCloseMax", nativeAfterMax)
            .put("budgetBytes", M0Det.NATIVE_BUDGET_BYTES)
            .put("now", M0RecRun.memSnapshot()).put("rawBytes", memF.length())
        val outF = File(dir, OUT_MEM_JSON)
        try { outF.writeText(sum.toString(2) + "\n") } catch (t: Throwable) {
            return fail("write_failed", "${t.javaClass.simpleName}: ${t.message}")
        }
        // The result nests the summary and also copies each of its keys to the top level, then
        // adds the path and size of the written file.
        val res = JSONObject().put("summary", sum)
        for (k in sum.keys()) res.put(k, sum.get(k))
        return res.put("outPath", outF.absolutePath).put("outBytes", outF.length())
    }

    // -------------------- 桌面 B 概率图 → 本机后处理 --------------------

    /**
     * 逐 region 读桌面 B 写的概率图 det-prob-<name>-b.bin（f32 LE，入网 H×W），
     * 在本机做阈值化与后处理，落掩码与框。
     */
    fun detPostFromB(dir: File): JSONObject {
        val tStart = System.nanoTime()
        val regions = loadRegions(dir)
        val items = JSONArray()
        // Every region in the list is processed, not a chosen subset; the first absent or wrongly
        // sized map stops the call, and earlier outputs remain.
        for (r in regions) {
            val net = try { checkedNet(r) } catch (e: IllegalArgumentException) {
                return fail("bad_region", e.message ?: r.name)
            }
            val probF = File(dir, probBName(r.name))
            if (!probF.isFile) return fail("not_found", "${probF.name} 不在 ${dir.absolutePath}")
            // The map must hold exactly 4 bytes per network pixel; example: px = 76800 requires
            // 307200 bytes.
            if (probF.length() != net.px * 4) return fail("bad_size",
                "${probF.name} ${probF.length()} B != ${net.h}x${net.w}x4 B")
            val prob = java.nio.ByteBuffer.wrap(probF.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val boxes = writeMaskAndBoxes(prob, net, r, File(dir, maskFromBName(r.name)), File(dir, boxesFromBName(r.name)))
            items.put(JSONObject().put("region", r.name).put("netH", net.h).put("netW", net.w)
                .put("boxes", boxes).put("probFile", probF.name)
                .put("maskFile", maskFromBName(r.name)).put("boxesFile", boxesFromBName(r.name)))
        }
        return JSONObject().put("regions", regions.size).put("items", items)
            .put("spec", M0Det.spec()).put("totalMs", ms(tStart))
    }
}
