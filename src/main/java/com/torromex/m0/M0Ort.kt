/*
 * Gets ONNX Runtime sessions ready for models bundled under the app's assets and checks them with
 * a deterministic synthetic input, reporting every result as a JSONObject. A session is built by
 * copying the asset into cacheDir, creating the session with the chosen execution provider,
 * reading back its inputs, outputs and metadata, and optionally storing it in a process-wide map
 * keyed by name, ep and threads. runSynth first looks in that map and falls back to createSession.
 * It then fills a direct buffer with the synthetic formula, wraps it as a tensor, runs the session
 * twice and summarizes the second run's output. Session-build and run errors come back as ok=false
 * objects, while a bad model name or a failed extraction throws.
 */
package com.torromex.m0

import ai.onnxruntime.NodeInfo
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * M0 的 ONNX Runtime 持有者：模型解包、Session 创建与池化、合成张量前向。
 *
 * Session 构建与 Run 的失败收口成结构化结果（ok=false + 异常类名/消息）返回给调用方。
 *
 * 此对象不持有 Context 引用，只把 Context 当参数穿过去。
 */
object M0Ort {

    private const val TAG = "M0Ort"
    /**
     * Models are read from "lane/models/<name>" inside the APK assets.
     */
    private const val ASSET_MODEL_DIR = "lane/models"
    /**
     * Extracted copies live in cacheDir/lane-models and are reused by later calls until removed.
     */
    private const val EXTRACT_DIR = "lane-models"

    /** 只允许这种形状的模型名，拒绝路径穿越。 */
    private val MODEL_NAME = Regex("^[A-Za-z0-9][A-Za-z0-9_.\\-]*\\.onnx$")

    // ---- 合成张量参数（宿主侧可离线复算）----
    const val CELL_PX = 96

    /**
     * synthInput 公式：v[i] = ((i * 2654435761 % 1000000) / 500000.0) + (-1.0)
     * 值域 [-1, 1]。含义不同于真实图像张量，但保证两次运行逐位一致，
     * 用于排查"稳定性/延迟"而非"精度"。
     */
    const val SYNTH_MULT = 2654435761L
    /**
     * Worked values: synthValue(0) = 0/500000 - 1 = -1.0; synthValue(1) = 435761/500000 - 1 ≈
     * -0.128478; synthValue(2) = 871522/500000 - 1 ≈ 0.743044.
     */
    const val SYNTH_MOD = 1_000_000L

    /** `(mod / SYNTH_SCALE) + SYNTH_OFFSET`。 */
    const val SYNTH_SCALE = 500_000.0
    /**
     * The remainder is in [0, 999999], so dividing by 500000 gives [0, 2) and this offset shifts
     * it to [-1, 1).
     */
    const val SYNTH_OFFSET = -1.0

    /** ImageNet 归一化系数；本文件内不使用。 */
    val NORM_MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
    val NORM_STD = floatArrayOf(0.229f, 0.224f, 0.225f)

    /** 进程级单例；OrtEnvironment.getEnvironment() 本身也是单例，多次取等价。 */
    @Volatile
    private var envRef: OrtEnvironment? = null

    /**
     * The whole method holds the object lock, so concurrent first calls store a single reference.
     */
    @Synchronized
    fun env(): OrtEnvironment {
        envRef?.let { return it }
        val e = OrtEnvironment.getEnvironment()
        envRef = e
        return e
    }

    /**
     * Any Throwable from getting the environment becomes a readable string, so callers can report
     * the version without a try block.
     */
    fun envVersion(): String = try {
        env().version
    } catch (t: Throwable) {
        "unavailable: ${t.javaClass.simpleName}: ${t.message}"
    }

    /**
     * 把 assets 里的模型解包到 cacheDir/lane-models/。ORT 的 createSession(path, opts) 要文件系统路径。
     * 解包走"写 .tmp → rename"，半写的文件不会以正式名出现。
     *
     * 返回 Triple(本地模型路径, 本次解包耗时ms, 本次是否为真实解包<未命中缓存>)。
     * 第三项让调用方能区分"纯磁盘命中"和"首次解包"。
     */
    fun extractModel(context: Context, name: String): Triple<File, Double, Boolean> {
        // The pattern allows no slash and must start with a letter or digit, so "../x.onnx" is
        // rejected before any file IO.
        require(MODEL_NAME.matches(name)) { "非法模型名：$name" }
        val assetPath = "$ASSET_MODEL_DIR/$name"
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
        // throws.
        val dir = File(context.cacheDir, EXTRACT_DIR).apply { mkdirs() }
        val out = File(dir, name)
        // Existence alone counts as a hit; the asset is neither reopened nor compared.
        if (out.isFile) {
            // 已解包：直接命中缓存，不重复 IO。
            return Triple(out, 0.0, false)
        }
        val tmp = File(dir, "$name.tmp")
        val t0 = System.nanoTime()
        // 1 shl 18 is a 262144-byte copy buffer.
        context.assets.open(assetPath).use { input ->
            FileOutputStream(tmp).use { output -> input.copyTo(output, 1 shl 18) }
        }
        // renameTo signals failure by returning false rather than throwing, so the copy path runs
        // only in that case.
        if (!tmp.renameTo(out)) {
            // rename 失败时改为复制
            FileInputStream(tmp).use { input -> FileOutputStream(out).use { output -> input.copyTo(output, 1 shl 18) } }
            tmp.delete()
        }
        // The time covers the asset copy plus the rename or the fallback copy.
        val ms = (System.nanoTime() - t0) / 1e6
        // Throws IllegalStateException, which leaves createSession uncaught because extraction
        // runs before its try block.
        check(out.isFile && out.length() > 0L) { "解包后文件仍不可用：$out" }
        Log.e(TAG, "extract $name ${out.length()}B in ${"%.1f".format(ms)}ms")
        return Triple(out, ms, true)
    }

    // ---- Session 池 ----
    // key = "modelName|ep|threads"
    private val pool = ConcurrentHashMap<String, OrtSession>()

    /**
     * Example: poolKey("m.onnx", "cpu", 4) = "m.onnx|cpu|4", which is also the handle
     * pooledByHandle expects.
     */
    fun poolKey(name: String, ep: String, threads: Int): String = "$name|$ep|$threads"

    /**
     * The arguments are used unchanged, so they must match exactly what was passed to
     * createSession.
     */
    fun pooled(name: String, ep: String, threads: Int): OrtSession? = pool[poolKey(name, ep, threads)]

    /** 找任一命中该模型的 session（优先 ep），不知道 ep 时用。 */
    fun pooledAny(name: String, preferEp: String = "cpu"): OrtSession? {
        // The trailing "|" in the prefix keeps "a.onnx" from matching a key for "a.onnx.onnx". Map
        // iteration order is not fixed, so when several non-preferred sessions exist, which one
        // becomes the fallback is not fixed either.
        var fallback: OrtSession? = null
        for ((k, s) in pool) {
            if (k.startsWith("$name|")) {
                // preferEp is compared as is, so a session keyed with "CPU" is only a fallback
                // when "cpu" is asked for.
                if (k.startsWith("$name|$preferEp|")) return s
                if (fallback == null) fallback = s
            }
        }
        return fallback
    }

    /** 由 handle（= poolKey）精确取；空 handle 返回 null。 */
    fun pooledByHandle(handle: String): OrtSession? = if (handle.isEmpty()) null else pool[handle]

    fun poolSize(): Int = pool.size

    /**
     * A sorted copy gives callers a stable order.
     */
    fun poolKeys(): List<String> = pool.keys.sorted()

    /**
     * The entry is removed before close, so it leaves the pool even if close throws. false means
     * either no entry or a failed close.
     */
    fun closeOne(name: String, ep: String, threads: Int): Boolean =
        pool.remove(poolKey(name, ep, threads))?.let {
            try { it.close(); true } catch (t: Throwable) { Log.e(TAG, "close session failed: ${poolKey(name, ep, threads)} ${t.javaClass.simpleName}: ${t.message}"); false }
        } ?: false

    /**
     * Only sessions that close without error are counted, but clear() removes every entry
     * afterwards.
     */
    fun closeAll(): Int {
        var n = 0
        for (s in pool.values) { try { s.close(); n++ } catch (t: Throwable) { Log.e(TAG, "close session failed: ${t.message}") } }
        pool.clear()
        return n
    }

    /**
     * 把模型解包 → 按 ep 建 SessionOptions → 建 Session → 反查输入输出 → 按 cache 池化。
     * Session 阶段的失败收口进结构化结果（ok=false）；解包失败直接抛出。
     *
     * @param ep "cpu" | "xnnpack" | "nnapi"
     * @param threads intra-op 线程数（限制在 1..8），默认 4
     */
    fun createSession(
        context: Context,
        name: String,
        ep: String = "cpu",
        threads: Int = 4,
        cache: Boolean = true,
    ): JSONObject {
        // Taken before extraction, so totalMs includes the extraction time.
        val t0 = System.nanoTime()
        // Outside the try, so an extraction error propagates instead of becoming an ok=false
        // object.
        val (modelFile, extractMs, extracted) = extractModel(context, name)

        // SessionOptions 是原生资源，finally 确保 close，
        // 哪怕 createSession 抛异常也不泄漏。
        val opts = OrtSession.SessionOptions()
        try {
            // Example: threads 16 becomes 8, and threads 0 becomes 1.
            opts.setIntraOpNumThreads(threads.coerceIn(1, 8))
            opts.setInterOpNumThreads(1)
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // Matching ignores case, so "XNNPACK" selects XNNPACK. The unknown-EP exception is
            // caught below and returned with errorType IllegalArgumentException.
            val epNote = when (ep.lowercase()) {
                "cpu" -> ""
                "xnnpack" -> {
                    // XNNPACK gets its own thread option, set to the same clamped count.
                    opts.addXnnpack(mapOf("intra_op_num_threads" to threads.coerceIn(1, 8).toString()))
                    "XNNPACK EP"
                }
                "nnapi" -> { opts.addNnapi(); "NNAPI EP（Android 10 上驱动支持不确定）" }
                else -> throw IllegalArgumentException("未知 EP：$ep（只支持 cpu/xnnpack/nnapi）")
            }

            val tCreate = System.nanoTime()
            val session = env().createSession(modelFile.absolutePath, opts)
            val sessionMs = (System.nanoTime() - tCreate) / 1e6

            // Read before the session is pooled or closed, because a non-cached session is closed
            // right after.
            val info = describe(session)
            if (cache) {
                // The key uses the ep and threads as passed, not lowercased or clamped. So "CPU"
                // and "cpu", or threads 8 and 16, occupy separate pool slots even though they
                // build the same options. A session already pooled under the key is closed.
                pool.put(poolKey(name, ep, threads), session)?.let { old ->
                    try { old.close() } catch (t: Throwable) { Log.e(TAG, "close replaced session failed: ${t.message}") }
                }
            } else {
                // 临时建一次取反查信息就关：不进池。
                try { session.close() } catch (t: Throwable) { Log.e(TAG, "close transient session failed: ${t.message}") }
            }

            // Adds status fields onto describe's object; "threads" reports the argument as passed,
            // not the clamped value.
            return info.apply {
                put("ok", true)
                put("model", name)
                put("ep", ep)
                put("epNote", epNote)
                put("threads", threads)
                put("cached", cache)
                put("modelBytes", modelFile.length())
                put("extractMs", extractMs)
                put("extracted", extracted)
                put("sessionCreateMs", sessionMs)
                put("totalMs", (System.nanoTime() - t0) / 1e6)
            }
        } catch (t: Throwable) {
            // 把异常类名+消息原样回宿主。
            Log.e(TAG, "createSession $name ep=$ep failed: ${t.javaClass.simpleName}: ${t.message}")
            // This object has none of describe's fields, but extractMs is still valid because
            // extraction finished before the failure.
            return JSONObject().apply {
                put("ok", false)
                put("model", name)
                put("ep", ep)
                put("reason", "session_error")
                put("errorType", t.javaClass.simpleName)
                put("message", t.message ?: "")
                put("extractMs", extractMs)
                put("totalMs", (System.nanoTime() - t0) / 1e6)
            }
        } finally {
            // Runs on both the success and failure returns.
            try { opts.close() } catch (_: Throwable) {}
        }
    }

    /**
     * 把 Session 的输入/输出名/形状/dtype 与 metadata 反查出来。
     */
    private fun describe(session: OrtSession): JSONObject {
        val root = JSONObject()
        root.put("numInputs", session.numInputs)
        root.put("numOutputs", session.numOutputs)
        root.put("inputs", nodeArray(session.inputInfo))
        root.put("outputs", nodeArray(session.outputInfo))
        // metadata 取不到时记原因
        try {
            // A failure to read metadata is stored as a string, so the inputs and outputs are
            // still returned.
            val md = session.metadata
            root.put("metadata", JSONObject().apply {
                put("producerName", md.producerName)
                put("graphName", md.graphName)
                put("domain", md.domain)
                put("version", md.version)
                put("description", md.description)
            })
        } catch (t: Throwable) {
            root.put("metadata", "unavailable: ${t.message}")
        }
        return root
    }

    /**
     * Sorting the names gives the same array order for the same model.
     */
    private fun nodeArray(info: Map<String, NodeInfo>): JSONArray {
        val arr = JSONArray()
        info.keys.sorted().forEach { name ->
            val node = info[name] ?: return@forEach
            val nobj = JSONObject()
            nobj.put("name", node.name)
            val ti = node.info
            if (ti is TensorInfo) {
                nobj.put("shape", JSONArray(ti.shape.toList()))
                nobj.put("dtype", ti.type.name)
            } else {
                // 非 Tensor 类型原样记类名，不假定形状。
                nobj.put("shape", JSONArray())
                // Non-tensor nodes get an empty shape and the info's class name as dtype.
                nobj.put("dtype", ti.javaClass.simpleName)
            }
            arr.put(nobj)
        }
        return arr
    }

    /** 包装 direct FloatBuffer 为张量；容量必须与 shape 元素数一致。 */
    fun floatTensor(env: OrtEnvironment, buf: FloatBuffer, shape: LongArray): OnnxTensor {
        require(buf.isDirect) { "FloatBuffer 必须是 direct，否则 ORT 会多拷一份" }
        // Example: shape [2,3,96,96] gives n = 2*3*96*96 = 55296.
        var n = 1L
        for (d in shape) n *= d
        // Capacity is compared, not remaining(), so the whole buffer must be the tensor.
        require(buf.capacity().toLong() == n) { "张量容量不符：buffer ${buf.capacity()} != shape ${shape.toList()} = $n" }
        // Resets the position to 0, so a buffer left at its end by puts is still read from the
        // start.
        buf.rewind()
        return OnnxTensor.createTensor(env, buf, shape)
    }

    // =================================================================================
    // 合成张量前向：证明 session 吃得进张量、Run 不抛、看到输出形状与 logits 数值摘要。
    // 合成值域 [-1,1]，与真实 ImageNet 归一化张量分布不同——logits 没有语义。
    // =================================================================================

    /**
     * 确定性合成张量值（宿主可离线复算）：
     *   v[i] = ((i * 2654435761 % 1000000) / 500000.0) - 1.0
     * 2654435761 是黄金分割乘法散列常数；取模避免单调/对称。两次 run 因此逐位一致。
     */
    fun synthValue(i: Long): Float =
        (((i * SYNTH_MULT % SYNTH_MOD) / SYNTH_SCALE) + SYNTH_OFFSET).toFloat()

    /** 按公式填充 direct FloatBuffer（避免 ORT 为 heap buffer 多拷一份）。 */
    fun synthInput(batch: Int): FloatBuffer {
        // Example: batch 1 gives 27648 floats (110592 bytes). A negative batch gives a negative n,
        // which passes the check but makes allocateDirect throw.
        val n = batch.toLong() * 3L * CELL_PX.toLong() * CELL_PX.toLong() // [B,3,96,96]
        require(n <= Int.MAX_VALUE) { "张量太大：$n" }
        // Native byte order makes the float view use the platform layout.
        val bb = ByteBuffer.allocateDirect((4 * n).toInt()).order(ByteOrder.nativeOrder())
        val fb = bb.asFloatBuffer()
        val total = n.toInt()
        for (i in 0 until total) fb.put(synthValue(i.toLong()))
        // The puts left the position at the end, and reading starts from position 0.
        fb.rewind()
        return fb
    }

    /**
     * 跑合成前向，连跑两次：第一次含 warmup，第二次近似稳态；第二次的输出做 logits 摘要。
     * Run 阶段抛错收口成 ok=false（reason=run_error）。
     */
    fun runSynth(context: Context, model: String, ep: String, threads: Int, batch: Int, fullFor: Int): JSONObject {
        // 优先复用已池化的 session（同模型+ep+threads）；没有则先 createSession 并池化。
        val key = poolKey(model, ep, threads)
        // The lookup uses the raw ep and threads, matching the key createSession stores under.
        val session = pool[key] ?: run {
            val fallback = createSession(context, model, ep, threads, cache = true)
            if (!fallback.optBoolean("ok")) return fallback
            // createSession(cache = true) stores under this key, so normally this hits. Otherwise
            // the success object is returned without any run fields.
            pool[key] ?: return fallback
        }

        val env = env()
        val inputNames = session.inputNames
        // Models with zero or several inputs get reason=unexpected_inputs instead of a thrown
        // error.
        if (inputNames.size != 1) {
            return JSONObject().apply { put("ok", false); put("reason", "unexpected_inputs"); put("message", "合成对账只支持单输入模型，实际 ${inputNames.size} 个：$inputNames") }
        }
        val inputName = inputNames.first()
        // The shape is fixed NCHW whatever the model declares; a mismatch surfaces as a run_error
        // from session.run.
        val shape = longArrayOf(batch.toLong(), 3L, CELL_PX.toLong(), CELL_PX.toLong())

        val tBuf = System.nanoTime()
        // Buffer and tensor creation sit outside the try, so their require failures throw out of
        // runSynth.
        val fb = synthInput(batch)
        val bufMs = (System.nanoTime() - tBuf) / 1e6
        val tensor = floatTensor(env, fb, shape)

        val out = JSONObject()
        out.put("ok", true); out.put("model", model); out.put("ep", ep); out.put("threads", threads)
        out.put("batch", batch); out.put("inputName", inputName); out.put("inputShape", JSONArray(shape.toList()))
        out.put("inputBufMs", bufMs)
        out.put("synthFormula", "((i*$SYNTH_MULT)%$SYNTH_MOD)/$SYNTH_SCALE+$SYNTH_OFFSET")
        // 客户端复算锚点：[B,3,W,W] 里 flat 索引 i 的合成值。
        out.put("inputFirst4", JSONArray((0..3).map { synthValue(it.toLong()) }.map { it.toDouble() }))
        // This is the last flat index; for batch 1 it is synthValue(27647).
        out.put("inputLast", synthValue(batch.toLong() * 3L * CELL_PX.toLong() * CELL_PX.toLong() - 1L).toDouble())

        try {
            // use closes the tensor after both runs, including when a run throws.
            tensor.use { tensor ->
                // 两次 run：第一次热身，第二次才是稳态。
                var firstRunMs = 0.0
                var secondRunMs = 0.0
                var digest: JSONObject? = null
                repeat(2) { idx ->
                    val t0 = System.nanoTime()
                    // Closing the Result frees its outputs, so the shape and digest must be read
                    // inside this block.
                    session.run(mapOf(inputName to tensor)).use { res ->
                        val ms = (System.nanoTime() - t0) / 1e6
                        // 只取第一个输出（logits [B,classes]）。
                        val outTensor = res.get(0) as OnnxTensor
                        val oinfo = outTensor.info
                        val outShape = oinfo.shape
                        if (idx == 0) firstRunMs = ms else secondRunMs = ms
                        // 摘要只算第二次；须在 Result 关闭前读取输出。
                        digest = if (idx == 1) logitsDigest(outTensor, oinfo, fullFor) else null
                        out.put(if (idx == 0) "outShapePass1" else "outShape", JSONArray(outShape.toList()))
                    }
                }
                out.put("runMsFirst", firstRunMs); out.put("runMsSecond", secondRunMs)
                digest?.let { out.put("logits", it) }
            }
        } catch (t: Throwable) {
            // The error object drops timings and shapes already collected in out.
            Log.e(TAG, "runSynth $model ep=$ep failed: ${t.javaClass.simpleName}: ${t.message}")
            return JSONObject().apply {
                put("ok", false); put("reason", "run_error"); put("errorType", t.javaClass.simpleName)
                put("message", t.message ?: ""); put("model", model); put("ep", ep); put("batch", batch)
            }
        }
        return out
    }

    /**
     * 输出 [B,classes] 的数值摘要。回传：
     * - 每样本 argmax/maxLogit/conf（softmax 后最大概率）；
     * - 全局 sum/absSum/max/min；
     * - 前 fullFor 个样本的完整 logits。
     * 合成输入无真实语义，argmax 是数值指纹不是"识别类别"。
     */
    private fun logitsDigest(v: OnnxTensor, info: TensorInfo, fullFor: Int): JSONObject {
        val shape = info.shape
        // Throws inside runSynth's try, so a non-2D output becomes run_error.
        require(shape.size == 2) { "预期输出为 [B,classes]，实际 ${shape.toList()}" }
        val b = shape[0].toInt(); val cls = shape[1].toInt()
        // Values are read by absolute index s*cls+k, i.e. row-major [B, classes].
        val fb = v.floatBuffer
        val perSample = JSONArray()
        val fullLogits = JSONArray()
        var sum = 0.0; var absSum = 0.0; var mx = Double.NEGATIVE_INFINITY; var mn = Double.POSITIVE_INFINITY
        for (s in 0 until b) {
            // fullFor of 0 or less gives no full rows; a value above b gives all rows.
            val full = if (s < fullFor) JSONArray() else null
            // 先求最大 logit，softmax 时减去它以保持数值稳定。
            var maxLogit = Float.NEGATIVE_INFINITY
            for (k in 0 until cls) {
                val logit = fb.get(s * cls + k)
                if (logit > maxLogit) maxLogit = logit
            }
            var argmax = 0
            var best = Double.NEGATIVE_INFINITY
            var expSum = 0.0
            for (k in 0 until cls) {
                val x = fb.get(s * cls + k).toDouble()
                sum += x; absSum += if (x < 0) -x else x
                if (x > mx) mx = x; if (x < mn) mn = x
                // A strict > keeps the first index when logits tie.
                if (x > best) { best = x; argmax = k }
                // x - maxLogit is never positive, so each term is at most 1 and cannot overflow.
                expSum += kotlin.math.exp(x - maxLogit)
                full?.put(x)
            }
            // best equals maxLogit, so this is 1/expSum. Example: logits [2,1,0] give expSum ≈ 1 +
            // 0.3679 + 0.1353 = 1.5032, so conf ≈ 0.665.
            val conf = kotlin.math.exp(best - maxLogit) / expSum
            perSample.put(JSONObject().apply { put("sample", s); put("argmax", argmax); put("maxLogit", best); put("conf", conf) })
            if (full != null) fullLogits.put(full)
        }
        return JSONObject().apply {
            // With b = 0, max stays -infinity; org.json rejects non-finite doubles, and the
            // runSynth catch turns that into run_error.
            put("b", b); put("classes", cls); put("sum", sum); put("absSum", absSum); put("max", mx); put("min", mn)
            // fullLogitsFor equals min(b, fullFor) when fullFor is positive, and 0 otherwise.
            put("perSample", perSample); put("fullLogitsFor", fullLogits.length()); put("fullLogits", fullLogits)
        }
    }
}
