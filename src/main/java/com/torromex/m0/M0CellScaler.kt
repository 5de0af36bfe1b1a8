package com.torromex.m0

import java.io.File
import java.nio.FloatBuffer
import java.security.MessageDigest

/**
 * Deterministic lanczos-a3 resampling of RGBA crops into packed RGB cells, with
 * float64 accumulation and `floor(v+0.5)` quantization (see [kernelSpec]).
 */
object M0CellScaler {
    /** Default output cell side. */
    const val CELL: Int = 96
    const val A: Int = 3
    const val TAPS: Int = 2 * A
    /** CELL * CELL * 3, packed RGB bytes. */
    const val CELL_BYTES: Int = CELL * CELL * 3
    private const val EPS = 1.0e-12

    /** 1-D interpolation table. `idx[k*TAPS+j]` is the clamped source column; `w[k*TAPS+j]` the weight. */
    class Axis(val idx: IntArray, val w: DoubleArray)

    /**
     * Equal-pitch cell grid. [boxOf] writes the pixel box `(x0,y0,x1,y1)` of cell `i`,
     * clamped to the image bounds.
     */
    class Geometry(
        val cols: Int,
        val rows: Int,
        val originX: Double,
        val originY: Double,
        val pitchX: Double,
        val pitchY: Double,
        val width: Int,
        val height: Int,
    ) {
        val total: Int get() = cols * rows

        fun boxOf(i: Int, out: IntArray) {
            val c = i % cols
            val r = i / cols
            // Edges are rounded from the unrounded grid, so neighbouring cells share boundaries
            // without gaps or overlap; the clamp can leave an empty box at the image edge.
            out[0] = maxOf(0, Math.round(originX + c * pitchX).toInt())
            out[1] = maxOf(0, Math.round(originY + r * pitchY).toInt())
            out[2] = minOf(width, Math.round(originX + (c + 1) * pitchX).toInt())
            out[3] = minOf(height, Math.round(originY + (r + 1) * pitchY).toInt())
        }
    }

    private val axisCache = HashMap<Int, MutableMap<Int, Axis>>()

    private fun sinc(x: Double): Double {
        if (x == 0.0) return 1.0
        val pi = Math.PI * x
        return StrictMath.sin(pi) / pi
    }

    /** Build (once) the nSrc->outputSize source-column interpolation table. Exactly-normalised lanczos; border REPLICATE (clamp). */
    @Synchronized
    fun axis(nSrc: Int, outputSize: Int = CELL): Axis {
        require(nSrc > 0) { "源尺寸必须为正，实际 $nSrc" }
        // Only the 96 and 48 cell sides are accepted, so the cache holds at most two per-size
        // maps.
        require(outputSize == 96 || outputSize == 48) { "不支持目标尺寸 $outputSize" }
        val perSize = axisCache.getOrPut(outputSize) { HashMap() }
        perSize[nSrc]?.let { return it }
        val idx = IntArray(outputSize * TAPS)
        val w = DoubleArray(outputSize * TAPS)
        for (k in 0 until outputSize) {
            // Source-centre mapping: for nSrc=192, outputSize=96, k=0 gives
            // xs=(0.5*192/96)-0.5=0.5, so i0=0 and taps cover source columns -2..3 before
            // clamping.
            val xs = (k + 0.5) * nSrc / outputSize - 0.5
            val i0 = Math.floor(xs).toInt()
            var sum = 0.0
            for (j in 0 until TAPS) {
                val srcX = i0 - A + 1 + j
                val arg = xs - srcX
                var lw = sinc(arg) * sinc(arg / A)
                // Taps at or beyond the kernel radius get zero weight so the support is exactly
                // [-A, A).
                if (Math.abs(arg) >= A.toDouble()) lw = 0.0
                // A sample landing on a source pixel takes that pixel alone before normalisation,
                // avoiding the 0/0 form of sinc at tiny arguments.
                if (Math.abs(arg) < EPS) lw = 1.0
                // Clamping repeats edge pixels; clamped taps keep their weight, so the border
                // colour is counted more than once.
                idx[k * TAPS + j] = srcX.coerceIn(0, nSrc - 1)
                w[k * TAPS + j] = lw
                sum += lw
            }
            // Dividing by the tap sum makes each output's weights add to 1, so a flat colour
            // region scales to the same value.
            for (j in 0 until TAPS) w[k * TAPS + j] /= sum
        }
        return Axis(idx, w).also { perSize[nSrc] = it }
    }

    /**
     * Scale source rect `[x0,x1)x[y0,y1)` (RGBA, row width [imgW]) to interleaved RGB bytes
     * at [outputSize]². Horizontal pass into [tmp], vertical pass into [acc], then quantized into [out].
     */
    fun scaleCell(
        rgba: ByteArray,
        imgW: Int,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        ax: Axis,
        ay: Axis,
        tmp: DoubleArray,
        acc: DoubleArray,
        out: ByteArray,
        outputSize: Int = CELL,
    ) {
        val w = x1 - x0
        val h = y1 - y0
        val outputFloatCount = outputSize * outputSize * 3
        require(w > 0 && h > 0) { "裁框非正：${w}x$h" }
        require(ax.idx.size == outputSize * TAPS && ay.idx.size == outputSize * TAPS) { "插值表与目标尺寸不符" }
        require(tmp.size >= h * outputSize * 3) { "tmp 缓冲不足：${tmp.size} < ${h * outputSize * 3}" }
        require(acc.size == outputFloatCount && out.size >= outputFloatCount) { "输出缓冲与目标尺寸不符" }
        // The horizontal pass accumulates with +=, so the first h rows of tmp must start at zero;
        // entries past them are never read.
        for (t in 0 until h * outputSize * 3) tmp[t] = 0.0
        var jx = 0
        // Taps are summed in ascending j order for every output; the float64 sums, and thus the
        // quantized bytes, depend on this order.
        while (jx < TAPS) {
            for (ly in 0 until h) {
                val srcBase = ((y0 + ly) * imgW + x0) * 4
                val dstBase = ly * outputSize * 3
                for (kx in 0 until outputSize) {
                    val src = srcBase + ax.idx[kx * TAPS + jx] * 4
                    val lw = ax.w[kx * TAPS + jx]
                    val dst = dstBase + kx * 3
                    tmp[dst + 0] += (rgba[src + 0].toInt() and 0xFF) * lw
                    tmp[dst + 1] += (rgba[src + 1].toInt() and 0xFF) * lw
                    tmp[dst + 2] += (rgba[src + 2].toInt() and 0xFF) * lw
                }
            }
            jx++
        }
        for (t in acc.indices) acc[t] = 0.0
        var jy = 0
        while (jy < TAPS) {
            for (ky in 0 until outputSize) {
                // ay.idx holds crop-relative rows, so it indexes tmp directly; ay must be built
                // for the crop height h.
                val srcBase = ay.idx[ky * TAPS + jy] * outputSize * 3
                val dstBase = ky * outputSize * 3
                val lw = ay.w[ky * TAPS + jy]
                for (i in 0 until outputSize) {
                    val s = srcBase + i * 3
                    val d = dstBase + i * 3
                    acc[d + 0] += tmp[s + 0] * lw
                    acc[d + 1] += tmp[s + 1] * lw
                    acc[d + 2] += tmp[s + 2] * lw
                }
            }
            jy++
        }
        // Lanczos lobes can overshoot, so sums are clamped to 0..255 after rounding half up, e.g.
        // 255.6 becomes 255 and -0.4 becomes 0.
        for (t in 0 until outputFloatCount) out[t] = Math.floor(acc[t] + 0.5).coerceIn(0.0, 255.0).toInt().toByte()
    }

    /** Zero-fill a packed 96² RGB cell. */
    fun zeroCell(out: ByteArray) {
        for (t in 0 until CELL_BYTES) out[t] = 0
    }

    /** `(x/255 − NORM_MEAN[c]) / NORM_STD[c]` per channel into one planar slot of [dst] starting at [base]. */
    fun normalizeInto(cell: ByteArray, dst: FloatBuffer, base: Int) {
        val mean = M0Ort.NORM_MEAN
        val std = M0Ort.NORM_STD
        val plane = CELL * CELL
        for (p in 0 until plane) {
            for (c in 0 until 3) {
                val v = (cell[p * 3 + c].toInt() and 0xFF) / 255.0f
                // Output is planar: all red values for the cell, then green, then blue, each
                // CELL*CELL floats long.
                dst.put(base + c * plane + p, (v - mean[c]) / std[c])
            }
        }
    }

    /** Float count / byte count of a tensor holding [batch] cells. */
    fun tensorFloatCount(batch: Int): Int = batch * CELL_BYTES
    /**
     * Four bytes per float.
     */
    fun tensorByteCount(batch: Int): Int = tensorFloatCount(batch) * 4

    /** First 12 hex chars of the SHA-256 of the first [len] bytes of [b]. */
    fun sha12(b: ByteArray, len: Int): String {
        val d = MessageDigest.getInstance("SHA-256")
        d.update(b, 0, len)
        val h = d.digest()
        val sb = StringBuilder(12)
        for (i in 0 until 6) {
            val v = h[i].toInt()
            // Masking with 0xF discards the sign extension of negative bytes.
            sb.append(HEX[(v shr 4) and 0xF]).append(HEX[v and 0xF])
        }
        return sb.toString()
    }

    /**
     * Read a raw RGBA file and require its size to be `expectW*expectH*4`, else fail with a clear
     * message rather than returning a wrong-dimension image.
     */
    fun loadRgba(f: File, expectW: Int, expectH: Int): ByteArray {
        // Computed as Long so large dimensions do not overflow Int before the size check.
        val want = expectW.toLong() * expectH * 4
        require(f.isFile) { "RGBA 文件不存在：${f.absolutePath}" }
        require(f.length() == want) { "RGBA 尺寸不符：文件 ${f.length()} B != ${expectW}x${expectH}x4 = $want B" }
        return f.readBytes()
    }

    private val HEX = "0123456789abcdef".toCharArray()

    /** Self-describing kernel string. */
    fun kernelSpec(): String =
        "lanczos a=$A taps=$TAPS border=clamp accumulate=float64(j-asc) " +
            "quantize=floor(v+0.5) channels=RGB srcPos=((k+0.5)*nSrc)/96-0.5"
}
