/*
 * Robolectric tests that start the real activity, stand in for the media store with a content
 * provider registered under the media authority, and drive AlbumBridge and RecognizeBridge. Each
 * bridge answers by evaluating a named JavaScript callback, so results are read back from the
 * WebView's last evaluated script after the main looper runs.
 */
package com.torromex

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Album, clipboard and timing jobs through the bridges of the started app. */
@RunWith(RobolectricTestRunner::class)
class AlbumAndAppJobsTest {
    /**
     * A new activity per test instance, so permissions granted in one test do not reach another.
     */
    private val app = Pages.start()
    private val web = Pages.webView(app)
    private val album = app.albumBridge

    /** Plays the media store: one row per image, and its bytes (null: the stream fails). */
    class Media(private val dir: File, private val images: Map<Long, Pair<String, ByteArray?>>) : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every row reports 1200 × 800, whatever the uri or selection.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "width", "height", "_display_name")).apply {
                for ((id, image) in images) addRow(arrayOf(id, 1200, 800, "img$id"))
            }
        override fun getType(uri: Uri) = images[uri.lastPathSegment?.toLongOrNull()]?.first
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // An id absent from the map and null bytes both end in FileNotFoundException.
            val bytes = images[uri.lastPathSegment?.toLongOrNull()]?.second ?: throw FileNotFoundException("$uri")
            // The bytes are written to a cache file because ParcelFileDescriptor.open takes a real
            // file.
            val f = File(dir, "media-${uri.lastPathSegment}").apply { writeBytes(bytes) }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun media(images: Map<Long, Pair<String, ByteArray?>>) =
        ShadowContentResolver.registerProviderInternal("media", Media(app.cacheDir, images).apply {
            attachInfo(app, ProviderInfo().apply { authority = "media" })
        })

    private fun png(w: Int, h: Int) = File(Pages.image(File(app.cacheDir, "src-$w.png"), w, h).removePrefix("file://")).readBytes()

    /**
     * Runs the tasks queued on the main looper, so posted callbacks are evaluated before the
     * checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun permissionRequestReachesTheCallbackOnce() {
        // A callback name containing a space is refused outright: no permission request is made.
        album.requestPermission("bad name")
        idle()
        assertNull(shadowOf(app).lastRequestedPermission)
        assertFalse(album.hasPermission())
        album.requestPermission("onPerm")
        idle()
        val req = shadowOf(app).lastRequestedPermission
        assertEquals(AlbumBridge.ALBUM_PERM_REQUEST, req.requestCode)
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("onPerm(false)", web.lastEvaluatedJavascript)
        album.requestPermission("again")
        idle()
        // Code 1 is ignored, and the empty grant array answers false. The grant that follows
        // leaves again(false) as the last script, so one request yields one callback.
        app.onRequestPermissionsResult(1, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf())
        app.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals("again(false)", web.lastEvaluatedJavascript)

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertTrue(album.hasPermission())
        album.requestPermission("granted")
        idle()
        assertEquals("granted(true)", web.lastEvaluatedJavascript)
    }

    @Test
    fun listImagesGivesThumbnailsAndCountsFailures() {
        // Image 2 has no bytes, so its stream fails: total counts both rows and ok counts only the
        // image that decoded.
        media(mapOf(1L to ("image/png" to png(1200, 800)), 2L to ("image/png" to null)))
        assertFalse(Pages.call(web) { album.listImages(it) }.getBoolean("perm"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val r = Pages.call(web) { album.listImages(it) }
        assertEquals(listOf(true, 2, 1), listOf(r.getBoolean("perm"), r.getInt("total"), r.getInt("ok")))
        val item = r.getJSONArray("list").getJSONObject(0)
        assertEquals("content://media/external/images/media/1", item.getString("u"))
        assertEquals(listOf(1200, 800), listOf(item.getInt("w"), item.getInt("h")))
        val jpeg = Base64.decode(item.getString("t"), Base64.DEFAULT)
        val thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The base64 thumbnail decodes to at most 520 pixels on each side from the 1200 × 800
        // source.
        assertTrue("${thumb.width}x${thumb.height}", thumb.width in 1..520 && thumb.height in 1..520)
    }

    @Test
    fun cacheImageCopiesThePickWithItsExtension() {
        val bytes = png(30, 20)
        // Id 6 is empty JPEG data and id 7 a failing stream; both must end in cb(null).
        media(mapOf(5L to ("image/png" to bytes), 6L to ("image/jpeg" to ByteArray(0)), 7L to ("image/png" to null)))
        album.cacheImage("content://media/external/images/media/5", "cb")
        val js = Pages.awaitScript(web, "cb(\"file:", null)
        // substring(3, length - 1) strips cb( and ), and wrapping the quoted argument in brackets
        // lets JSONArray unescape it.
        val file = File(org.json.JSONArray("[" + js.substring(3, js.length - 1) + "]").getString(0).removePrefix("file://"))
        assertTrue(file.name.endsWith(".png"))
        assertEquals(bytes.toList(), file.readBytes().toList())
        for (id in listOf(6, 7)) {
            // Remembering the previous script makes awaitScript wait for a new cb call instead of
            // matching the old one.
            val before = web.lastEvaluatedJavascript
            album.cacheImage("content://media/external/images/media/$id", "cb")
            assertEquals("cb(null)", Pages.awaitScript(web, "cb(", before))
        }
    }

    @Test
    fun clipboardAndTimingSnapshot() {
        val recognize = app.recognizeBridge
        // An empty clipboard still answers, with the empty string as its text.
        assertEquals("", Pages.call(web) { recognize.getClipboardText(it) }.getString("text"))
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("l", "A1 B2"))
        val clip = Pages.call(web) { recognize.getClipboardText(it) }
        assertEquals(listOf(true, "A1 B2"), listOf(clip.getBoolean("ok"), clip.getString("text")))

        assertTrue(recognize.isOnDeviceReady())
        // While isOnDeviceReady is true, known keys are recorded; an unknown key such as madeUpKey
        // is dropped.
        recognize.markRecognitionTiming("gridApplied")
        recognize.markRecognitionTiming("madeUpKey")
        val snapshot = JSONObject(recognize.recognitionTiming())
        assertTrue(snapshot.has("gridApplied"))
        assertFalse(snapshot.has("madeUpKey"))
        // With onDeviceDelegate null, marks go nowhere and the snapshot is an empty object, and
        // RecognitionFlowTiming does not see the key either.
        recognize.onDeviceDelegate = null
        recognize.markRecognitionTiming("albumJs")
        assertEquals("{}", recognize.recognitionTiming())
        assertFalse(JSONObject(RecognitionFlowTiming.snapshot()).has("albumJs"))
    }
}
