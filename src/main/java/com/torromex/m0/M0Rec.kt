package com.torromex.m0

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * OCR 识别（rec）的字节级参照实现：预处理（rw 计算 + NCHW 张量填充）、CTC 解码，以及十六进制 / SHA-256 校验辅助。
 */
object M0Rec {
    /**
     * Output tensor height: each of the 48 rows samples box row floor(y*bh/48), so a box of any
     * height is stretched or squeezed to exactly 48 rows.
     */
    const val H = 48
    const val TSTEP = 40
    /**
     * loadVocab requires exactly NCLS + 1 entries, so valid class indices run from 0 to NCLS
     * inclusive.
     */
    const val NCLS = 18710       // + blank 索引0
    /**
     * ctcDecodeStream reads only the argmax at byte 0 and top1 at byte 4 of each record; top2 at
     * byte 8 is carried but not used there.
     */
    const val STREAM_REC = 12    // 每 box 每步 (argmax Int32 + top1 Float + top2 Float) 小端
    const val MAXW = 320
    const val BLOCK = 3 * H * MAXW   // 46080 float = 15360 r,g,b 各一块
    /**
     * 46080 floats times 4 gives 184320 bytes for one box's three-plane tensor.
     */
    const val BLOCK_BYTES = BLOCK * 4
    const val IOS_NATIVE_WIDTH = 160

    /**
     * x1 and y1 are inclusive, so bw and bh are pixel counts; rw is how many tensor columns the
     * box fills before zero padding.
     */
    class Box(val id: Int, val set: String, val x0: Int, val y0: Int, val x1: Int, val y1: Int, val bw: Int, val bh: Int, val rw: Int)

    /**
     * Blank lines and lines starting with '#' are skipped, and fields beyond the ninth are
     * ignored. A non-integer field throws NumberFormatException, and a bw or bh that disagrees
     * with its corners fails the require.
     */
    fun parseBoxes(text: String): ArrayList<Box> {
        val out = ArrayList<Box>()
        for (line in text.split('\n')) {
            val t = line.trim()
            if (t.isEmpty() || t[0] == '#') continue
            val f = t.split(Regex("\\s+"))
            require(f.size >= 9) { "框行字段不足 9 个：$line" }
            // 列：id set x0 y0 x1 y1 bw bh rw
            val b = Box(f[0].toInt(), f[1], f[2].toInt(), f[3].toInt(), f[4].toInt(), f[5].toInt(), f[6].toInt(), f[7].toInt(), f[8].toInt())
            require(b.bw == b.x1 - b.x0 + 1 && b.bh == b.y1 - b.y0 + 1) { "box ${b.id} bw/bh 与 x1/y1 不一致：${b.bw} vs ${b.x1 - b.x0 + 1}" }
            out.add(b)
        }
        return out
    }

    /**
     * Scales width to the 48-pixel height and rounds half up, then clamps to [8, maxWidth]. For
     * example, bw=100 and bh=30 give 160.5, which floors to 160; bw=5 and bh=48 give 5 and are
     * raised to 8.
     */
    fun rwOf(bw: Int, bh: Int, maxWidth: Int = MAXW): Int {
        val resized = StrictMath.floor(H.toDouble() * bw / bh + 0.5)
        return if (resized < 8) 8 else if (resized > maxWidth) maxWidth else resized.toInt()
    }

    private data class BilinearPosition(val first: Int, val next: Int, val fraction: Double)

    /**
     * Nearest-neighbour fill of one box into NCHW planes starting at float index offset. srcStride
     * is bytes per pixel and w is the row width in pixels. The absolute puts leave the buffer
     * position unchanged and follow the buffer's byte order.
     */
    fun preData(src: ByteArray, w: Int, srcStride: Int, b: Box, out: ByteBuffer, offset: Int, tensorWidth: Int = MAXW) {
        val rw = b.rw
        for (ch in 0 until 3) {
            val base = offset + ch * H * tensorWidth
            for (y in 0 until H) {
                // The row index is clamped to bh-1. With bh=24 and y=47, floor(1128/48)=23, which
                // is the last row.
                val sy = jsFloor(y.toLong() * b.bh, H)
                var s = (b.y0 + if (sy < b.bh - 1) sy else b.bh - 1) * w
                val idx = base + y * tensorWidth
                // Padding columns rw and beyond are zeroed first, then columns 0 to rw-1 are
                // written.
                for (x in rw until tensorWidth) {
                    out.putFloat((idx + x) * 4, 0.0f)
                }
                for (x in 0 until rw) {
                    val sx = jsFloor(x.toLong() * b.bw, rw)
                    val p = src[(b.x0 + (if (sx < b.bw - 1) sx else b.bw - 1) + s) * srcStride + ch]
                    // The byte is read unsigned and mapped in double: 0 gives -1.0 and 255 gives
                    // 1.0, then the result is narrowed to float.
                    out.putFloat((idx + x) * 4, ((p.toInt() and 255).toDouble() / 127.5 - 1.0).toFloat())
                }
            }
        }
    }

    /**
     * Samples on a grid twice the box size, with a fixed 4-byte RGBA stride. An odd virtual
     * coordinate averages two neighbouring pixels, and an even one repeats the same pixel.
     */
    fun preDataBilinear2x(rgba: ByteArray, width: Int, box: Box, out: ByteBuffer, offset: Int, tensorWidth: Int = MAXW) {
        for (ch in 0 until 3) {
            val base = offset + ch * H * tensorWidth
            for (y in 0 until H) {
                // With bh=30 and y=1, floor(60/48)=1 gives y0=0 and, because the value is odd,
                // y1=1.
                val virtualY = jsFloor(y.toLong() * box.bh * 2, H)
                val y0 = virtualY / 2
                val y1 = minOf(y0 + (virtualY and 1), box.bh - 1)
                val row0 = (box.y0 + y0) * width + box.x0
                val row1 = (box.y0 + y1) * width + box.x0
                val outputRow = base + y * tensorWidth
                for (x in 0 until box.rw) {
                    val virtualX = jsFloor(x.toLong() * box.bw * 2, box.rw)
                    val x0 = virtualX / 2
                    val x1 = minOf(x0 + (virtualX and 1), box.bw - 1)
                    // Integer average of four samples; the +2 makes the divide by 4 round half up.
                    val sample = (
                        (rgba[(row0 + x0) * 4 + ch].toInt() and 255) +
                            (rgba[(row0 + x1) * 4 + ch].toInt() and 255) +
                            (rgba[(row1 + x0) * 4 + ch].toInt() and 255) +
                            (rgba[(row1 + x1) * 4 + ch].toInt() and 255) + 2
                        ) / 4
                    out.putFloat((outputRow + x) * 4, (sample.toDouble() / 127.5 - 1.0).toFloat())
                }
                for (x in box.rw until tensorWidth) out.putFloat((outputRow + x) * 4, 0.0f)
            }
        }
    }

    /**
     * Bilinear variant on a grid three times the box size. The tensor width is fixed at MAXW, and
     * fractions come out as 0, 1/3 or 2/3.
     */
    fun preDataBilinear3x(rgba: ByteArray, width: Int, box: Box, out: ByteBuffer, offset: Int) {
        val rw = box.rw
        // Column and row positions are computed once and reused for all three channels.
        val xPairs = Array(rw) { x ->
            sample3x(jsFloor(x.toLong() * box.bw * 3, box.rw), box.bw)
        }
        val yPairs = Array(H) { y ->
            sample3x(jsFloor(y.toLong() * box.bh * 3, H), box.bh)
        }
        for (ch in 0 until 3) {
            val base = offset + ch * H * MAXW
            for (y in 0 until H) {
                val yBox = yPairs[y]
                val row0 = (box.y0 + yBox.first) * width + box.x0
                val row1 = (box.y0 + yBox.next) * width + box.x0
                val outputRow = base + y * MAXW
                for (x in 0 until rw) {
                    val xBox = xPairs[x]
                    val top = rgba[(row0 + xBox.first) * 4 + ch].toInt() and 255
                    val topRight = rgba[(row0 + xBox.next) * 4 + ch].toInt() and 255
                    val bottom = rgba[(row1 + xBox.first) * 4 + ch].toInt() and 255
                    val bottomRight = rgba[(row1 + xBox.next) * 4 + ch].toInt() and 255
                    val topLerp = top * (1.0 - xBox.fraction) + topRight * xBox.fraction
                    val bottomLerp = bottom * (1.0 - xBox.fraction) + bottomRight * xBox.fraction
                    // The interpolated value is rounded half up to an integer level before being
                    // normalised the same way as the other fills.
                    val normalized = (
                        topLerp * (1.0 - yBox.fraction) + bottomLerp * yBox.fraction + 0.5
                        ).let(StrictMath::floor) / 127.5 - 1.0
                    out.putFloat((outputRow + x) * 4, normalized.toFloat())
                }
                for (x in rw until MAXW) out.putFloat((outputRow + x) * 4, 0.0f)
            }
        }
    }

    // 三倍虚拟坐标 -> (起点, 下一点（夹到边界）, 小数部分)
    private fun sample3x(virtual: Int, length: Int): BilinearPosition {
        // For virtual=7, base is 2.333…, start is 2, the next point is min(3, length-1), and the
        // fraction is 0.333….
        val base = virtual / 3.0
        val start = StrictMath.floor(base).toInt()
        return BilinearPosition(start, minOf(start + 1, length - 1), base - start)
    }

    /**
     * Divides in double and then floors, so a negative quotient rounds toward negative infinity
     * rather than toward zero.
     */
    private fun jsFloor(numerator: Long, denominator: Int): Int =
        StrictMath.floor(numerator.toDouble() / denominator).toInt()

    /**
     * Index 0 is the empty blank entry, dictionary lines follow from index 1, and " " is appended
     * last. The text must split into 18709 pieces with an empty final piece, as left by a trailing
     * newline, so that index NCLS-1 is empty.
     */
    fun loadVocab(dictText: String): Array<String> {
        val body = dictText.split('\n')
        val v = ArrayList<String>(body.size + 2)
        v.add("")
        v.addAll(body)
        v.add(" ")
        val out = v.toTypedArray()
        require(out.size == NCLS + 1) { "vocab ${out.size} != ${NCLS + 1}（字典换版？off-by-one 契约会随之改变）" }
        require(out[0].isEmpty() && out[NCLS - 1].isEmpty() && out[NCLS] == " ") { "vocab 关键索引不符：[0]=${out[0]} [18709]=${out[NCLS - 1]} [18710]=${out[NCLS]}" }
        return out
    }

    /**
     * Mutable result holder that reduceRow overwrites, so one instance can be reused across rows.
     */
    class Reduction {
        var argmax = 0
        var top1 = 0f
        var top2 = 0f
    }

    /**
     * conf is the mean of top1 over emitted steps. confHexLe exposes its raw bits for byte-exact
     * comparison.
     */
    class Dec(val text: String, val conf: Double, val nEmit: Int) {
        val confHexLe: String
            get() = f64HexLe(conf)
    }

    /**
     * Box boxIdx's records start at byte boxIdx*t*12. A step emits when it is non-blank and
     * differs from the previous step. A blank sets prev to 0, so the sequence 5,5,0,5 emits class
     * 5 twice.
     */
    fun ctcDecodeStream(vocab: Array<out String>, stream: ByteBuffer, boxIdx: Int, t: Int): Dec {
        val sb = StringBuilder()
        val base = boxIdx * t * STREAM_REC
        var prev = -1
        var sumC = 0.0
        var nEm = 0
        for (k in 0 until t) {
            val a = base + k * STREAM_REC
            val best = stream.getInt(a)
            val c1 = stream.getFloat(a + 4).toDouble()
            if (best != 0 && best != prev) {
                // An index past the vocabulary appends nothing but still counts toward nEm and
                // conf.
                sb.append(if (best < vocab.size) vocab[best] else "")
                sumC += c1
                nEm++
            }
            prev = best
        }
        return Dec(sb.toString(), if (nEm > 0) sumC / nEm else 0.0, nEm)
    }

    /**
     * boxOff and c are in floats, and each of the t steps is a row of c scores.
     */
    fun ctcDecode(vocab: Array<out String>, logit: ByteBuffer, boxOff: Int, t: Int, c: Int): Dec {
        val sb = StringBuilder()
        var prev = -1
        var sumC = 0.0
        var nEm = 0
        for (k in 0 until t) {
            val base = (boxOff + k * c) * 4
            // Once the blank score reaches 0.5, the row is not scanned; the step is treated as
            // blank and prev becomes 0.
            if (logit.getFloat(base) >= 0.5f) {
                prev = 0
                continue
            }
            var best = 0
            var bv = -1.0
            for (j in 0 until c) {
                val v = logit.getFloat(base + j * 4).toDouble()
                // Strict > keeps the earliest of equal maxima, and the scan stops at the first
                // value that reaches 0.5.
                if (v > bv) {
                    bv = v
                    best = j
                    if (bv >= 0.5) break
                }
            }
            if (best != 0 && best != prev) {
                sb.append(if (best < vocab.size) vocab[best] else "")
                sumC += bv
                nEm++
            }
            prev = best
        }
        return Dec(sb.toString(), if (nEm > 0) sumC / nEm else 0.0, nEm)
    }


    /**
     * Ties with the maximum fall into the second branch, so a duplicated maximum makes top2 equal
     * top1 while argmax stays the first index. With c=0 the result is index 0 with both values at
     * negative infinity.
     */
    fun reduceRow(logit: ByteBuffer, base: Int, c: Int, out: Reduction) {
        var m1 = Float.NEGATIVE_INFINITY
        var mi = 0
        var m2 = Float.NEGATIVE_INFINITY
        for (j in 0 until c) {
            val v = logit.getFloat(base + j * 4)
            if (v > m1) {
                m2 = m1
                m1 = v
                mi = j
            } else if (v > m2) {
                m2 = v
            }
        }
        out.argmax = mi
        out.top1 = m1
        out.top2 = m2
    }

    /**
     * Least significant byte first; for example, 1.0 gives "000000000000f03f".
     */
    fun f64HexLe(v: Double): String {
        val l = java.lang.Double.doubleToRawLongBits(v)
        val sb = StringBuilder(16)
        for (i in 0 until 8) {
            val b = ((l ushr 8 * i) and 0xFF).toInt()
            sb.append("0123456789abcdef"[b ushr 4]).append("0123456789abcdef"[b and 0xF])
        }
        return sb.toString()
    }

    /**
     * For example, 1.0f (bits 0x3F800000) gives "0000803f".
     */
    fun f32HexLe(v: Float): String {
        val l = java.lang.Float.floatToRawIntBits(v)
        val sb = StringBuilder(8)
        for (i in 0 until 4) {
            val b = (l ushr 8 * i) and 0xFF
            sb.append("0123456789abcdef"[b ushr 4]).append("0123456789abcdef"[b and 0xF])
        }
        return sb.toString()
    }

    /**
     * Hashes the first len bytes of the backing array, ignoring the buffer's position. array()
     * throws for direct or read-only buffers, so pass a heapLe buffer.
     */
    fun sha256Hex(bb: ByteBuffer, len: Int): String {
        val dg = MessageDigest.getInstance("SHA-256")
        dg.update(bb.array(), bb.arrayOffset(), len)
        val h = dg.digest()
        val sb = StringBuilder(64)
        for (byte in h) {
            val b = byte.toInt()
            // The byte is sign-extended to Int, so the high nibble is masked after the shift.
            sb.append("0123456789abcdef"[b ushr 4 and 0xF]).append("0123456789abcdef"[b and 0xF])
        }
        return sb.toString()
    }

    fun heapLe(bytes: Int): ByteBuffer = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Direct buffers have no accessible array, so sha256Hex cannot hash them.
     */
    fun directLe(bytes: Int): ByteBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Fixed text summarising the preprocessing and decode rules; it is not derived from the
     * constants.
     */
    fun spec(): String =
        "recPre: rw=min(320,max(8,floor(48.0*bw/bh+0.5))) nn-sample=floor(double) norm=Double(p)/127.5-1\u2192toFloat pad=0.0f tensorW=320 layout=NCHW decode=ppCtcDecode-faithful(blank>=0.5 skip, first>=0.5 break, strict> argmax, prev=-1 unconditional update, conf=Double sum/nEmit) vocab=[\"\"]+split(\\n)+[\" \"](18711)"
}
