/*
 * Turns a text-detection pass over named image regions into pure, stateless steps. Region lines
 * are parsed, and each region gets a 32-aligned network size from netOf. assertBox, assertNet and
 * checkMemBudget reject a region before any work is done. preData or preDataInto then stream
 * normalized NCHW floats, and thrMask or post turn the float probability map back into a packed
 * mask or region-local boxes. Every step shares the same Net (h, w, ratio), so the ratio used to
 * upsample in preData is the one post divides by to map boxes back. The js* helpers pin floor,
 * ceil and round semantics.
 */
package com.torromex.m0

import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 文本检测纯逻辑：区域解析、入网尺寸、前处理、阈值化与后处理的纯函数。
 *
 * 超预算不悄悄降入网画质，而是带理由抛错（[checkMemBudget]），唯一放行入口是显式 allowOverrun。
 */
object M0Det {
    // native heap 内存预算阈值。
    const val NATIVE_BUDGET_BYTES = 1_610_612_736L // 1.5 GiB
    /**
     * Estimated peak bytes per network pixel used by checkMemBudget; a 1024x1024 net gives
     * 1,048,576 × 300 = 314,572,800 bytes.
     */
    const val EST_B_PER_PX = 300L                  // estPeak = px*300
    /**
     * Minimum mean probability a connected component needs for post to keep it.
     */
    const val MEAN_MIN = 0.5
    const val MIN_SIDE = 8
    const val MIN_NET_SIDE = 32          // 入网边长下限
    const val NET_ALIGN = 32             // H/W 对齐
    const val MAX_NET_SIDE = 22016       // 入网宽/高上限
    const val MIN_BOX_SIDE = 3           // 框宽/高下限
    const val THR_F32 = 0.3f             // 前景阈值
    /**
     * Normalization maps a byte v to (v/255 − 0.5)/0.5, so 0 becomes −1.0, 128 about 0.004 and 255
     * exactly 1.0.
     */
    const val NORM_DIV = 255.0
    const val NORM_SUB = 0.5
    const val NORM_DIV2 = 0.5
    /**
     * Unclip expansion factor in post: the box grows by d = round(bw·bh·1.6 / (2·(bw+bh))) net
     * pixels on each side.
     */
    const val UNCLIP_K = 1.6
    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Crop rectangle in working-image pixels with exclusive right and bottom edges, since
     * assertBox accepts x1 == imgW; T is the short-side target handed to netOf.
     */
    class Region(val name: String, val x0: Int, val y0: Int, val x1: Int, val y1: Int, val T: Int) {
        val sw: Int get() = x1 - x0
        val sh: Int get() = y1 - y0
    }

    /**
     * Network input size; ratio scales region pixels to net pixels, and px is computed in Long so
     * h·w cannot overflow Int.
     */
    class Net(val h: Int, val w: Int, val ratio: Double) {
        val px: Long get() = h.toLong() * w
    }

    /** 区域行解析（不排序、不去重）。 */
    fun parseRegions(text: String): ArrayList<Region> {
        val list = ArrayList<Region>()
        // Splitting on '\n' alone still handles CRLF because trim drops the trailing '\r'; blank
        // and '#' lines are skipped, fields after the sixth are ignored, and a non-integer
        // coordinate raises NumberFormatException from toInt.
        for (line in text.split('\n')) {
            val t = line.trim()
            if (t.isEmpty() || t[0] == '#') continue
            val f = t.split(Regex("\\s+"))
            if (f.size < 6) throw IllegalArgumentException("region 行字段不足 6 个：$line")
            list.add(Region(f[0], f[1].toInt(), f[2].toInt(), f[3].toInt(), f[4].toInt(), f[5].toInt()))
        }
        return list
    }

    /** 入网尺寸计算：短边不足 T 时放大到 T，H/W 按 32 对齐。 */
    fun netOf(sw: Int, sh: Int, T: Int): Net {
        // Example: sw=100, sh=50, T=64 gives ratio 1.28, h = floor(64/32+0.5)·32 = 64 and w =
        // floor(128/32+0.5)·32 = 128. With sw=300, sh=200, T=100 there is no upscaling (ratio 1),
        // and rounding to the nearest multiple gives h=192, w=288. The floor of 32 keeps tiny
        // regions from rounding to zero.
        val minSide = min(sh, sw)
        val ratio = if (minSide < T) T.toDouble() / minSide else 1.0
        val h = max(MIN_NET_SIDE, (jsRound(sh * ratio / NET_ALIGN).toInt()) * NET_ALIGN)
        val w = max(MIN_NET_SIDE, (jsRound(sw * ratio / NET_ALIGN).toInt()) * NET_ALIGN)
        return Net(h, w, ratio)
    }

    /** 裁前钳位（区域逻辑版）：sw/sh≥8 + 不越界，违规带理由抛错。 */
    fun assertBox(r: Region, imgW: Int, imgH: Int) {
        // The size check runs before the bounds check, so a tiny box that is also out of range is
        // reported as too small.
        if (r.sw < MIN_SIDE || r.sh < MIN_SIDE)
            throw IllegalArgumentException(
                "det 裁框过小（sw=${r.sw} sh=${r.sh}，均须 >= $MIN_SIDE）：${r.name}"
            )
        if (r.x0 < 0 || r.y0 < 0 || r.x1 > imgW || r.y1 > imgH)
            throw IllegalArgumentException(
                "det 裁框越界：${r.name} [${r.x0},${r.y0},${r.x1},${r.y1}] 超出工作图 ${imgW}x$imgH"
            )
    }

    /** net 入网尺寸硬上限。 */
    fun assertNet(net: Net, name: String) {
        if (net.w > MAX_NET_SIDE || net.h > MAX_NET_SIDE)
            throw IllegalArgumentException(
                "det 入网尺寸超限 ${net.w}x${net.h}（上限 $MAX_NET_SIDE）：$name"
            )
    }

    /** 输出尺寸约束：count 必等 H*W。 */
    fun assertOutputCount(count: Long, net: Net, name: String) {
        // Checks the model output element count against h·w, so post and thrMask never index past
        // the probability buffer.
        if (count != net.px)
            throw IllegalStateException(
                "det 输出尺寸异常：count=$count 期望 ${net.px}（$name ${net.h}x${net.w}）"
            )
    }

    /**
     * Snapshot of one budget decision, also returned when an overrun was allowed so callers can
     * log it.
     */
    class Budget(
        val px: Long,
        val estPeak: Long,
        val nativeHeapAlloc: Long,
        val total: Long,
        val budget: Long,
        val overrun: Boolean,
        val allowed: Boolean,
    ) {
        /** headroom=(budget-nativeHeapAlloc)/EST_B_PER_PX：调用前可放行的像素数上限。 */
        val headroomPx: Long get() = (budget - nativeHeapAlloc) / EST_B_PER_PX
    }

    /**
     * 内存预算检查。
     * 合计 = 模型占用(native heap) + 本次入网像素 estPeak；超
     * [NATIVE_BUDGET_BYTES] 时：
     *   - allowOverrun=false → 结构化带理由抛错；
     *   - allowOverrun=true  → 放行继续算，overrun/allowed 照实记录。
     */
    fun checkMemBudget(
        nativeHeapAlloc: Long,
        net: Net,
        name: String,
        allowOverrun: Boolean,
    ): Budget {
        // Example: a 1024x1024 net with 1,400,000,000 bytes already on the native heap gives
        // estPeak 314,572,800 and total 1,714,572,800. That exceeds 1,610,612,736, so it overruns,
        // and headroomPx is (1,610,612,736 − 1,400,000,000)/300 = 702,042 pixels.
        val estPeak = net.px * EST_B_PER_PX
        val total = nativeHeapAlloc + estPeak
        val overrun = total > NATIVE_BUDGET_BYTES
        // allowed is true when the total is within budget or when the caller passed allowOverrun.
        // The Budget is built before the throw so the message can include headroomPx.
        val allowed = !overrun || allowOverrun
        val budget = Budget(net.px, estPeak, nativeHeapAlloc, total,
            NATIVE_BUDGET_BYTES, overrun, allowed)
        if (overrun && !allowOverrun)
            throw M0DetMemoryException(
                "det 内存预算超限：$name px=${net.px} estPeak=${estPeak}B " +
                    "native=${nativeHeapAlloc}B 合计=${total}B > 预算=${NATIVE_BUDGET_BYTES}B" +
                    "（可放行像素上限约 ${budget.headroomPx}）"
            )
        return budget
    }

    /**
     * 前处理：CHW float32，mean 0.5 / std 0.5 → v/255·2-1。
     * 流式逐行 sink(rowBuf, W*4) 输出，不分配整幅中间产物。
     * src 为工作图字节数组，按 srcStride 取像素偏移，通道 c 直接取偏移 +c。
     */
    fun preData(
        src: ByteArray,
        imgW: Int,
        srcStride: Int,
        r: Region,
        net: Net,
        rowBuf: ByteBuffer,
        sink: (ByteBuffer, Int) -> Unit,
    ) {
        val H = net.h
        val W = net.w
        val ratio = net.ratio
        val rowBytes = W * 4
        // Each row is written with absolute putFloat at x·4, so the buffer position is never
        // consumed and one rowBuf of W·4 bytes is reused for every row; its byte order decides how
        // the floats are encoded.
        if (rowBuf.capacity() < rowBytes)
            throw IllegalArgumentException(
                "行缓冲不足：capacity=${rowBuf.capacity()} < W*4=$rowBytes（${r.name}）"
            )
        // Clamping to sw−1 and sh−1 keeps nearest-neighbour sampling inside the region when
        // rounding H or W up to a multiple of 32 overshoots sh·ratio or sw·ratio.
        val wSw = r.sw - 1
        val hSh = r.sh - 1
        // Channel is the outer loop, so the sink receives every row of channel 0, then 1, then 2,
        // which is NCHW order; only the first three bytes of each source pixel are read.
        for (c in 0 until 3) {
            for (y in 0 until H) {
                val sy = min(hSh, jsFloor(y / ratio))
                // Offset of the region's first pixel on source row y0+sy, taking rows as imgW
                // pixels of srcStride bytes each; it is computed in Long before the final index is
                // formed.
                val rowOff = (r.y0 + sy).toLong() * imgW * srcStride + r.x0.toLong() * srcStride
                for (x in 0 until W) {
                    // Example: with ratio 1.28, x=100 gives floor(78.125) = 78, which is then
                    // limited to sw−1.
                    val sx = min(wSw, jsFloor(x / ratio))
                    val idx = (rowOff + sx.toLong() * srcStride).toInt() + c
                    val v = (src[idx].toInt() and 0xFF).toDouble()
                    rowBuf.putFloat(x * 4, (((v / NORM_DIV - NORM_SUB) / NORM_DIV2)).toFloat())
                }
                // The sink must copy or consume the row before it returns, because the next
                // iteration overwrites rowBuf.
                sink(rowBuf, rowBytes)
            }
        }
    }

    /**
     * 同算法的便利壳：整段写入调用者缓冲（通常是 Direct ByteBuffer），
     * 完成后 clear 复位 position=0。
     */
    fun preDataInto(
        src: ByteArray,
        imgW: Int,
        srcStride: Int,
        r: Region,
        net: Net,
        out: ByteBuffer,
        rowBuf: ByteBuffer,
    ) {
        // Required bytes are 3 channels × H·W × 4; a 64x128 net needs 98,304.
        val total = net.px * 3 * 4
        if (out.capacity() < total)
            throw IllegalArgumentException(
                "目标缓冲不足：capacity=${out.capacity()} < 3*H*W*4=$total（${r.name}）"
            )
        var pos = 0
        preData(src, imgW, srcStride, r, net, rowBuf) { buf, n ->
            val savedPos = buf.position()
            val savedLim = buf.limit()
            (buf as Buffer).position(0); (buf as Buffer).limit(n)
            (out as Buffer).position(pos); out.put(buf)
            (buf as Buffer).position(savedPos); (buf as Buffer).limit(savedLim)
            pos += n
        }
        // Confirms that 3·H rows of W·4 bytes were streamed. clear() afterwards resets out to
        // position 0 and limit equal to capacity, not to total.
        if (pos.toLong() != total)
            throw IllegalStateException("${r.name} 前处理写出 $pos 字节，期望 $total")
        (out as Buffer).clear()
    }

    /** packed 位图字节数 ceil(n/8)。 */
    fun packedBytes(n: Long): Int = ((n + 7) / 8).toInt()

    /** 前景判据：p >= 0.3f。 */
    fun isFg(p: Float): Boolean = p >= THR_F32

    /**
     * threshold→packed 位图。
     * out 需 ≥ packedBytes(n.toLong()) 字节；MSB-first，尾部零填充。
     */
    fun thrMask(prob: ByteBuffer, n: Int, out: ByteArray) {
        // Example: n=10 gives (10+7)/8 = 2 bytes; only those bytes are zeroed, and the rest of out
        // is left as it was.
        val nb = packedBytes(n.toLong())
        if (out.size < nb)
            throw IllegalArgumentException("packed 缓冲不足：${out.size} < $nb")
        Arrays.fill(out, 0, nb, 0)
        for (i in 0 until n) {
            if (isFg(prob.getFloat(i * 4))) {
                // Pixel i goes to byte i/8, bit 7−(i mod 8); for example, i=9 sets 0x40 in byte 1.
                out[i shr 3] = (out[i shr 3].toInt() or (1 shl (7 - (i and 7)))).toByte()
            }
        }
    }

    /**
     * Box in region-local pixels with inclusive corners; Locale.US keeps the decimal separator a
     * dot whatever the device locale.
     */
    class DetBox(val x0: Int, val y0: Int, val x1: Int, val y1: Int, val score: Double) {
        /** "x0 y0 x1 y1 score(固定6位)"。 */
        fun line(): String =
            "$x0 $y0 $x1 $y1 ${String.format(Locale.US, "%.6f", score)}"
    }

    /**
     * 后处理：8-连通 DFS（显式栈，dy-outer/dx-inner 序；score 分量 s 为 double 累加），
     * 连通域顺序 = 种子行优先。p≥threshold 即前景。框 coord=区域本地。
     */
    fun post(prob: ByteBuffer, net: Net, w0: Int, h0: Int): ArrayList<DetBox> {
        val H = net.h
        val W = net.w
        val ratio = net.ratio
        val N = net.px
        // fg, seen and stack are Int-indexed arrays of H·W entries, so a larger net is rejected
        // before anything is allocated.
        if (N > Int.MAX_VALUE) throw IllegalArgumentException("入网像素 $N 超出 Int 范围")
        val n = N.toInt()
        val fg = ByteArray(n)
        for (i in 0 until n) {
            // Probabilities are read with absolute getFloat at i·4, leaving prob's position
            // untouched.
            fg[i] = (if (isFg(prob.getFloat(i * 4))) 1 else 0).toByte()
        }
        val seen = IntArray(n)
        // seen stores the component id of each visited pixel and −1 for pixels not yet visited.
        Arrays.fill(seen, -1)
        // A pixel is marked seen before it is pushed, so it enters the stack at most once and n
        // slots are always enough.
        val stack = IntArray(n)
        val boxes = ArrayList<DetBox>()
        var comp = 0
        for (y0 in 0 until H) {
            for (x0 in 0 until W) {
                val p0 = y0 * W + x0
                if (fg[p0].toInt() == 0 || seen[p0] >= 0) continue
                // The id is taken before the size and score filters, so dropped components leave
                // gaps in the ids.
                val c = comp++
                var top = 0
                stack[top++] = p0
                seen[p0] = c
                var minX = x0
                var maxX = x0
                var minY = y0
                var maxY = y0
                var s = 0.0
                var px = 0
                // LIFO pops make the traversal depth-first; because s is a double sum, its last
                // bits depend on this visiting order.
                while (top > 0) {
                    val u = stack[--top]
                    val x = u % W
                    val y = u / W
                    px++
                    s += prob.getFloat(u * 4).toDouble()
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    // Scans all nine offsets; the centre pixel is skipped by the seen test because
                    // it is already marked.
                    for (dy in -1..1) {
                        val ny = y + dy
                        if (ny < 0 || ny >= H) continue
                        for (dx in -1..1) {
                            val nx = x + dx
                            if (nx < 0 || nx >= W) continue
                            val q = ny * W + nx
                            if (fg[q].toInt() != 0 && seen[q] < 0) {
                                seen[q] = c
                                stack[top++] = q
                            }
                        }
                    }
                }
                val bw = maxX - minX + 1
                val bh = maxY - minY + 1
                if (min(bw, bh) < MIN_BOX_SIDE) continue
                // score is the mean probability over the component's pixels, and it is at least
                // THR_F32 because only foreground pixels are summed.
                val score = s / px
                if (score < MEAN_MIN) continue
                // Example: bw=20, bh=10 gives 20·10·1.6/60 = 5.33, which rounds to d=5; d is never
                // below 1.
                val d = max(1, jsRound(bw.toDouble() * bh * UNCLIP_K / ((bw + bh) * 2.0)).toInt())
                // The expanded net box is divided by ratio to get back to region pixels. With
                // ratio 1.28, minX=10 gives floor(5/1.28) = 3 and maxX=29 gives ceil(34/1.28) =
                // 27; the results are then clamped to [0, w0−1].
                val x0b = max(0, jsFloor((minX - d) / ratio))
                val y0b = max(0, jsFloor((minY - d) / ratio))
                val x1b = min(w0 - 1, jsCeil((maxX + d) / ratio))
                val y1b = min(h0 - 1, jsCeil((maxY + d) / ratio))
                // Drops a box whose width or height, after mapping and clamping, is below 3.
                if (x1b - x0b < MIN_BOX_SIDE || y1b - y0b < MIN_BOX_SIDE) continue
                boxes.add(DetBox(x0b, y0b, x1b, y1b, score))
            }
        }
        return boxes
    }

    /** Double→Int，超出 Int 值域或 NaN 时带理由抛错。 */
    private fun checkedInt(v: Double, who: String): Int {
        // floor and ceil results are range-checked here instead of being saturated by toInt.
        if (v.isNaN() || v < Int.MIN_VALUE || v > Int.MAX_VALUE)
            throw IllegalStateException("det $who 结果 $v 超出 Int 值域（实现错，不是数据问题）")
        return v.toInt()
    }

    private fun jsFloor(v: Double): Int = checkedInt(kotlin.math.floor(v), "floor")

    private fun jsCeil(v: Double): Int = checkedInt(kotlin.math.ceil(v), "ceil")

    /** Math.round：floor(x+0.5)（JS 语义，含负数半进位）。 */
    private fun jsRound(x: Double): Double = kotlin.math.floor(x + 0.5)

    /** JS Number→字符串：有限整数值按整数输出。 */
    fun jsNum(d: Double): String =
        if (d == StrictMath.rint(d) && !d.isInfinite() && kotlin.math.abs(d) < 1e21)
            /**
             * Integral finite values below 1e21 print without a fraction (3.0 as "3", −0.0 as
             * "0"); all other values use Double.toString, so 3.5 stays "3.5".
             */
            d.toLong().toString()
        else d.toString()

    /** float64 小端 hex（16 字符）。NaN/-0/subnormal 保位——裸 Double 比较做不到。 */
    fun f64HexLe(v: Double): String {
        // Raw bits preserve NaN payloads, and bytes are emitted lowest first, so 1.0
        // (0x3FF0000000000000) becomes "000000000000f03f".
        val bits = java.lang.Double.doubleToRawLongBits(v)
        val sb = StringBuilder(16)
        for (b in 0 until 8) {
            val byte = ((bits ushr (b * 8)) and 0xFF).toInt()
            sb.append(HEX[byte shr 4]).append(HEX[byte and 15])
        }
        return sb.toString()
    }

    /** detPre spec 签名：描述前处理/阈值/后处理的全部常量与顺序。 */
    fun spec(): String =
        "detPre: T-consumed(no re-derivation, no 23000-downgrade) ratio=(min(sh,sw)<T ? T/min : 1) " +
        "H=max(32,floor(sh*ratio/32+0.5)*32) W=max(32,floor(sw*ratio/32+0.5)*32) " +
        "nn-sample=floor(double(x)/ratio) clamp=min(sw-1,·) src=whole-RGBA-by-offset(stride=4) " +
        "norm=(Double(v)/255-0.5)/0.5→toFloat layout=NCHW stream-order=(c,y,x) " +
        "detThr: p>=0.3f (== double(p)>double(0.3)) packed=MSB-first i=y*W+x tail-zero-pad " +
        "detPost: 8-conn explicit-stack DFS(dy outer,dx inner,-1..1) seen init -1 cc++ before filters " +
        "s=Double accumulate drop min(bw,bh)<3 drop s/n<0.5 d=max(1,floor(bw*bh*1.6/(2*(bw+bh))+0.5)) " +
        "x0y0=floor/ratio then max(0,·) x1y1=ceil/ratio then min(w0-1,·) drop side<3 " +
        "coord=region-local score=String.format(Locale.US,%.6f)"
}
