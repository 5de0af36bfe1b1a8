/*
 * Exposes methods to a WebView's JavaScript that check and request the image-read permission, list
 * recent gallery images with small JPEG thumbnails, and copy a chosen image into the app cache.
 * Each result goes back by calling a JavaScript function whose name the page passes in, through
 * evalJs on the UI thread. A permission request is completed in two steps: requestPermission
 * stores the callback name in permCallback, and the host activity must then forward the system
 * result to onPermissionResult. Listing and caching each run on a new background thread.
 */
package com.torromex

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 相册读取桥：用 ContentResolver 直接读 MediaStore 相册（只读），
 * 返回 content:// URI 及小缩略图，或把选中的图复制到 cacheDir。
 *
 *   hasPermission()              -> boolean
 *   requestPermission(cb)        -> cb(true/false)
 *   listImages(cb)               -> cb(JSON String)
 *     {perm, total, ok, list:[{u:contentUri, w, h, t:base64 JPEG 缩略图}]}
 *   cacheImage(uriStr, cb)       -> cb(file:// 路径 或 null)
 */
class AlbumBridge(private val activity: Activity) {

    companion object {
        const val ALBUM_PERM_REQUEST = 10005
        private const val TAG = "AlbumBridge"
        private const val MAX_IMAGES = 200
        /**
         * Target thumbnail edge in pixels; decodeSampled stops downsampling once both sides are at
         * most twice this, 520.
         */
        private const val THUMB_SIZE = 260
    }

    /**
     * READ_MEDIA_IMAGES is requested on API 33 (TIRAMISU) and later, and READ_EXTERNAL_STORAGE
     * before that.
     */
    private fun needPerm(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            android.Manifest.permission.READ_MEDIA_IMAGES
        else android.Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Holds the callback name between requestPermission and onPermissionResult; a later request
     * made before the result arrives replaces it.
     */
    @Volatile private var permCallback: String? = null

    @JavascriptInterface
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, needPerm()) ==
            PackageManager.PERMISSION_GRANTED

    @JavascriptInterface
    fun requestPermission(cb: String) {
        // The name is pasted into evaluated JavaScript source, so only letters, digits, underscore
        // and dot are accepted; any other name returns with no callback at all.
        if (!cb.matches(Regex("^[A-Za-z0-9_.]+$"))) return
        activity.runOnUiThread {
            // When permission is already granted, the page gets true at once, with no system
            // dialog and permCallback left untouched.
            if (hasPermission()) { evalJs("$cb(true)"); return@runOnUiThread }
            permCallback = cb
            ActivityCompat.requestPermissions(activity, arrayOf(needPerm()), ALBUM_PERM_REQUEST)
        }
    }

    /**
     * The host activity must call this from its permission-result handler; other request codes,
     * and results with no pending callback, are ignored.
     */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != ALBUM_PERM_REQUEST) return
        val cb = permCallback ?: return
        // The callback is cleared before replying, so a repeated delivery calls back only once.
        permCallback = null
        // An empty grantResults, as from an interrupted request, counts as denied.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        evalJs("$cb(${granted})")
    }

    @JavascriptInterface
    fun listImages(cb: String) {
        if (!cb.matches(Regex("^[A-Za-z0-9_.]+$"))) return
        Thread {
            // On any failure the page still gets an answer with zero counts and the current
            // permission state.
            val json = try { queryImages() } catch (e: Exception) {
                Log.e(TAG, "listImages fail: ${e.message}")
                JSONObject().put("total", 0).put("ok", 0).put("perm", hasPermission())
                    .put("list", JSONArray()).toString()
            }
            // The JSON is passed as a quoted JavaScript string literal, so the page receives text
            // it must parse itself.
            evalJs("$cb(${JSONObject.quote(json)})")
        }.start()
    }

    private fun queryImages(): String {
        val list = JSONArray()
        var total = 0
        var ok = 0
        // Without permission, no query runs and perm is false.
        if (!hasPermission()) {
            return JSONObject().put("total", 0).put("ok", 0).put("perm", false)
                .put("list", list).toString()
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DISPLAY_NAME
        )
        // Newest first, so the 200-entry cap keeps the most recently added images.
        val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        activity.contentResolver.query(collection, projection, null, null, sort)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val wCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
            val hCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
            // total counts rows examined and ok counts rows with a thumbnail. If 5 of the first
            // 205 rows fail, the loop stops after 205 rows with total 205 and ok 200.
            while (c.moveToNext() && list.length() < MAX_IMAGES) {
                total++
                val id = c.getLong(idCol)
                // The URI is the collection URI with the row id appended; the page gets it as u
                // and can later hand it to cacheImage.
                val uri: Uri = Uri.withAppendedPath(collection, id.toString())
                val thumb = loadThumb(uri, id) ?: run {
                    // At this point total minus ok is the number of failures including this row,
                    // so only the first three failures are logged.
                    if (total - ok <= 3) Log.w(TAG, "thumb fail id=$id")
                    continue
                }
                ok++
                val baos = ByteArrayOutputStream()
                thumb.compress(Bitmap.CompressFormat.JPEG, 82, baos)
                // The bitmap is released once its JPEG bytes are in the buffer.
                thumb.recycle()
                val item = JSONObject()
                item.put("u", uri.toString())
                // Width and height are the MediaStore values for the full image, not the
                // thumbnail's size.
                item.put("w", c.getInt(wCol))
                item.put("h", c.getInt(hCol))
                // NO_WRAP keeps the base64 text on one line.
                item.put("t", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP))
                list.put(item)
            }
        }
        Log.i(TAG, "queryImages total=$total ok=$ok")
        return JSONObject().put("total", total).put("ok", ok).put("perm", true)
            .put("list", list).toString()
    }

    // 缩略图：Q+ 用 loadThumbnail；低版本用 MediaStore.Images.Thumbnails，
    // 再不行或出错时回退为采样解码原图（仍失败则为 null）。
    private fun loadThumb(uri: Uri, id: Long): Bitmap? = try {
        // On Q and later, the resolver builds a thumbnail bounded by 260x260; any exception falls
        // back to decodeSampled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.contentResolver.loadThumbnail(
                uri, android.util.Size(THUMB_SIZE, THUMB_SIZE), null
            )
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Thumbnails.getThumbnail(
                activity.contentResolver, id,
                MediaStore.Images.Thumbnails.MINI_KIND, null
            ) ?: decodeSampled(uri)
        }
    } catch (e: Exception) {
        decodeSampled(uri)
    }

    private fun decodeSampled(uri: Uri): Bitmap? {
        return try {
            // The first pass reads only the image bounds. That stream is consumed, so the second
            // decode opens a new one.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            activity.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
            var s = 1
            // s doubles until both sides fit within 520. Example: 4000x3000 gives s = 2, 4, then
            // 8, and decodes to 500x375.
            while (opts.outWidth / s > THUMB_SIZE * 2 || opts.outHeight / s > THUMB_SIZE * 2) s *= 2
            val o2 = BitmapFactory.Options().apply { inSampleSize = s }
            activity.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, o2)
            }
        } catch (e: Exception) { null }
    }

    /**
     * 把用户选中的 content:// 图片复制到 App 私有 cacheDir 的文件，
     * 回调 file:// 绝对路径；读取失败或文件为空时回调 null。
     */
    @JavascriptInterface
    fun cacheImage(uriStr: String, cb: String) {
        if (!cb.matches(Regex("^[A-Za-z0-9_.]+$"))) return
        // The timing marks are set when the copy is queued, when the thread starts, and when it
        // finishes, whether or not the copy succeeded.
        RecognitionFlowTiming.mark("albumCacheQueued")
        Thread {
            RecognitionFlowTiming.mark("albumCacheStarted")
            val path = try {
                val uri = Uri.parse(uriStr)
                val mime = activity.contentResolver.getType(uri) ?: ""
                // A missing or unrecognised MIME type falls back to the jpg extension.
                val ext = when {
                    mime.contains("png") -> "png"
                    mime.contains("webp") -> "webp"
                    else -> "jpg"
                }
                val out = java.io.File(
                    activity.cacheDir, "album_pick_${System.currentTimeMillis()}.$ext"
                )
                // If no input stream is returned, nothing is written and the file does not exist,
                // so length() is 0 and the result is null.
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    out.outputStream().use { output -> input.copyTo(output) }
                }
                if (out.length() > 0) "file://${out.absolutePath}" else null
            } catch (e: Exception) {
                Log.e(TAG, "cacheImage fail: ${e.message}")
                null
            }
            RecognitionFlowTiming.mark("albumFileReady")
            // A path is sent as a quoted string; a failure sends JavaScript null.
            evalJs("$cb(${if (path == null) "null" else JSONObject.quote(path)})")
        }.start()
    }

    private fun evalJs(js: String) {
        activity.runOnUiThread {
            // If the WebView is not found, the script is silently dropped; otherwise
            // evaluateJavascript runs from the view's own queue.
            val wv = activity.findViewById<android.webkit.WebView>(R.id.webView) ?: return@runOnUiThread
            wv.post { wv.evaluateJavascript(js, null) }
        }
    }
}
