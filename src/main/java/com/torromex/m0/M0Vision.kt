/*
 * Reads text from a rectangle of an RGBA byte image with ML Kit's Latin recognizer and returns
 * each recognized line as a JSON array of box, text and confidence. recognize clamps the box,
 * repacks that region into an ARGB bitmap, smooth-scales it, waits on the recognizer task, then
 * maps each line box back into whole-image coordinates. The recognizer is built on first use and
 * shared across calls; after close, the next recognize builds a fresh one.
 */
package com.torromex.m0

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray

/**
 * M0 · ML Kit 文字识别（拉丁字符识别器，懒加载）。
 * 输入 = RGBA 工作图子矩形（box=[x0,y0,x1,y1]，内部 clamp）· 平滑放大 scale 倍（1..6，
 * 总像素封顶 24M）提升小图字识别率 · 返回文本行 JSON [x0,y0,x1,y1,text,conf]。
 */
class M0Vision {

    @Volatile
    private var recognizer: TextRecognizer? = null

    private fun client(): TextRecognizer = synchronized(this) {
        recognizer ?: TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also {
            recognizer = it
        }
    }

    /** Vision 读字：box=[x0,y0,x1,y1] 为工作图坐标（内部 clamp） */
    fun recognize(rgba: ByteArray, w: Int, h: Int, box: IntArray, scale: Double): JSONArray {
        require(box.size == 4) { "Vision 读字: box 格式错误（须 4 元）" }
        // Clamping keeps each side at least 2 pixels: with w=100 and box[0]=150, x0=98 and x1=100,
        // a 2-pixel width that the 8-pixel check below rejects.
        val x0 = max(0, min(w - 2, box[0]))
        val y0 = max(0, min(h - 2, box[1]))
        val x1 = max(x0 + 2, min(w, box[2]))
        val y1 = max(y0 + 2, min(h, box[3]))
        val cw = x1 - x0
        val ch = y1 - y0
        val s = scale.coerceIn(1.0, 6.0)
        // Example: a 40x20 region at scale 2.5 becomes 100x50, and a scale outside 1..6 is coerced
        // first.
        val tw = (cw * s).roundToInt()
        val th = (ch * s).roundToInt()
        require(cw >= 8 && ch >= 8 && tw.toLong() * th <= 24_000_000L) {
            "Vision 读字: 区域尺寸非法 ${cw}x$ch ×$s"
        }
        require(rgba.size >= w * h * 4) {
            "Vision 读字: 工作图字节不足 ${rgba.size} < ${w * h * 4}"
        }

        // 子矩形 ARGB_8888（逐行逐列拼包，RGBA→ARGB）
        val bmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
        val px = IntArray(cw)
        for (row in 0 until ch) {
            // Byte offset of the row's first pixel in the full image, at four bytes per pixel in
            // R,G,B,A order.
            var o = ((y0 + row) * w + x0) * 4
            for (col in 0 until cw) {
                // `and 0xFF` stops signed bytes of 128..255 from sign-extending into the other
                // channels when shifted.
                val r = rgba[o].toInt() and 0xFF
                val g = rgba[o + 1].toInt() and 0xFF
                val b = rgba[o + 2].toInt() and 0xFF
                val a = rgba[o + 3].toInt() and 0xFF
                px[col] = (a shl 24) or (r shl 16) or (g shl 8) or b
                o += 4
            }
            bmp.setPixels(px, 0, cw, 0, row, cw, 1)
        }
        // createScaledBitmap can return the source itself when the size is unchanged, as at scale
        // 1, so the source is recycled only if a new bitmap was made.
        val scaled = Bitmap.createScaledBitmap(bmp, tw, th, true).also {
            if (it !== bmp) bmp.recycle()
        }
        val out = JSONArray()
        try {
            val task = client().process(InputImage.fromBitmap(scaled, 0))
            // Tasks.await blocks the caller for up to 15 s and throws on timeout or recognizer
            // failure, and it must not be called on the main thread.
            val result = Tasks.await(task, OCR_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // ML Kit 坐标系 = 缩放图 → /s 还原子图 → +偏移映回工作图
            for (block in result.textBlocks) {
                for (line in block.lines) {
                    val b = line.boundingBox ?: continue
                    val text = line.text
                    if (text.isEmpty()) continue
                    val conf = line.confidence
                    out.put(JSONArray().apply {
                        // Example: s=2, x0=10, left=40 gives 40/2+10=30.
                        put((b.left / s + x0).roundToInt())
                        put((b.top / s + y0).roundToInt())
                        put((b.right / s + x0).roundToInt())
                        put((b.bottom / s + y0).roundToInt())
                        put(text)
                        put(conf.toDouble())
                    })
                }
            }
        } finally {
            // Runs even when recognition throws, so the scaled bitmap is always released.
            scaled.recycle()
        }
        return out
    }

    fun close() {
        recognizer?.close()
        recognizer = null
    }

    companion object {
        private const val OCR_TIMEOUT_MS = 15000L
    }
}
