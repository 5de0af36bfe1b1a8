/*
 * Turns the image at a content URI into a raw RGBA file, cache/m0/working.rgba, at most 3000
 * pixels on its longest side. It reads the bounds, decodes with power-of-two subsampling, scales
 * the remainder exactly, then streams rows to disk while hashing them. An unreadable image or an
 * OutOfMemoryError returns bridge.fail, and success updates the bridge's working size.
 */
package com.torromex.m0

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.torromex.RecognitionFlowTiming

import java.io.File
import java.security.MessageDigest

import kotlin.math.roundToInt

import org.json.JSONObject

internal class WriteRgbaTask(private val uriStr: String, private val bridge: M0Bridge) : () -> JSONObject {
  override fun invoke(): JSONObject {
    RecognitionFlowTiming.mark("rgbaStarted")
    val ts = System.nanoTime()
    // 取流解码 + 最长边 ≤3000 缩放 + RGBA 落盘
    val t1 = System.nanoTime()
    val uri = Uri.parse(uriStr)
    val resolver = bridge.activity.contentResolver
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Bounds-only pass: if the stream cannot be opened or decoded, the sizes stay non-positive and
    // the check below returns read_failed.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    val origW = opts.outWidth
    val origH = opts.outHeight
    if (origW <= 0 || origH <= 0) return bridge.fail("read_failed", "无法读取所选图片尺寸")
    // 最长边 ≤ 3000：解码期先用 inSampleSize 按 2^n 降采，余量再精确缩放
    val longest = maxOf(origW, origH)
    // Never upscales: 6000x4000 gives a scale of 0.5 and output of 3000x2000, while 1200x800 keeps
    // a scale of 1.
    val scale = kotlin.math.min(1.0, 3000.0 / longest)
    val outW = (origW * scale).roundToInt().coerceAtLeast(1)
    val outH = (origH * scale).roundToInt().coerceAtLeast(1)
    val decodeOpts = BitmapFactory.Options().apply {
      inPreferredConfig = Bitmap.Config.ARGB_8888
      // Takes the largest power of two not above the ratio: a longest side of 9000 gives 3, then
      // 2, and anything under 3000 gives 0, coerced to 1.
      inSampleSize = Integer.highestOneBit(longest / 3000).coerceAtLeast(1)  // 解码期先 2^n 降采
    }
    // Reopens the URI because the bounds pass consumed its stream; a null stream or failed decode
    // becomes read_failed.
    val bmp = try { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) } }
      catch (oom: OutOfMemoryError) { return bridge.fail("oom", "解码即 OOM：${oom.message}") }
      ?: return bridge.fail("read_failed", "无法解码所选图片")
    // 降采后的余量缩放到目标尺寸——分配失败返回 oom 错误而非闪退
    val resized = if (bmp.width == outW && bmp.height == outH) bmp
      else try { Bitmap.createScaledBitmap(bmp, outW, outH, true) }
        catch (oom: OutOfMemoryError) { return bridge.fail("oom", "解码即 OOM：${oom.message}") }
        finally { bmp.recycle() }
    val tRead = bridge.ms(t1)
    val w = resized.width
    val h = resized.height
    val dir = File(bridge.activity.cacheDir, "m0")
    dir.mkdirs()
    val outFile = File(dir, "working.rgba")
    val tw = System.nanoTime()
    val sha = MessageDigest.getInstance("SHA-256")
    try {
      val row = IntArray(w)
      // Four bytes per pixel, so 3000x2000 writes 24,000,000 bytes.
      val rowBytes = ByteArray(w * 4)
      outFile.outputStream().use { os ->
        for (y in 0 until h) {
          resized.getPixels(row, 0, w, 0, y, w, 1)
          for (x in 0 until w) {
            val c = row[x]; val o = x * 4
            // getPixels yields ARGB ints; this reorders each pixel to R, G, B, A bytes, with alpha
            // last.
            rowBytes[o] = ((c shr 16) and 0xFF).toByte(); rowBytes[o + 1] = ((c shr 8) and 0xFF).toByte()
            rowBytes[o + 2] = (c and 0xFF).toByte(); rowBytes[o + 3] = ((c shr 24) and 0xFF).toByte()
          }
          sha.update(rowBytes); os.write(rowBytes)
        }
      }
    } catch (oom: OutOfMemoryError) { return bridge.fail("oom", "落盘过程 OOM：${oom.message}") }
    finally { resized.recycle() }
    val tWrite = bridge.ms(tw)
    bridge.workingW = w; bridge.workingH = h; bridge.workingRgba = null
    RecognitionFlowTiming.mark("rgbaEnded")
    return JSONObject().put("path", outFile.absolutePath).put("w", w).put("h", h)
      .put("sourceWidth", origW).put("sourceHeight", origH).put("bytes", outFile.length()).put("byteOrder", "RGBA")
      .put("sha256Prefix12", bridge.hex(sha.digest()).substring(0, 12))
      .put("decodeMs", tRead).put("writeMs", tWrite).put("totalMs", bridge.ms(ts))
  }
}
