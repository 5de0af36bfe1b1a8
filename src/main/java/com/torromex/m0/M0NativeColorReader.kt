/*
 * Classifies each cell of a grid laid over an RGBA image into one of the model's color codes. read
 * walks the cells in batches: it takes each cell's pixel box from M0CellScaler.Geometry and
 * resamples it to a 48x48 crop, through M0DedicatedSampler when available and through fillKotlin
 * otherwise. The normalized planar floats go into one shared batch buffer. scoreBatch scores each
 * batch, on an XNNPACK session for full batches of 256 and on a pooled CPU session otherwise, and
 * borderline accelerated scores are rescored on the CPU. The scores become Verdicts in cell order,
 * returned with timings and counters.
 */
package com.torromex.m0

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import org.json.JSONArray

internal class M0NativeColorReader(private val context: Context) {
    /**
     * Per-cell outcome. At most one of code, isBlank and isUnread holds: code is set for a
     * non-blank winner at confidence 0.5 or more, isBlank for an accepted blank, and isUnread
     * otherwise; raw is always the winning code's string.
     */
    data class Verdict(
        val code: String?,
        val raw: String,
        val conf: Double,
        val isBlank: Boolean,
        val isUnread: Boolean,
    )

    /**
     * acceleratedBatches counts batches whose scores came from the XNNPACK session;
     * cpuCheckedCells counts cells from those batches that were rescored on the CPU.
     */
    data class Result(
        val verdicts: List<Verdict>,
        val samplingMs: Double,
        val inferenceMs: Double,
        val acceleratedBatches: Int,
        val cpuCheckedCells: Int,
    )

    companion object {
        private const val TAG = "M0NativeGridReader"
        private const val MODEL = "color_cnn5.onnx"
        private const val SIZE = 48
        private const val PLANE = SIZE * SIZE
        private const val CROP_FLOATS = PLANE * 3
        private const val BATCH = 256
        private const val THREADS = 8
        private const val SCORE_GUARD = 1e-3
    }
    /**
     * Loaded once per instance on first use; an index in this list is also the logit column for
     * that code, so the file must match the model's output order.
     */
    private val codes: List<String> by lazy {
        val arr = JSONArray(context.assets.open("lane/models/cellcnn_codes.json").bufferedReader().use { it.readText() })
        (0 until arr.length()).map(arr::getString).also {
            // Any asset that breaks these checks makes the first read throw before any sampling
            // starts.
            require(it.size == 229 && it.toSet().size == it.size && "BLANK" in it) { "颜色模型字典不符" }
        }
    }

    @Throws(OrtException::class)
    fun read(
        rgba: ByteArray,
        width: Int,
        height: Int,
        cols: Int,
        rows: Int,
        originX: Double,
        originY: Double,
        pitchX: Double,
        pitchY: Double,
        legendKeys: Set<String>,
        hasInk: (Int) -> Boolean,
    ): Result {
        // Four bytes per pixel, so a 100x50 image needs exactly 20000 bytes.
        require(width > 0 && height > 0 && width.toLong() * height * 4 == rgba.size.toLong()) { "颜色读格工作图无效" }
        require(cols > 0 && rows > 0 && cols.toLong() * rows <= rgba.size / 4) { "颜色读格网格无效" }
        require(!originX.isInfinite() && !originX.isNaN() && !originY.isInfinite() && !originY.isNaN() &&
            !pitchX.isInfinite() && !pitchX.isNaN() && !pitchY.isInfinite() && !pitchY.isNaN() &&
            pitchX > 0 && pitchY > 0) { "颜色读格原点或节距无效" }
        val geometry = M0CellScaler.Geometry(cols, rows, originX, originY, pitchX, pitchY, width, height)
        val blank = codes.indexOf("BLANK")
        // With an empty legend all codes compete; otherwise only BLANK and legend codes do. BLANK
        // is always kept, so allowed is never empty and allowed.first() in scoreBatch is safe.
        val allowed = codes.indices.filter { legendKeys.isEmpty() || it == blank || codes[it] in legendKeys }.toIntArray()
        var inferenceNs = 0L
        // Created only if some batch needs the CPU, and not closed here, since it comes from
        // M0Ort's pool.
        val cpu by lazy { cpuSession() }
        fun infer(session: OrtSession, input: FloatBuffer, n: Int): List<Score> =
            scoreBatch(session, input, n, allowed) { inferenceNs += it }
        // Fewer cells than BATCH shrink the buffer, e.g. 100 cells give one batch of 100.
        val batch = minOf(BATCH, geometry.total)
        val nativeBytes = M0Rec.directLe(batch * CROP_FLOATS * 4)
        val nativeBatch = nativeBytes.asFloatBuffer()
        val nativeImage = if (M0DedicatedSampler.available) {
            M0Rec.directLe(rgba.size).put(rgba)
        } else null
        val crop = FloatBuffer.allocate(CROP_FLOATS)
        val checkedShapes = HashSet<Pair<Int, Int>>()
        var nativeEnabled = nativeImage != null
        // Sized for at most min(ceil(pitchY) + 1, height) rows of 3*SIZE values: pitchY 20.3 on a
        // 1000-pixel-high image gives 22 * 144 = 3168 doubles.
        val rowScratch = DoubleArray(minOf(ceil(pitchY) + 1, height.toDouble()).toInt() * 3 * SIZE)
        val cropScratch = DoubleArray(CROP_FLOATS)
        val rgb = ByteArray(CROP_FLOATS)
        val box = IntArray(4)
        val verdicts = ArrayList<Verdict>(geometry.total)
        // Opened per call and closed in finally; grids under 256 cells never try it.
        val session = if (geometry.total >= BATCH) acceleratedSession() else null
        var sessionUsable = session != null
        var samplingNs = 0L
        var nativeCells = 0
        var xnnpackBatches = 0
        var cpuCheckedCells = 0
        try {
            // With 600 cells the batches hold 256, 256 and 88 cells; only the two full ones can
            // use the accelerated session.
            for (start in 0 until geometry.total step batch) {
                val n = minOf(batch, geometry.total - start)
                val sampleStart = System.nanoTime()
                nativeBatch.clear()
                nativeBatch.limit(n * CROP_FLOATS)
                for (i in 0 until n) {
                    geometry.boxOf(start + i, box)
                    val bw = box[2] - box[0]
                    val bh = box[3] - box[1]
                    // A cell box with no area still takes a slot, filled with zeros, so that slot
                    // indexes keep matching cell indexes.
                    if (bw <= 0 || bh <= 0) {
                        repeat(CROP_FLOATS) { nativeBatch.put(0f) }
                        continue
                    }
                    val x = M0CellScaler.axis(bw, SIZE)
                    val y = M0CellScaler.axis(bh, SIZE)
                    // The native sampler writes slot i through the byte view, so the float view's
                    // position does not move and is advanced by hand after a native fill.
                    val ok = nativeEnabled && M0DedicatedSampler.fillColor48(
                        checkNotNull(nativeImage), width, height, box[0], box[1], box[2], box[3],
                        x.idx, x.w, y.idx, y.w, i, nativeBytes
                    )
                    // The first cell of each new shape is cross-checked bit for bit against the Kotlin sampler.
                    if (ok && checkedShapes.add(bw to bh)) {
                        crop.clear()
                        fillKotlin(rgba, width, box, x, y, rowScratch, cropScratch, rgb, crop)
                        val p = i * CROP_FLOATS
                        if ((0 until CROP_FLOATS).any {
                            crop[it].toRawBits() != nativeBatch[it + p].toRawBits()
                        }) {
                            Log.e(TAG, "RGB48 sampler differs for ${bw}x${bh}, using Kotlin")
                            nativeEnabled = false
                            // The position is still at slot i, so this overwrites the mismatched
                            // native crop; nativeEnabled stays false for the rest of the call.
                            fillKotlin(rgba, width, box, x, y, rowScratch, cropScratch, rgb, nativeBatch)
                            continue
                        }
                    }
                    if (!ok) fillKotlin(rgba, width, box, x, y, rowScratch, cropScratch, rgb, nativeBatch)
                    else {
                        nativeBatch.position((i + 1) * CROP_FLOATS)
                        nativeCells++
                    }
                }
                // Sets the limit to n crops and the position to 0, so scoreBatch's slice covers
                // exactly this batch.
                nativeBatch.flip()
                samplingNs += System.nanoTime() - sampleStart
                // The accelerated session fixes the batch dimension at BATCH, so a short last
                // batch always goes to the CPU.
                val scores = if (sessionUsable && session != null && n == BATCH) {
                    try {
                        val out = infer(session, nativeBatch, n).toMutableList()
                        // Scores with a tiny margin or close to a decision threshold are recomputed on the CPU session.
                        val unstable = out.indices.filter {
                            // A tie for the top logit gives margin 0 and is always rechecked; with
                            // a single allowed code the margin is infinite and only the confidence
                            // tests apply.
                            out[it].margin <= SCORE_GUARD ||
                                abs(out[it].confidence - 0.5) <= SCORE_GUARD ||
                                abs(out[it].confidence - 0.8) <= SCORE_GUARD
                        }
                        if (unstable.isNotEmpty()) {
                            val cpuInput = M0Rec.directLe(unstable.size * CROP_FLOATS * 4).asFloatBuffer()
                            unstable.forEach {
                                // A duplicate has its own position and limit, so copying crops out
                                // leaves nativeBatch ready for any later CPU fallback.
                                val source = nativeBatch.duplicate()
                                source.position(it * CROP_FLOATS)
                                source.limit((it + 1) * CROP_FLOATS)
                                cpuInput.put(source)
                            }
                            cpuInput.flip()
                            infer(cpu, cpuInput, unstable.size).forEachIndexed { k, score ->
                                out[unstable[k]] = score
                            }
                            cpuCheckedCells += unstable.size
                        }
                        xnnpackBatches++
                        out
                    } catch (error: Exception) {
                        // The whole batch is rescored on the CPU, and every later batch skips the
                        // accelerated session.
                        Log.e(TAG, "Color XNNPACK failed; resuming with CPU", error)
                        sessionUsable = false
                        infer(cpu, nativeBatch, n)
                    }
                } else infer(cpu, nativeBatch, n)
                scores.forEachIndexed { i, r ->
                    val raw = codes[r.code]
                    // A blank wins only when hasInk reports no ink for that cell index; a
                    // confident blank on an inked cell ends up as isUnread.
                    val blankAccepted = r.code == blank && r.confidence >= .5 && !hasInk(start + i)
                    verdicts += Verdict(
                        code = raw.takeIf { r.code != blank && r.confidence >= .5 },
                        raw = raw,
                        conf = r.confidence,
                        isBlank = blankAccepted,
                        isUnread = raw.takeIf { r.code != blank && r.confidence >= .5 } == null && !blankAccepted,
                    )
                }
            }
        } finally {
            session?.close()
        }
        val samplingMs = samplingNs / 1e6
        Log.e(TAG, "[Fast color phases] cells=${geometry.total} native=$nativeCells checkedShapes=${checkedShapes.size} " +
            "sampling=$samplingMs infer=${inferenceNs / 1e6} xnnpackBatches=$xnnpackBatches cpuCheckedCells=$cpuCheckedCells")
        return Result(verdicts, samplingMs, inferenceNs / 1e6, xnnpackBatches, cpuCheckedCells)
    }

    private fun fillKotlin(
        rgba: ByteArray,
        width: Int,
        box: IntArray,
        x: M0CellScaler.Axis,
        y: M0CellScaler.Axis,
        rowScratch: DoubleArray,
        cropScratch: DoubleArray,
        rgb: ByteArray,
        output: FloatBuffer,
    ) {
        M0CellScaler.scaleCell(rgba, width, box[0], box[1], box[2], box[3], x, y, rowScratch, cropScratch, rgb, SIZE)
        normalize(rgb, output)
    }

    private data class Score(val code: Int, val confidence: Double, val margin: Double)

    /**
     * Builds an [n, 3, 48, 48] tensor from the input's position to its limit. elapsed receives
     * only the time of session.run, not tensor creation or post-processing.
     */
    private fun scoreBatch(session: OrtSession, input: FloatBuffer, n: Int, allowed: IntArray, elapsed: (Long) -> Unit): List<Score> =
        M0Ort.floatTensor(M0Ort.env(), input.slice(), longArrayOf(n.toLong(), 3, SIZE.toLong(), SIZE.toLong()))
            .use { tensor ->
                val started = System.nanoTime()
                session.run(mapOf("input" to tensor)).use { output ->
                    elapsed(System.nanoTime() - started)
                    val logits = output[0] as? OnnxTensor ?: error("颜色模型返回值不是张量")
                    // The output must be float with exactly one row per crop and one column per
                    // code.
                    require(logits.info.type == OnnxJavaType.FLOAT &&
                        logits.info.shape.contentEquals(longArrayOf(n.toLong(), codes.size.toLong()))) {
                        "颜色模型输出维度不符：${logits.info.shape.contentToString()}"
                    }
                    val b = logits.floatBuffer
                    (0 until n).map { row ->
                        val offset = row * codes.size
                        // Only allowed columns are compared, and strict > means the earliest of
                        // equal logits wins while the later one becomes second.
                        var bestCode = allowed.first()
                        var best = Float.NEGATIVE_INFINITY
                        var second = Float.NEGATIVE_INFINITY
                        for (j in allowed) {
                            val v = b[offset + j]
                            when {
                                v > best -> {
                                    second = best
                                    bestCode = j
                                    best = v
                                }
                                v > second -> second = v
                            }
                        }
                        // Softmax probability of the best allowed code.
                        var sum = 0.0
                        for (j in allowed) sum += exp((b[offset + j] - best).toDouble())
                        // Logits are shifted by best before exp, so the winner contributes 1 and
                        // nothing overflows. For allowed logits 2, 0, 0 the sum is 1 + 2e^-2 ≈
                        // 1.271, so conf ≈ 0.787 and margin is 2.
                        val conf = 1.0 / sum
                        require(!conf.isInfinite() && !conf.isNaN()) { "颜色模型置信度无效" }
                        Score(bestCode, conf, (best - second).toDouble())
                    }
                }
            }

    private fun cpuSession(): OrtSession {
        // Reuses a pooled session first; createSession reports failure through its returned object
        // instead of throwing, so its ok flag is checked before the second pool lookup.
        var session = M0Ort.pooled(MODEL, "cpu", THREADS)
        if (session == null) {
            val opened = M0Ort.createSession(context, MODEL, "cpu", THREADS, true)
            if (opened.optBoolean("ok").not()) error("颜色模型初始化失败：${opened.optString("message")}")
            session = M0Ort.pooled(MODEL, "cpu", THREADS) ?: error("颜色模型 session 未入池")
        }
        // Only this CPU path checks the model's input and output names.
        if (session.inputNames != setOf("input") || session.outputNames != setOf("logits")) {
            error("颜色模型接口不符")
        }
        return session
    }

    /**
     * Any failure here, from model extraction to session creation, is logged and yields null, so
     * read falls back to the CPU for every batch.
     */
    private fun acceleratedSession(): OrtSession? = try {
        val (path) = M0Ort.extractModel(context, MODEL)
        OrtSession.SessionOptions().use {
            // ONNX Runtime's own thread pools stay at one thread, while XNNPACK gets THREADS
            // threads with spinning disabled.
            it.setIntraOpNumThreads(1)
            it.setInterOpNumThreads(1)
            it.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            it.setSymbolicDimensionValue("batch", BATCH.toLong())
            it.addConfigEntry("session.intra_op.allow_spinning", "0")
            it.addXnnpack(mapOf("intra_op_num_threads" to THREADS.toString()))
            M0Ort.env().createSession(path.absolutePath, it)
        }
    } catch (error: Exception) {
        Log.e(TAG, "Color XNNPACK session unavailable", error)
        null
    }

    /**
     * Turns interleaved RGB bytes into planar channels: all red values, then green, then blue.
     * Each byte is scaled to 0..1 and then shifted and divided by M0Ort's per-channel mean and
     * std; a 255 byte becomes (1 - mean) / std.
     */
    private fun normalize(rgb: ByteArray, output: FloatBuffer) {
        for (channel in 0..2) {
            for (i in 0 until PLANE) {
                val v = (rgb[i * 3 + channel].toInt() and 0xFF) / 255f
                output.put((v - M0Ort.NORM_MEAN[channel]) / M0Ort.NORM_STD[channel])
            }
        }
    }
}
