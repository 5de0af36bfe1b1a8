/*
 * Reads a grid of cells from an RGBA image with an ONNX classifier. Each cell's pixel box from the
 * geometry is scaled to 96×96 RGB, normalized into a shared direct float buffer, and run through a
 * pooled CPU session in batches of up to 256. The top-1 code, softmax confidence, runner-up and
 * logit margin of each cell then feed a second pass. That pass sorts cells into filled, blank
 * (which also needs an ink check at the cell centre) or unread. geometryScorer reuses the same
 * scaling and batching but returns only the top-1 probability for each candidate crop.
 */
package com.torromex.m0

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.exp
import org.json.JSONArray

/**
 * M0 逐格读码器（CellCNN）。
 *
 * 几何层给出每格的图纸像素框（M0CellScaler.Geometry），本器把 RGBA 工作图逐格缩放到 96² RGB，
 * 分批送 cellcnn_v10c.onnx（229 类 = 228 码 + BLANK）判码。会话经 M0Ort 池化，固定走 cpu。
 */
class M0CellCNNReader(private val context: Context) {

    companion object {
        private const val TAG = "M0CellCNNReader"
        const val MODEL = "cellcnn_v10c.onnx"
        /**
         * Passed unchanged to both pooled() lookups and to createSession() in session(), so all
         * three calls use the same settings.
         */
        private const val THREADS = 8
        private const val IN_NAME = "cells"
        private const val OUT_NAME = "logits"
        /**
         * Each cell occupies SIZE*SIZE*3 consecutive floats in the batch buffer, which is 27,648
         * for 96.
         */
        private const val SIZE = 96
        // 每批最多格数
        private const val BATCH = 256
    }

    /** 228 码 + BLANK（cellcnn_codes.json）。 */
    private val codes: List<String> by lazy {
        // Read on first use, so a missing or malformed asset throws from the first read() or
        // scoreCells() call. Logit column c is mapped to codes[c], so the JSON order must match
        // the model's output order.
        val arr = JSONArray(context.assets.open("lane/models/cellcnn_codes.json").bufferedReader().use { it.readText() })
        val list = (0 until arr.length()).map { arr.getString(it) }
        // 自检：共 229 类，无重复，BLANK 必在
        require(list.size == 229 && list.toSet().size == list.size && list.contains("BLANK")) { "CellCNN 字典不符（应 229 类含 BLANK）" }
        list
    }

    /**
     * Looks the session up in the pool and, if it is absent, creates it and looks it up again. A
     * failed creation or a mismatched interface throws IllegalStateException.
     */
    private fun session(): OrtSession {
        val sess = M0Ort.pooled(MODEL, "cpu", THREADS) ?: run {
            val r = M0Ort.createSession(context, MODEL, "cpu", THREADS, true)
            check(r.optBoolean("ok")) { "CellCNN 模型初始化失败：${r.optString("message")}" }
            M0Ort.pooled(MODEL, "cpu", THREADS) ?: error("CellCNN 模型 session 未入池")
        }
        // The inputs are passed by IN_NAME and the output is taken as res[0], so the model must
        // expose exactly these two names.
        check(sess.inputNames == setOf(IN_NAME) && sess.outputNames == setOf(OUT_NAME)) {
            "CellCNN 模型接口不符：in=${sess.inputNames} out=${sess.outputNames}"
        }
        return sess
    }

    /** 一格识读结果。 */
    data class Record(
        val index: Int, val text: String, val conf: Double,
        /** 采纳的图例码；空白或未识别为 null */
        val code: String?, val second: String?, val margin: Double,
    )

    /**
     * grid holds null for both blank and unread cells; unread tells them apart. filled + blankN +
     * unreadN always equals the number of cells.
     */
    data class Result(
        val grid: Array<String?>,        // index→码 or null（空/未识别）
        val records: List<Record>,       // 逐格识读明细
        val counts: Map<String, Int>,    // 码→格数
        val filled: Int, val blankN: Int, val unread: List<Int>, val unreadN: Int,  // unread = 未识别格 index
        val readMs: Double,              // 读格总耗时（毫秒）
        val meanConf: Double,            // 平均置信
    )

    /**
     * 对 RGBA 工作图按 [geometry] 逐格读码。
     *
     * @param legendKeys 有效图例码集合；只有在其中且置信 ≥0.5 的码才计入填充。
     * @param progress 每批读完后回调（已读格数, 总格数）。
     */
    fun read(
        rgba: ByteArray, width: Int, height: Int, geometry: M0CellScaler.Geometry,
        legendKeys: Set<String>,
        progress: ((done: Int, total: Int) -> Unit)? = null,
    ): Result {
        val t0 = System.nanoTime()
        val total = geometry.total
        require(total > 0) { "CellCNN 读格：网格为空" }
        /**
         * The product is computed in Long so large images cannot overflow Int; 20000×30000×4 =
         * 2.4e9 would.
         */
        require(width.toLong() * height * 4 == rgba.size.toLong()) { "CellCNN 读格：工作图字节数不符" }
        val nCls = codes.size

        val cls = arrayOfNulls<String>(total)
        val conf = DoubleArray(total)
        val second = arrayOfNulls<String?>(total)
        val margin = DoubleArray(total)

        val sess = session()
        val env = M0Ort.env()
        /**
         * The buffer is sized once for the largest batch. For 1000 cells the batches are 256, 256,
         * 256 and 232; for 100 cells the buffer holds only 100.
         */
        val bufCap = Math.min(BATCH, total)
        // 每格高度上限（更高的框按零切片处理），同时决定缩放暂存大小
        val maxCellHeight = (Math.ceil(geometry.pitchY).toInt() + 4).coerceIn(1, height)
        val tmpRows = DoubleArray(maxCellHeight * SIZE * 3)
        val tmpCols = DoubleArray(SIZE * SIZE * 3)
        val cellRgb = ByteArray(SIZE * SIZE * 3)
        val boxBuf = IntArray(4)
        // 批输入缓冲（direct，本机字节序）
        val batchBuf = ByteBuffer.allocateDirect(bufCap * SIZE * SIZE * 3 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        var inferNs = 0L
        var done = 0
        while (done < total) {
            val n = Math.min(bufCap, total - done)
            // This restores the limit that the previous batch set, so every slice index is
            // writable again.
            batchBuf.clear()
            for (b in 0 until n) {
                geometry.boxOf(done + b, boxBuf)
                // The box is read as [x0, y0, x1, y1], so width and height are end minus start.
                val bw = boxBuf[2] - boxBuf[0]; val bh = boxBuf[3] - boxBuf[1]
                val tSlice = b * SIZE * SIZE * 3
                // A box taller than maxCellHeight would overrun tmpRows, which holds only
                // maxCellHeight scaled rows, so it is sent as an all-zero slice rather than scaled.
                if (bw <= 0 || bh <= 0 || bh > maxCellHeight) {
                    // 空框或过高框 → 零切片
                    for (z in 0 until SIZE * SIZE * 3) batchBuf.put(tSlice + z, 0f)
                } else {
                    // The axes are recomputed for each box because box sizes vary from cell to
                    // cell.
                    val axisX = M0CellScaler.axis(bw, SIZE)
                    val axisY = M0CellScaler.axis(bh, SIZE)
                    M0CellScaler.scaleCell(rgba, width, boxBuf[0], boxBuf[1], boxBuf[2], boxBuf[3], axisX, axisY, tmpRows, tmpCols, cellRgb, SIZE)
                    M0CellScaler.normalizeInto(cellRgb, batchBuf, tSlice)
                }
            }
            // Without this limit, slice() would expose the whole buffer, and a short final batch
            // would carry stale cells from the previous batch. The tensor is declared as [n, 3,
            // SIZE, SIZE].
            batchBuf.limit(n * SIZE * SIZE * 3)
            val tInfer = System.nanoTime()
            M0Ort.floatTensor(env, batchBuf.slice(), longArrayOf(n.toLong(), 3, SIZE.toLong(), SIZE.toLong())).use { input ->
                sess.run(mapOf(IN_NAME to input)).use { res ->
                    val out = res[0] as? OnnxTensor ?: error("CellCNN 输出不是张量")
                    val info = out.info
                    // The output must be exactly [n, 229] floats, one logit row per cell.
                    require(info.type == OnnxJavaType.FLOAT && info.shape.contentEquals(longArrayOf(n.toLong(), nCls.toLong()))) {
                        "CellCNN 输出维度不符：${info.shape.contentToString()}（期望 [$n,$nCls]）"
                    }
                    val fb = out.floatBuffer
                    for (b in 0 until n) {
                        val base = b * nCls
                        // 单趟求 top2，再算 softmax 分母
                        var m1 = Float.NEGATIVE_INFINITY; var i1 = 0
                        var m2 = Float.NEGATIVE_INFINITY; var i2 = -1
                        for (c in 0 until nCls) {
                            val v = fb.get(base + c)
                            if (v > m1) { m2 = m1; i2 = i1; m1 = v; i1 = c } else if (v > m2) { m2 = v; i2 = c }
                        }
                        var sum = 0.0
                        // Subtracting the maximum keeps every exp at or below 1. The top-1 term is
                        // exactly 1, so 1/sum is its softmax probability. For a top logit of 3 and
                        // two others at 1, sum ≈ 1.271 and conf ≈ 0.787.
                        for (c in 0 until nCls) sum += exp((fb.get(base + c) - m1).toDouble())
                        cls[done + b] = codes[i1]
                        conf[done + b] = 1.0 / sum                  // = exp(top1 - LSE)
                        second[done + b] = if (i2 >= 0) codes[i2] else null
                        // The margin is measured in logit units, not probability.
                        margin[done + b] = (m1 - m2).toDouble()
                    }
                }
            }
            // Only tensor creation, inference and decoding are timed here; cell scaling is
            // excluded.
            inferNs += System.nanoTime() - tInfer
            done += n
            // The callback runs on the calling thread after each batch, with a cumulative count.
            progress?.invoke(done, total)
        }

        // BLANK 需置信 ≥0.5 且格心无墨才判空；图例内高置信码计入填充；其余留作未识别
        val grid = arrayOfNulls<String>(total)
        val records = ArrayList<Record>(total)
        val counts = LinkedHashMap<String, Int>()
        val unreadList = ArrayList<Int>()
        var blankN = 0; var fillN = 0; var confSum = 0.0
        for (i in 0 until total) {
            val c = cls[i]
            confSum += conf[i]
            val code: String? = if (c == "BLANK") {
                // A BLANK verdict is accepted only when the centre pixels also show no ink.
                // Otherwise the cell is counted as unread, not blank.
                if (conf[i] >= 0.5 && !hasInk(i, rgba, width, height, geometry)) { blankN += 1; null }
                else { unreadList.add(i); null }   // 低置信或有墨：留作未识别
            } else if (c != null && legendKeys.contains(c) && conf[i] >= 0.5) {
                grid[i] = c
                counts[c] = (counts[c] ?: 0) + 1
                fillN += 1
                c
            } else { unreadList.add(i); null }   // 图例外/低置信：未识别
            // text keeps the raw top-1 class even when code is null, so records explain why a cell
            // went unread.
            records.add(Record(i, c ?: "", conf[i], code, second[i], margin[i]))
        }
        val readMs = (System.nanoTime() - t0) / 1e6
        Log.e(TAG, "[CellCNN] 初读 $total 格：填充 $fillN、空白 $blankN、未识别 ${unreadList.size}、平均置信 ${"%.4f".format(confSum / total)}、推理 ${"%.1f".format(inferNs / 1e6)}ms")
        /**
         * meanConf averages over every cell, blank and unread ones included; total > 0 is
         * guaranteed by the require above.
         */
        return Result(grid, records, counts, fillN, blankN, unreadList, unreadList.size, readMs, confSum / total)
    }

    /**
     * 几何精化评分器：按候选框逐格读图，每格分数为 top1 的 softmax 概率。
     * 批大小取 min(256, sampleSize)，至少 1；输入缓冲首次评分时才分配。
     */
    fun geometryScorer(rgba: ByteArray, width: Int, sampleSize: Int): (M0CellScaler.Geometry, IntArray, Double?) -> Double? {
        // A sampleSize of 0 or below yields 1; 1000 yields 256.
        val batchSize = Math.min(BATCH, sampleSize).coerceAtLeast(1)
        // The buffer is allocated on the first scoring call and shared by every call of the
        // returned scorer, so those calls must not overlap.
        val input = lazy(LazyThreadSafetyMode.NONE) {
            ByteBuffer.allocateDirect(batchSize * SIZE * SIZE * 3 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
        }
        return M0GeometryRefiner.reuseIndividualCropScores { crops: IntArray, maxCropH: Int ->
            scoreCells(rgba, width, crops, maxCropH, batchSize, input)
        }
    }

    /** crops 每 4 个数为一框 (x0,y0,x1,y1)；出错时记日志并返回 null。 */
    private fun scoreCells(
        rgba: ByteArray, width: Int, crops: IntArray, maxCropH: Int, batchSize: Int,
        input: Lazy<FloatBuffer>,
    ): DoubleArray? =
        runCatching {
            // Any throw in here, including a failed session or dictionary load, is caught below
            // and turned into null.
            val nCls = codes.size
            val sess = session()
            val env = M0Ort.env()
            val array = input.value
            // tmpRows is sized from the caller's maxCropH, which bounds the height of every crop.
            val tmpRows = DoubleArray(maxCropH * SIZE * 3)
            val tmpCols = DoubleArray(SIZE * SIZE * 3)
            val cellRgb = ByteArray(SIZE * SIZE * 3)
            // Each crop takes four ints, so the count is crops.size / 4.
            val total = crops.size / 4
            val out = DoubleArray(total)
            var done = 0
            while (done < total) {
                val n = Math.min(batchSize, total - done)
                array.clear()
                for (b in 0 until n) {
                    val ix = (done + b) * 4
                    val x0 = crops[ix]; val y0 = crops[ix + 1]
                    val x1 = crops[ix + 2]; val y1 = crops[ix + 3]
                    val tSlice = b * SIZE * SIZE * 3
                    // A crop with no width is sent as an all-zero slice.
                    if (x1 <= x0) {
                        for (z in 0 until SIZE * SIZE * 3) array.put(tSlice + z, 0f)
                    } else {
                        M0CellScaler.scaleCell(rgba, width, x0, y0, x1, y1,
                            M0CellScaler.axis(x1 - x0, SIZE), M0CellScaler.axis(y1 - y0, SIZE),
                            tmpRows, tmpCols, cellRgb, SIZE)
                        M0CellScaler.normalizeInto(cellRgb, array, tSlice)
                    }
                }
                array.limit(n * SIZE * SIZE * 3)
                M0Ort.floatTensor(env, array.slice(), longArrayOf(n.toLong(), 3, SIZE.toLong(), SIZE.toLong())).use { inp ->
                    sess.run(mapOf(IN_NAME to inp)).use { res ->
                        val out2 = res[0] as? OnnxTensor ?: error("CellCNN 输出不是张量")
                        val fb = out2.floatBuffer
                        for (b in 0 until n) {
                            val base = b * nCls
                            var m1 = Float.NEGATIVE_INFINITY
                            // Only the maximum is needed, so the score is the top-1 probability
                            // whatever the class, BLANK included.
                            for (c in 0 until nCls) { val v = fb.get(base + c); if (v > m1) m1 = v }
                            var s = 0.0
                            for (c in 0 until nCls) s += exp((fb.get(base + c) - m1).toDouble())
                            out[done + b] = 1.0 / s   // top1 的 softmax 概率
                        }
                    }
                }
                done += n
            }
            out
        }.getOrElse {
            // The null result is the failure signal handed back to the scorer's caller.
            Log.e(TAG, "[CellCNN] scoreCells 失败（精化裁判弃权）：${it.javaClass.simpleName}: ${it.message}")
            null
        }

    /**
     * 格心有墨判定：取格中心 ±0.22×min(pitchX, pitchY) 的方框，计算各像素灰度
     * （0.2126/0.7152/0.0722 加权），离中位数超过 55 的像素占比 ≥0.008 即视为有墨。
     * 方框退化（宽或高不足两像素）时返回 false。
     */
    fun hasInk(index: Int, rgba: ByteArray, width: Int, height: Int, geometry: M0CellScaler.Geometry): Boolean {
        // The index is row-major: row = index / cols, col = index % cols.
        val row = index / geometry.cols
        val col = index % geometry.cols
        // For example, originX 10, pitchX 40 and col 2 give cx = 110. With pitchY 36, r = 7.92,
        // which yields columns 102 to 118 (17 pixels).
        val cx = geometry.originX + (col + 0.5) * geometry.pitchX
        val cy = geometry.originY + (row + 0.5) * geometry.pitchY
        val r = Math.min(geometry.pitchX, geometry.pitchY) * 0.22
        val xa = Math.max(0, Math.round(cx - r).toInt())
        val xb = Math.min(width - 1, Math.round(cx + r).toInt())
        val ya = Math.max(0, Math.round(cy - r).toInt())
        val yb = Math.min(height - 1, Math.round(cy + r).toInt())
        // This rejects a window less than two pixels wide or tall after clipping to the image.
        if (xb <= xa || yb <= ya) return false
        // 灰度（0.2126/0.7152/0.0722 加权）
        val gray = DoubleArray((yb - ya + 1) * (xb - xa + 1))
        var n = 0
        var y = ya
        while (y <= yb) {
            // Each pixel takes 4 bytes; only R, G and B are read, and alpha is ignored.
            var p = (y * width + xa) * 4
            var x = xa
            while (x <= xb) {
                gray[n++] = (rgba[p].toInt() and 0xff) * 0.2126 +
                    (rgba[p + 1].toInt() and 0xff) * 0.7152 +
                    (rgba[p + 2].toInt() and 0xff) * 0.0722
                p += 4; x++
            }
            y++
        }
        gray.sort()
        // For an even count this takes the upper of the two middle values.
        val med = gray[n / 2]
        // 统计离中位数超过 55 的像素
        var far = 0
        // Deviation from the median, in either direction, marks a pixel as ink-like, so dark marks
        // on light paper and light marks on dark paper both count.
        for (gi in 0 until n) if (abs(gray[gi] - med) > 55.0) far += 1
        // For a 17×17 window (289 pixels), 0.008 × 289 = 2.31, so 3 deviating pixels are enough to
        // report ink.
        return (far.toDouble() / n) >= 0.008
    }
}
