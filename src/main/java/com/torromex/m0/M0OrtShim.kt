/*
 * Runs ONNX models through pooled sessions in response to JSON messages, and replies with hashes,
 * statistics and hex samples of the results. create builds a pooled session and returns a handle.
 * run, recCtc and close split that handle into model, ep and thread count to find the pooled
 * session again. run turns each feed (base64, a cache file or synthesized values) into a native
 * float32 tensor and runs the session. It then either encodes the outputs, streaming large ones in
 * chunks and optionally to cache files, or CTC-decodes a batch. Input tensors go into a list and
 * are closed in finally, while output buffers are read only inside each Result's use block.
 * Per-model timing and byte totals build up in a map locked on itself; statsJson reads them and
 * resetStats clears them.
 */
package com.torromex.m0

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession

import android.content.Context
import android.util.Base64
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

/**
 * M0 ONNX Runtime 直通垫片：在原生侧经 M0Ort 的 session 池跑模型，
 * 输出 sha256 + 头尾若干 f32 十六进制供比对。
 *
 * ## 报文（参数为单个 JSON 对象）
 * - {op:"create", model, ep?="cpu", threads?=4}
 * - {op:"run",   handle, feeds:[{name, dims:[…], dtype?:'float32', b64 | file(+bytes?) | synth}], outB64?:bool=true, head?:number=8, runTwice?:bool=false, digest?:bool=true, ctcOnly?:bool=false }
 * - {op:"recCtc", handle, b64 }    // 单框 rec 输入经 b64 进，原生 CTC 贪心解码后只回文本与置信度
 * - {op:"close", handle}
 *
 * 输入文件只允许 cache 的 `m0/shim-*`，且规范路径不得越界，防路径穿越。
 * 输出超过 T_FILE 字节时分块流式处理，outB64 时写到 cache 的 `m0/shim-out-*` 文件。
 */
object M0OrtShim {

    /**
     * Both the per-run stat lines and the failure reports are logged at error level under this
     * tag.
     */
    private const val TAG = "M0OrtShim"

    /** b64 解码后的输入字节上限。 **/
    private const val MAX_BYTES = 8 * 1024 * 1024  // 8MB

    /** b64 / synth 输入的元素数上限。 **/
    private const val MAX_TENSOR_ELEMS = 2L * 1024 * 1024

    /** 输出字节数超过此值时走分块流式编码。 **/
    private const val T_FILE = 4 * 1024 * 1024  // 4MB

    /** shim 文件通道的合法文件名模式。 **/
    private val SHIM_NAME_RE = Regex("^shim-(in|out)-[A-Za-z0-9_.\\-]{1,96}\\.f32$")

    /** 只收 float32。 **/
    private const val ONLY_DTYPE = "float32"

    /** output 流式处理时的分块 f32 数。 **/
    private const val STREAM_CHUNK = 49_152 // 192KB/块

    /** 本 run 序号——只用于 shim 临时输出文件名（仅唯一性）。 **/
    private val runSeq = AtomicInteger()

    /** 按模型累计的计时与字节统计。 **/
    private class Stat {
        // All counters are changed only in addStat and read only in statsJson, both under the
        // stats lock.
        var runs = 0
        var decodeMs = 0.0
        var runMs = 0.0
        var encodeMs = 0.0
        var totalMs = 0.0
        // Sum of feed sizes derived from dims (elements × 4); recCtc adds the decoded b64 length.
        var inBytes = 0L
        // Sum of count × 4 over encoded outputs of ordinary runs; recCtc and ctcOnly runs add
        // zero.
        var outBytes = 0L
    }

    /**
     * Insertion-ordered, so statsJson lists models in the order of their first recorded run; the
     * map object also serves as the lock.
     */
    private val stats = LinkedHashMap<String, Stat>()

    /** 各模型累计统计及总和。 **/
    fun statsJson(): JSONObject = JSONObject().apply {
        // Per-model entries and the grand totals are built in one pass under a single lock, so the
        // totals add up exactly the listed models; byte counts are reported per model only, with
        // no overall sum.
        put("ok", true)
        val models = JSONObject()
        var allRuns = 0
        var allDecode = 0.0
        var allRun = 0.0
        var allEncode = 0.0
        var allTotal = 0.0
        synchronized(stats) { stats.forEach { (model, s) ->
            models.put(model, JSONObject().apply {
                put("runs", s.runs)
                put("decodeMs", s.decodeMs)
                put("runMs", s.runMs)
                put("encodeMs", s.encodeMs)
                put("totalMs", s.totalMs)
                put("inBytes", s.inBytes)
                put("outBytes", s.outBytes)
            })
            allRuns += s.runs
            allDecode += s.decodeMs
            allRun += s.runMs
            allEncode += s.encodeMs
            allTotal += s.totalMs
        } }
        put("models", models)
        put("allRuns", allRuns)
        put("allDecodeMs", allDecode)
        put("allRunMs", allRun)
        put("allEncodeMs", allEncode)
        put("allTotalMs", allTotal)
    }

    /** 进程内缓存的 rec 字典，避免重复解析。 **/
    @Volatile private var recVocabCache: Array<String>? = null

    /**
     * Double-checked caching. A lock-free read returns the cached array. On a miss, the object
     * lock and a second check keep concurrent callers from parsing the asset twice, and the
     * volatile field publishes the finished array.
     */
    private fun recVocabOf(ctx: Context): Array<String> {
        recVocabCache?.let { return it }
        synchronized(M0OrtShim) {
            recVocabCache?.let { return it }
            // A missing or unreadable asset throws here; both callers catch that and report
            // run_error, and the cache stays empty so the next call tries again.
            val vocab = ctx.assets.open("lane/models/ppocrv6_dict.txt")
                .reader(Charsets.UTF_8).use { M0Rec.loadVocab(it.readText()) }
            recVocabCache = vocab
            return vocab
        }
    }

    /** Adds one run to the model's stats and logs [line] of the new totals, all under the stats lock. */
    private fun addStat(
        model: String, decodeMs: Double, runMs: Double, encodeMs: Double, totalMs: Double,
        inBytes: Long, outBytes: Long, line: (Stat) -> String,
    ) = synchronized(stats) {
        // A model's Stat entry is created the first time a run for it is recorded.
        val st = stats.getOrPut(model) { Stat() }
        st.runs++
        st.decodeMs += decodeMs
        st.runMs += runMs
        st.encodeMs += encodeMs
        st.totalMs += totalMs
        st.inBytes += inBytes
        st.outBytes += outBytes
        // line is called after the increments, so its totals already include this run; the first
        // call for a model logs #1.
        Log.e(TAG, line(st))
    }

    /** 清统计。 **/
    fun resetStats() {
        // After clearing, the next run for each model starts a new Stat from zero.
        synchronized(stats) { stats.clear() }
    }

    /**
     * CTC 贪心解码原语。
     * task={handle, b64}——b64 是【单框】rec 输入张量（[1,3,48,320] f32 LE，184320B）。
     * 原生跑模型后直接从输出 native buffer 做 CTC 解码，只回 `{text, conf, nEmit}`，输出张量不回传。
     */
    fun recCtc(ctx: Context, task: JSONObject): JSONObject {
        val handle = task.optString("handle")
        // parseHandle needs exactly three '|' segments with a non-empty model and ep and an
        // integer third part.
        val parsed = parseHandle(handle) ?: return fail("bad_task", "handle 非法（应为 `模型名|ep|线程数`）：$handle")
        val (model, ep, threads) = parsed
        // Only looks up an existing pooled session and never creates one, so create must already
        // have run with the same model, ep and thread count.
        val session = M0Ort.pooled(model, ep, threads)
            ?: return fail("no_session", "session 不存在或已释放：$handle（先跑 ortCreate）")
        // tA is taken before base64 decoding, so decodeMs covers decoding, the first vocabulary
        // load and tensor construction.
        val tA = System.nanoTime()
        val inputs = ArrayList<OnnxTensor>()
        // The early returns inside this try still pass through finally, which closes any tensor
        // already added to inputs.
        return try {
            val b64 = task.optString("b64")
            if (b64.isEmpty()) return fail("bad_task", "缺少 b64 字段（单框输入张量的 LE 字节）")
            val raw = try {
                Base64.decode(b64, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                return fail("bad_b64", "b64 解码失败：${e.message}")
            }
            // The tensor is built below with dims [1,3,48,320], which needs 1×3×48×320×4 = 184,320
            // bytes; comparing against M0Rec.BLOCK_BYTES rejects any other length before a tensor
            // is made.
            if (raw.size != M0Rec.BLOCK_BYTES) {
                return fail(
                    "shape_mismatch",
                    "recCtc 只服务单框 CTC-only：b64 解出 ${raw.size}B != ${M0Rec.BLOCK_BYTES}B（批输入请走 ortRun 普通输出）",
                )
            }
            val vocab = recVocabOf(ctx)
            val env = M0Ort.env()
            // toNativeF32 converts the little-endian bytes into a native-order direct buffer
            // before the tensor is created.
            val t = M0Ort.floatTensor(env, toNativeF32(raw), longArrayOf(1, 3, 48, 320))
            inputs.add(t)
            // Only the session's first input name is fed.
            val inputName = session.inputNames.first()
            val decodeMs = (System.nanoTime() - tA) / 1.0e6

            val tB = System.nanoTime()
            // All reading of the output happens inside use, because the output buffer belongs to
            // the Result and is released when the Result closes; the run time, the decode time and
            // the decoded result leave the block as a Triple.
            val (runMs, encodeMs, dr) = session.run(mapOf(inputName to t)).use { r ->
                val ms1 = (System.nanoTime() - tB) / 1.0e6
                val tC = System.nanoTime()
                // Exactly one output is required; a model with several outputs fails here and the
                // catch below reports it as run_error.
                if (r.size() != 1) throw IllegalStateException("recCtc 要求单输出，实际 ${r.size()} 个")
                val (oname, ovAny) = r.iterator().next()
                val ov = ovAny as? OnnxTensor
                val ti = ov?.info
                if (ov == null || ti == null || ti.type != OnnxJavaType.FLOAT) {
                    throw IllegalStateException("recCtc 输出不是 float32 张量：$oname")
                }
                val shape = ti.shape
                // The shape must be [1,T,C] with positive T and C. T (time steps) and C (classes)
                // go to ctcDecode with offset 0.
                if (shape.size != 3 || shape[0] != 1L || shape[1] <= 0 || shape[2] <= 0) {
                    throw IllegalStateException("recCtc 输出 shape 非法（应为 [1,T,C]）：${shape.toList()}")
                }
                // Reads the tensor's native buffer through reflection without copying it; a null
                // from the reflection helper becomes an exception that the catch below reports.
                val buf = directOutputBuffer(ov)
                    ?: throw IllegalStateException("无法零拷贝取输出 native buffer（反射 getBuffer 失败）：$oname")
                val res = M0Rec.ctcDecode(vocab, buf, 0, shape[1].toInt(), shape[2].toInt())
                Triple(ms1, (System.nanoTime() - tC) / 1.0e6, res)
            }
            // Measured after CTC decoding, so totalMs covers decoding, the model run and the CTC
            // step.
            val totalMs = ms(tA)
            // Records the decoded input size as input bytes and zero output bytes, because no
            // dense output is returned.
            addStat(model, decodeMs, runMs, encodeMs, totalMs, raw.size.toLong(), 0L) { st ->
                "[SHIMSTAT] $model ep=$ep t=$threads #${st.runs} run=${r1(runMs)}ms " +
                    "dec=${r1(decodeMs)}ms enc=${r1(encodeMs)}ms in=${raw.size}B out=0B ctcOnly=true | " +
                    "Σrun=${r1(st.runMs)}ms Σtotal=${r1(st.totalMs)}ms"
            }
            JSONObject().apply {
                put("ok", true)
                put("handle", handle)
                put("text", dr.text)
                put("conf", dr.conf)
                put("nEmit", dr.nEmit)
                put("ctcOnly", true)
                put("decodeMs", decodeMs)
                put("runMs", runMs)
                put("encodeMs", encodeMs)
                put("totalMs", totalMs)
            }
        } catch (e: Throwable) {
            // Any throwable, including the shape and dtype checks above, becomes a run_error reply
            // that carries the handle and the elapsed time.
            Log.e(TAG, "recCtc $handle failed: ${e.javaClass.simpleName}: ${e.message}", e)
            fail("run_error", "${e.javaClass.simpleName}: ${e.message}").put("handle", handle)
                .put("totalMs", ms(tA))
        } finally {
            closeInputs(inputs)
        }
    }

    /**
     * 批 CTC 解码：session 的批输出 `[N,T,C]` 逐张按偏移直接从 native buffer 走 [M0Rec.ctcDecode]，
     * 不拷切片；每张回一个 `{text,conf}`。须在 Result 关闭前调用。
     */
    internal fun ctcDecodeBatch(ctx: Context, r: OrtSession.Result, n: Int): JSONArray {
        // Must be called while r is still open, since the decode reads the Result's native buffer
        // directly.
        if (r.size() != 1) throw IllegalStateException("ctcOnly 要求单输出，实际 ${r.size()} 个")
        val (oname, ovAny) = r.iterator().next()
        val ov = ovAny as? OnnxTensor
        val ti = ov?.info
        if (ov == null || ti == null || ti.type != OnnxJavaType.FLOAT) {
            throw IllegalStateException("ctcOnly 输出不是 float32 张量：$oname")
        }
        val shape = ti.shape
        // The leading dimension must equal n, which run takes from the feed dims, so a model whose
        // batch dimension differs from the input fails here.
        if (shape.size != 3 || shape[0] != n.toLong() || shape[1] <= 0 || shape[2] <= 0) {
            throw IllegalStateException("ctcOnly 输出 shape 非法（应为 [$n,T,C]）：${shape.toList()}")
        }
        val steps = shape[1].toInt()
        val classes = shape[2].toInt()
        val buf = directOutputBuffer(ov)
            ?: throw IllegalStateException("无法零拷贝取输出 native buffer（反射 getBuffer 失败）：$oname")
        val vocab = recVocabOf(ctx)
        val results = JSONArray()
        for (k in 0 until n) {
            // Each item starts k × steps × classes elements in, the element count of the items
            // before it; with steps=2 and classes=3 the offsets are 0, 6 and 12 for k = 0, 1 and
            // 2.
            val dec = M0Rec.ctcDecode(vocab, buf, k * steps * classes, steps, classes)
            results.put(JSONObject().apply {
                put("text", dec.text)
                put("conf", dec.conf)
            })
        }
        return results
    }

    /** handle 三段解析（模型|ep|线程数）。 **/
    private fun parseHandle(h: String): Triple<String, String, Int>? {
        // For example, "a.onnx|cpu|4" gives (a.onnx, cpu, 4), while "a|cpu|x", "a||4" and a model
        // name that itself contains '|' all give null.
        if (h.isEmpty()) return null
        val parts = h.split('|')
        if (parts.size != 3) return null
        // toIntOrNull also accepts values such as "-1"; only the parse is checked here, not the
        // range.
        val n = parts[2].toIntOrNull() ?: return null
        if (parts[0].isEmpty() || parts[1].isEmpty()) return null
        return Triple(parts[0], parts[1], n)
    }

    /** op=create——经 M0Ort 建池内 session，回 handle 与输入输出名。 **/
    fun create(ctx: Context, task: JSONObject): JSONObject {
        val model = task.optString("model")
        if (model.isEmpty()) return fail("bad_task", "缺少 model 字段")
        val ep = task.optString("ep", "cpu")
        val threads = task.optInt("threads", 4)
        // The reply from createSession is reused as the response, and a failed reply is returned
        // unchanged.
        val obj = M0Ort.createSession(ctx, model, ep, threads, true)
        if (!obj.optBoolean("ok")) return obj
        // The handle is whatever poolKey returns for this triple. The other ops accept it only if
        // it splits into the three segments parseHandle requires.
        val handle = M0Ort.poolKey(model, ep, threads)
        // 回 session 的输入输出名列表。
        val ses = M0Ort.pooled(model, ep, threads)
        obj.put("handle", handle)
        obj.put("shim", true)
        // If the pool lookup misses, the reply still carries the handle but leaves out the input
        // and output name lists.
        if (ses != null) {
            obj.put("inputNames", JSONArray(ses.inputNames.toList()))
            obj.put("outputNames", JSONArray(ses.outputNames.toList()))
        }
        return obj
    }

    /** op=run——feeds 经 b64、file 或 synth 建输入张量，跑 session 并编码输出。 **/
    fun run(ctx: Context, task: JSONObject): JSONObject {
        val handle = task.optString("handle")
        val parsed = parseHandle(handle) ?: return fail("bad_task", "handle 非法（应为 `模型名|ep|线程数`）：$handle")
        val (model, ep, threads) = parsed
        val session = M0Ort.pooled(model, ep, threads)
            ?: return fail("no_session", "session 不存在或已释放：$handle（先跑 ortCreate）")
        val feeds = task.optJSONArray("feeds")
            ?: return fail("bad_task", "缺少 feeds 数组")
        // An empty feeds array is rejected before any session work begins.
        if (feeds.length() == 0) return fail("bad_task", "feeds 为空数组")
        val outB64 = task.optBoolean("outB64", true)
        // Clamped to 0..64, so 100 becomes 64 and -5 becomes 0. It sets how many floats are shown
        // as hex at each end of every feed and output.
        val head = task.optInt("head", 8).coerceIn(0, 64)
        val runTwice = task.optBoolean("runTwice", false)
        // digest=false：跳过原生 sha256 与统计，直接回原始 LE 输出。
        val digest = task.optBoolean("digest", true)
        // sameOutputSha compares sha256 strings, and with digest off none are produced, so this
        // combination is refused up front.
        if (runTwice && !digest) return fail("bad_task", "runTwice 需要 sha256 才能判两遍一致，不能与 digest=false 同时给")
        // ctcOnly：仅 rec 模型的批输入 [N,3,48,320]，输出 [N,T,C] 在原生侧逐张 CTC 解码，每张回 {text,conf}。
        val ctcOnly = task.optBoolean("ctcOnly", false)
        // ctcN stays 0 unless ctcOnly is set, in which case it becomes the batch size N read from
        // feed dims.
        var ctcN = 0
        if (ctcOnly) {
            if (runTwice) return fail("bad_task", "ctcOnly 不回密集输出、无 sha 可比，不能与 runTwice 同时给")
            if (model != "ppocrv6_rec_infer.onnx") return fail(
                "bad_task", "ctcOnly 只服务 rec 模型 ppocrv6_rec_infer.onnx，收到 $model")
            if (feeds.length() != 1) return fail(
                "bad_task", "ctcOnly 只服务单输入批（ppRecBatch），feeds 数 ${feeds.length()}")
            val feedDims0 = feeds.getJSONObject(0).optJSONArray("dims")
                ?: return fail("bad_task", "ctcOnly feeds[0] 缺 dims")
            // Example: dims [4,3,48,320] pass and give ctcN = 4, while [4,3,48] fails the length
            // check.
            if (feedDims0.length() != 4 || feedDims0.optLong(1) != 3L ||
                feedDims0.optLong(2) != 48L || feedDims0.optLong(3) != 320L) {
                return fail("shape_mismatch", "ctcOnly 输入 dims 应为 [N,3,48,320]，实际 ${feedDims0}")
            }
            // optLong returns -1 when the first dimension is missing or not numeric, and that
            // value fails the check below.
            ctcN = feedDims0.optLong(0, -1).toInt()
            if (ctcN < 1) return fail("bad_task", "ctcOnly 批框数 N 非法：$ctcN")
            // 输出 [N,T,C] 在 ctcDecodeBatch 里校验。
        }
        // The id is drawn before feeds are parsed, so failed runs also use up sequence numbers.
        val runId = runSeq.incrementAndGet()
        val env = M0Ort.env()
        val inputs = ArrayList<OnnxTensor>()
        val tA = System.nanoTime()
        try {
            // 输入名 -> OnnxTensor，直接交给 session.run。
            val feedMap = LinkedHashMap<String, OnnxTensor>()
            // 每个 feed 的元数据，供比对。
            var totalInBytes = 0L
            val inputsMeta = JSONArray()
            for (i in 0 until feeds.length()) {
                val fo = feeds.getJSONObject(i)
                val name = fo.optString("name")
                if (name.isEmpty()) return fail("bad_task", "feeds[$i] 缺 name")
                // A repeated name fails before a tensor is built for this feed; tensors from
                // earlier feeds are closed in finally.
                if (feedMap.containsKey(name)) return fail("bad_task", "feeds 里 name 重复：$name")
                val feedDtype = fo.optString("dtype", "float32")
                if (feedDtype != ONLY_DTYPE) return fail(
                    "unsupported_dtype",
                    "垫片只支持 $ONLY_DTYPE，收到 $feedDtype（实测 pipeline.js 45 处构造全是 float32；若真出现了别的类型，说明本文件的取值面已过期，须重新实测后扩，不得静默当 float32 处理）",
                )
                // getLong throws on a non-numeric entry, which the outer catch reports as
                // run_error.
                val dims = fo.optJSONArray("dims")?.let { da ->
                    if (da.length() == 0) return fail("bad_task", "feeds[$i] 的 dims 为空")
                    LongArray(da.length()) { da.getLong(it) }
                } ?: return fail("bad_task", "feeds[$i] 缺 dims 数组")
                // Product of the dims. Any zero or negative dim makes elems ≤ 0 and fails, e.g.
                // [1,0,3]; [2,3,4] gives elems = 24 and needBytes = 96.
                var elems = 1L
                for (d in dims) elems *= d
                if (elems <= 0L) return fail("bad_task", "feeds[$i] 元素数非法：$elems")
                val needBytes = elems * 4L  // f32
                // Derived from dims, so it matches the tensor bytes once the size checks below
                // pass.
                totalInBytes += needBytes

                val bytes: ByteArray
                val fileName = fo.optString("file")
                // The source is chosen in order: a non-empty file name first, then synth, then
                // b64.
                if (fileName.isNotEmpty()) {
                    // file 通道：读 shim 输入文件，校验大小匹配 dims、用后即删。
                    val f = resolveShimFile(ctx, fileName)
                        ?: return fail("path_denied", "feeds[$i] 输入文件越界或非法名：$fileName")
                    if (!f.isFile) return fail("not_found", "feeds[$i] 输入文件不存在：$fileName")
                    // -1 means the sender declared no size, and then only the dims-derived size is
                    // checked.
                    val declared = fo.optLong("bytes", -1)
                    val actual = f.length()
                    // Example: dims [1,3,4] need 48 bytes. A 48-byte file passes with declared 48
                    // or no declared size, and fails with declared 52.
                    if (actual != needBytes || (declared >= 0 && declared != actual)) {
                        return fail(
                            "file_mismatch",
                            "feeds[$i] 输入文件字节数不符：文件 $actual，dims 需 $needBytes，JS 声明 $declared（$fileName）",
                        )
                    }
                    bytes = f.readBytes()
                    // Deletion happens only after the size checks and the read succeed; a file
                    // rejected for size mismatch stays in place, and delete errors are ignored.
                    try { f.delete() } catch (_: Throwable) {} // 用后即删，不累积
                } else if (fo.optBoolean("synth", false)) {
                    // synth：按 M0Ort.synthValue 生成确定性输入。
                    if (elems > MAX_TENSOR_ELEMS) return fail(
                        "payload_too_large", "feeds[$i] 元素数 $elems 超出垫片上限（${MAX_TENSOR_ELEMS}）",
                    )
                    // The conversion to Int stays in range because elems was just capped at
                    // MAX_TENSOR_ELEMS.
                    bytes = synthBytes(elems.toInt())
                } else {
                    // b64 通道：仅限小张量。
                    if (elems > MAX_TENSOR_ELEMS) return fail(
                        "payload_too_large",
                        "feeds[$i] 元素数 $elems 超出垫片上限（${MAX_TENSOR_ELEMS}）；该 session 应走原生 kind 或 S3 文件通道",
                    )
                    val b64 = fo.optString("b64")
                    if (b64.isEmpty()) return fail("bad_task", "feeds[$i] 既无 b64/file 也未标 synth")
                    bytes = try {
                        Base64.decode(b64, Base64.NO_WRAP)
                    } catch (e: IllegalArgumentException) {
                        return fail("bad_b64", "feeds[$i] base64 解码失败：${e.message}")
                    }
                    // The element cap above already bounds needBytes at MAX_BYTES, so a decoded
                    // array larger than that would also fail the dims check below.
                    if (bytes.size > MAX_BYTES) {
                        return fail("payload_too_large", "feeds[$i] ${bytes.size}B 超上限 ${MAX_BYTES}B；该 session 应走原生 kind")
                    }
                    if (bytes.size.toLong() != needBytes) {
                        return fail(
                            "shape_mismatch",
                            "feeds[$i] 字节数与 dims 不符：b64 解出 ${bytes.size}B，dims ${dims.toList()} 需要 ${needBytes}B",
                        )
                    }
                }

                // Each tensor goes into inputs before being mapped to its name, so finally closes
                // it even if a later feed fails.
                val vt = M0Ort.floatTensor(env, toNativeF32(bytes), dims)
                inputs.add(vt)
                feedMap[name] = vt
                inputsMeta.put(JSONObject().apply {
                    put("name", name)
                    put("dims", JSONArray(dims.toList()))
                    put("count", elems)
                    if (fileName.isNotEmpty()) put("viaFile", fileName)
                    // The hash covers the little-endian bytes exactly as received or synthesized,
                    // before conversion to native order.
                    put("sha256", sha256Hex(bytes))
                    // 头尾各 head 个元素的 hex。
                    put("head", hexList(bytes, 0, head))
                    // The tail starts at elems − min(head, elems). With elems=10 and head=8 it
                    // covers elements 2..9 and overlaps the head; with elems=5 it starts at 0.
                    put("tail", hexList(bytes, (elems - minOf(head.toLong(), elems)).toInt(), head))
                })
            }

            // result is filled in steps: the input metadata now, then timings and outputs after
            // the run.
            val result = JSONObject().apply {
                put("ok", true)
                put("handle", handle)
                put("inputs", inputsMeta)
                put("outB64", outB64)
                put("runTwice", runTwice)
            }

            // decodeMs covers everything since tA: feed parsing, file reads, base64 decoding,
            // hashing and tensor building.
            val tB = System.nanoTime()
            val decodeMs = (tB - tA) / 1e6
            // The Result is closed right after encoding, so both encodeOutputs and ctcDecodeBatch
            // must finish reading native buffers inside this block.
            val (runMs, encodeMs, outputs) = session.run(feedMap).use { r ->
                val ms1 = (System.nanoTime() - tB) / 1e6
                val tC = System.nanoTime()
                // 输出须在 Result 关闭前编码或解码。
                val encoded = if (!ctcOnly) encodeOutputs(ctx, r, outB64, head, runId, digest)
                    else ctcDecodeBatch(ctx, r, ctcN)
                // encodeMs covers only the output encoding or CTC decoding, measured from tC.
                Triple(ms1, (System.nanoTime() - tC) / 1e6, encoded)
            }
            // Sums count × 4 over the output entries. Non-float and non-tensor outputs have no
            // count and add 0, and outputs streamed to files are still counted.
            var outBytes = 0L
            if (!ctcOnly) {
                for (k in 0 until outputs.length()) {
                    outBytes += outputs.optJSONObject(k)?.optLong("count", 0L)?.times(4) ?: 0L
                }
            }
            result.put("runMs", runMs)
            result.put("decodeMs", decodeMs)
            result.put("encodeMs", encodeMs)
            // ctcOnly replies always report digest as false, whatever the request asked for.
            result.put("digest", if (ctcOnly) false else digest)
            if (ctcOnly) {
                // results=逐张 {text,conf}；outputs 为空数组。
                result.put("results", outputs)
                // In ctcOnly mode outputs is kept as an empty array, so readers that expect the
                // field still find it.
                result.put("outputs", JSONArray())
                result.put("ctcOnly", true)
                result.put("n", ctcN)
            } else {
                result.put("outputs", outputs)
            }

            // runTwice：同 feeds 再跑一遍，比对两遍输出的 sha。
            if (runTwice) {
                // Reuses the same feed tensors; they are still open because closing happens only
                // in finally.
                val t2 = System.nanoTime()
                // The second pass never writes base64 or files, and its encode time is not
                // recorded; only its run time is reported.
                val (ms2, outs2) = session.run(feedMap).use { r2 ->
                    val ms2 = (System.nanoTime() - t2) / 1e6
                    // digest is always true here, because runTwice with digest=false was rejected
                    // above, so every float output entry of both passes carries a sha256.
                    ms2 to encodeOutputs(ctx, r2, false, head, runId, digest)
                }
                // Compares the name and sha256 of each entry by position across the two passes.
                result.put("runTwiceSameSha", sameOutputSha(outputs, outs2))
                result.put("outputsPass2Sha", shaListOf(outs2))
                result.put("runMs2", ms2)
            }

            // totalMs includes the optional second pass, while runMs and encodeMs describe the
            // first pass only.
            val totalMs = ms(tA)
            val dg = if (ctcOnly) false else digest
            val ctcTag = if (ctcOnly) " n=$ctcN ctcOnly=true" else ""
            // Only first-pass timings go into the cumulative stats.
            addStat(model, decodeMs, runMs, encodeMs, totalMs, totalInBytes, outBytes) { st ->
                "[SHIMSTAT] $model ep=$ep t=$threads #${st.runs} run=${r1(runMs)}ms " +
                    "dec=${r1(decodeMs)}ms enc=${r1(encodeMs)}ms " +
                    "in=${totalInBytes}B out=${outBytes}B digest=$dg$ctcTag | Σrun=${r1(st.runMs)}ms " +
                    "Σtotal=${r1(st.totalMs)}ms"
            }


            // totalMs is added last, after the stats have been recorded, so it covers everything
            // up to this point.
            result.put("totalMs", totalMs)
            return result
        } catch (e: Throwable) {
            // Any failure, including output shape or buffer errors, becomes a run_error reply with
            // the handle and the elapsed time.
            Log.e(TAG, "ortRun $handle failed: ${e.javaClass.simpleName}: ${e.message}", e)
            return fail("run_error", "${e.javaClass.simpleName}: ${e.message}").put("handle", handle).put("totalMs", ms(tA))
        } finally {
            // Runs on every exit path, including the early fail returns inside the feed loop.
            closeInputs(inputs) // 输入张量即用即关
        }
    }

    /** op=close——关闭 handle 对应的池内 session。 **/
    fun close(task: JSONObject): JSONObject {
        val handle = task.optString("handle")
        val parsed = parseHandle(handle) ?: return fail("bad_task", "handle 非法：$handle")
        val (model, ep, threads) = parsed
        // closed reports whatever closeOne returned; an unknown handle still gets ok:true with
        // closed as returned.
        val did = M0Ort.closeOne(model, ep, threads)
        return JSONObject().apply {
            put("ok", true)
            put("handle", handle)
            put("closed", did)
            // The reply also lists the pool size and keys after the close.
            put("poolSize", M0Ort.poolSize())
            put("poolKeys", JSONArray(M0Ort.poolKeys()))
        }
    }

    private fun closeInputs(inputs: List<OnnxTensor>) {
        // Each tensor's close is attempted even if an earlier one throws; failures are only
        // logged.
        for (t in inputs) {
            try {
                t.close()
            } catch (e: Throwable) {
                Log.e(TAG, "close input tensor failed: ${e.message}")
            }
        }
    }

    /**
     * 把输出张量编码成 JSON：非 float32 只报 dims 与 dtype；小输出回 sha256、统计、头尾 hex（可带 b64）；
     * 超过 T_FILE 的大输出分块流式处理，outB64 时写 shim 临时文件。wantDigest=false 时跳过 sha 与统计。
     */
    private fun encodeOutputs(ctx: Context, r: OrtSession.Result, wantB64: Boolean, headN: Int, runId: Int, wantDigest: Boolean): JSONArray {
        val outputs = JSONArray()
        // Iterates in Result order, so the entries of two passes line up by index for
        // sameOutputSha.
        for ((oname, ovAny) in r) {
            val ov = ovAny as? OnnxTensor
            val ti = ov?.info
            // Values that are not tensors (for example sequences or maps) are reported only by
            // name and class name.
            if (ov == null || ti == null) {
                outputs.put(JSONObject().apply { put("name", oname); put("unsupported", ovAny.javaClass.simpleName) })
                continue
            }
            // 非 float32 输出只报 dims 与 dtype。
            if (ti.type != OnnxJavaType.FLOAT) {
                outputs.put(
                    JSONObject().apply {
                        put("name", oname)
                        put("dims", JSONArray(ti.shape.toList()))
                        put("unsupportedDtype", ti.type.name)
                    },
                )
                continue
            }
            val shape = ti.shape
            var count = 1L
            // Element count as the product of the output shape.
            for (d in shape) count *= d

            val jo = JSONObject().apply {
                put("name", oname)
                put("dims", JSONArray(shape.toList()))
                put("dtype", ti.type.name)
                put("count", count)
            }
            // A zero-sized dimension gives count 0, which is reported as empty with no hash or
            // samples.
            if (count <= 0L) {
                outputs.put(jo.put("empty", true))
                continue
            }
            val total = count.toInt()

            // 反射取输出底层 native 缓冲的 f32 视图，取不到直接报错。
            val buf = directOutputBuffer(ov)?.asFloatBuffer()
                ?: throw IllegalStateException("无法零拷贝取输出 native buffer（反射 getBuffer 失败）：$oname")

            // Example: [1,1024,1024] floats is 4,194,304 bytes and stays in memory; one more float
            // switches to the streaming paths below.
            if (count * 4L <= T_FILE) {
                val le = ByteBuffer.allocate(total * 4).order(ByteOrder.LITTLE_ENDIAN)
                if (!wantDigest) {
                    // 整段拷出原始 LE 字节，不算 sha 与统计。
                    val fa = FloatArray(total)
                    (buf as Buffer).position(0)
                    buf.get(fa, 0, total)
                    le.asFloatBuffer().put(fa, 0, total)
                    val raw = le.array()
                    jo.put("digestSkipped", true)
                    if (wantB64) jo.put("b64", Base64.encodeToString(raw, Base64.NO_WRAP))
                    outputs.put(jo)
                    continue
                }
                // Min and max start at ±infinity so the first value replaces them. A NaN never
                // compares greater or less, so it leaves min and max unchanged but makes sum NaN.
                var minV = Double.POSITIVE_INFINITY
                var maxV = Double.NEGATIVE_INFINITY
                var sum = 0.0
                var absSum = 0.0
                for (k in 0 until total) {
                    val v = buf.get(k)
                    le.putFloat(v)
                    val vd = v.toDouble()
                    sum += vd
                    absSum += Math.abs(vd)
                    if (vd > maxV) maxV = vd
                    if (vd < minV) minV = vd
                }
                val raw = le.array()
                jo.put("sha256", sha256Hex(raw))
                jo.put("sum", sum)
                jo.put("absSum", absSum)
                jo.put("max", maxV)
                jo.put("min", minV)
                jo.put("head", hexList(raw, 0, headN))
                // The tail starts at total − min(headN, total), which matches the input tail rule.
                jo.put("tail", hexList(raw, total - minOf(headN, total), headN))

                // Base64 of the same bytes that were hashed, so the receiver can check the hash
                // after decoding.
                if (wantB64) jo.put("b64", Base64.encodeToString(raw, Base64.NO_WRAP))
                outputs.put(jo)
                continue
            }

            // 大输出：分块处理，outB64 时写 cache/m0 下的 shim 临时输出文件。
            val n = minOf(headN, total)
            // Built from runId and the sanitized output name, so the outputs of one run get
            // distinct files.
            val outName = shimOutName(runId, oname)
            if (wantDigest) {
                val headFloats = FloatArray(n)
                val tailFloats = FloatArray(n)
                val md = MessageDigest.getInstance("SHA-256")
                val chunk = ByteBuffer.allocate(STREAM_CHUNK * 4).order(ByteOrder.LITTLE_ENDIAN)
                val chunkBytes = chunk.array()
                // The file is opened before the loop and closed in finally, even if hashing
                // throws.
                val out = if (wantB64) FileOutputStream(File(File(ctx.cacheDir, "m0").apply { mkdirs() }, outName)) else null
                var minV = Double.POSITIVE_INFINITY
                var maxV = Double.NEGATIVE_INFINITY
                var sum = 0.0
                var absSum = 0.0
                var written = 0L
                try {
                    var idx = 0
                    while (idx < total) {
                        // Example: total = 100,000 gives chunks of 49,152, 49,152 and 1,696
                        // floats.
                        val c = minOf(STREAM_CHUNK, total - idx)
                        (chunk as Buffer).clear()
                        for (k in 0 until c) {
                            val gi = idx + k
                            val v = buf.get(gi)
                            chunk.putFloat(v)
                            val vd = v.toDouble()
                            sum += vd
                            absSum += Math.abs(vd)
                            if (vd > maxV) maxV = vd
                            if (vd < minV) minV = vd
                            // Head values are taken for indices below n and tail values for the
                            // last n indices; with total = 100,000 and n = 8, tailFloats[0..7]
                            // come from indices 99,992..99,999.
                            if (gi < n) headFloats[gi] = v
                            if (gi >= total - n) tailFloats[gi - (total - n)] = v
                        }
                        val bytes = c * 4
                        // The hash covers the same little-endian bytes written to the file, so the
                        // reported sha256 matches a hash of the file.
                        md.update(chunkBytes, 0, bytes)
                        out?.write(chunkBytes, 0, bytes)
                        written += bytes
                        idx += c
                    }
                } finally {
                    out?.close()
                }
                // Same lowercase two-digit-per-byte format as sha256Hex, so hashes from the small
                // and large paths compare directly.
                jo.put("sha256", md.digest().joinToString("") { "%02x".format(it) })
                jo.put("sum", sum)
                jo.put("absSum", absSum)
                jo.put("max", maxV)
                jo.put("min", minV)
                // The head and tail floats are re-encoded to little-endian bytes so that hexList
                // can format them the same way as the small path.
                jo.put("head", hexList(floatsToLe(headFloats), 0, n))
                jo.put("tail", hexList(floatsToLe(tailFloats), 0, n))
                if (wantB64) {
                    jo.put("file", outName)
                    jo.put("bytes", written)
                } else {
                    // A large output without a file returns only the hash, statistics and samples,
                    // and no data.
                    jo.put("largeNoFile", true)
                }
                outputs.put(jo)
                continue
            }

            val out = if (wantB64) FileOutputStream(File(File(ctx.cacheDir, "m0").apply { mkdirs() }, outName)) else null
            val chunk = ByteBuffer.allocate(STREAM_CHUNK * 4).order(ByteOrder.LITTLE_ENDIAN)
            val chunkBytes = chunk.array()
            // A float view of chunk that keeps chunk's little-endian order, so bulk puts land in
            // chunkBytes as little-endian bytes.
            val chunkFloats = chunk.asFloatBuffer()
            var written = 0L
            try {
                (buf as Buffer).limit(buf.capacity())
                var idx = 0
                while (idx < total) {
                    val c = minOf(STREAM_CHUNK, total - idx)
                    (buf as Buffer).position(idx)
                    idx += c
                    (buf as Buffer).limit(idx)
                    (chunkFloats as Buffer).clear()
                    chunkFloats.put(buf)
                    val bytes = c * 4
                    out?.write(chunkBytes, 0, bytes)
                    written += bytes
                }
            } finally {
                out?.close()
            }
            // This path neither hashes nor computes statistics, and only copies bytes.
            jo.put("digestSkipped", true)
            if (wantB64) {
                jo.put("file", outName)
                jo.put("bytes", written)
            } else {
                jo.put("largeNoFile", true)
            }
            outputs.put(jo)
        }
        return outputs
    }

    /** 反射取 OnnxTensor 底层 native 缓冲（小端视图），失败返回 null。 **/
    private fun directOutputBuffer(v: OnnxTensor): ByteBuffer? = try {
        // getDeclaredMethod searches only the runtime class's own methods, and setAccessible
        // allows a non-public one to be called. Any exception, or a result that is not a
        // ByteBuffer, yields null.
        val m = v.javaClass.getDeclaredMethod("getBuffer")
        m.isAccessible = true
        (m.invoke(v) as? ByteBuffer)?.order(ByteOrder.LITTLE_ENDIAN)
    } catch (_: Throwable) {
        null
    }

    /** 两遍输出按序逐个比对 name 与 sha256。 **/
    private fun sameOutputSha(a: JSONArray, b: JSONArray): Boolean {
        // Equal only when the lengths and every name and sha256 match by index. A missing sha256
        // reads as an empty string, so two entries that both lack a hash count as equal.
        if (a.length() != b.length()) return false
        for (i in 0 until a.length()) {
            val oa = a.optJSONObject(i) ?: return false
            val ob = b.optJSONObject(i) ?: return false
            if (oa.optString("name") != ob.optString("name")) return false
            if (oa.optString("sha256") != ob.optString("sha256")) return false
        }
        return true
    }

    /** 提取每个输出的 {name, sha256}。 **/
    private fun shaListOf(a: JSONArray): JSONArray {
        val r = JSONArray()
        for (i in 0 until a.length()) {
            // Entries that are not JSON objects are skipped.
            val o = a.optJSONObject(i) ?: continue
            r.put(JSONObject().apply { put("name", o.optString("name")); put("sha256", o.optString("sha256")) })
        }
        return r
    }

    /** LE f32 字节转为本机字节序的 direct FloatBuffer。 **/
    private fun toNativeF32(le: ByteArray): FloatBuffer {
        // Converts size/4 floats; any 1 to 3 trailing bytes are not read.
        val n = le.size / 4
        val src = ByteBuffer.wrap(le).order(ByteOrder.LITTLE_ENDIAN)
        // A direct buffer in native order gives native code the values without byte swapping;
        // rewind makes the float view start at element 0.
        val dst = ByteBuffer.allocateDirect(le.size).order(ByteOrder.nativeOrder())
        for (i in 0 until n) dst.putFloat(src.getFloat(i * 4))
        dst.rewind()
        return dst.asFloatBuffer()
    }

    /** 按 M0Ort.synthValue 生成 count 个 f32 的 LE 字节。 **/
    private fun synthBytes(count: Int): ByteArray {
        // count × 4 stays within Int because callers pass at most MAX_TENSOR_ELEMS.
        val out = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) out.putFloat(M0Ort.synthValue(i.toLong()))
        return out.array()
    }

    private fun floatsToLe(fa: FloatArray): ByteArray {
        // Always little-endian, the same byte order that the hex and hash helpers read.
        val bb = ByteBuffer.allocate(fa.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (x in fa) bb.putFloat(x)
        return bb.array()
    }

    /** 校验 shim 文件名并解析到 cache/m0 内，越界或非法名返回 null。 **/
    private fun resolveShimFile(ctx: Context, name: String): File? {
        // The name pattern is checked first, so only shim-in- and shim-out- .f32 names reach the
        // file system.
        if (!SHIM_NAME_RE.matches(name)) return null
        val dir = File(ctx.cacheDir, "m0")
        // Canonical paths resolve symbolic links and dot segments; a failure to resolve them
        // rejects the name.
        val canonDir = try {
            dir.canonicalPath
        } catch (_: Exception) {
            return null
        }
        val f = File(dir, name)
        val canonF = try {
            f.canonicalPath
        } catch (_: Exception) {
            return null
        }
        // The separator after the directory prevents a sibling such as m0x from passing the prefix
        // test; the non-canonical File is returned.
        return if (canonF.startsWith(canonDir + File.separator)) f else null
    }

    /** shim 临时输出文件名，按 runId 区分。 **/
    private fun shimOutName(runId: Int, oname: String): String =
        "shim-out-${runId}-${oname.replace(Regex("[^A-Za-z0-9_.\\-]"), "_").take(80)}.f32"

    /** 从 LE 字节的第 startFloat 个 f32 起取 n 个、逐个编成 f32 HEX 串。 **/
    private fun hexList(le: ByteArray, startFloat: Int, n: Int): JSONArray {
        // Example: a 40-byte array holds 10 floats, so start 8 with n 8 is clamped to 8..10 and
        // gives 2 entries; a negative n gives none.
        val arr = JSONArray()
        val total = le.size / 4
        val from = startFloat.coerceIn(0, total)
        val to = (from + n.coerceAtLeast(0)).coerceAtMost(total)
        val bb = ByteBuffer.wrap(le).order(ByteOrder.LITTLE_ENDIAN)
        for (i in from until to) arr.put(f32Hex(bb.getFloat(i * 4)))
        return arr
    }

    /**
     * 32 digest bytes, each written as two lowercase hex digits, give a 64-character string.
     */
    private fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** f32 的原始位编成 8 位 hex。 **/
    private fun f32Hex(v: Float): String = "%08x".format(java.lang.Float.floatToRawIntBits(v))

    /**
     * Every error reply has ok false, a reason code and a message; callers may add handle and
     * totalMs.
     */
    private fun fail(reason: String, message: String): JSONObject =
        JSONObject().apply {
            put("ok", false)
            put("reason", reason)
            put("message", message)
        }

    /**
     * Milliseconds elapsed since a System.nanoTime start value, as a fraction.
     */
    private fun ms(startNs: Long): Double = (System.nanoTime() - startNs) / 1e6

    /** 保留一位小数。 **/
    private fun r1(d: Double): Double = Math.round(d * 10.0) / 10.0
}
