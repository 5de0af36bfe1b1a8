/*
 * Drives RecognizeBridge's cloud methods from a Robolectric activity against a local GatewayStub,
 * which serves files from the cache "served" directory and counts requests. Pages.call runs a
 * bridge method with a callback name and returns the JSON the bridge delivers as a JSONObject. The
 * field initialisers build, in order, the activity, its WebView, the bridge, the served directory
 * and a started stub, so each test instance gets its own gateway, and stop shuts it down
 * afterwards. errorPaths changes the stub's acceptUploads flag and the gateway system property to
 * reach each failure reason.
 */
package com.torromex

import android.os.Looper
import com.torromex.stubs.GatewayStub
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cloud recognition, feedback and the HTTP helpers, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecognizeBridgeCloudTest {
    private val app = Pages.start()
    private val web = Pages.webView(app)
    private val bridge = app.recognizeBridge
    /**
     * The directory must exist before the stub is started on it, because the download tests write
     * files here and then fetch them under /files/.
     */
    private val served = File(app.cacheDir, "served").apply { mkdirs() }
    private val gateway = GatewayStub(served).start()
    private val image = File(app.cacheDir, "pick.png")
    private val uri = Pages.image(image, 40, 30)

    @After
    fun stop() = gateway.stop()

    private fun call(block: (String) -> Unit): JSONObject = Pages.call(web, "cb", block)

    @Test
    fun uploadAndRecognizeRunsTheThreeSteps() {
        val r = call { bridge.uploadAndRecognize(uri, it) }
        assertTrue(r.toString(), r.getBoolean("ok"))
        val bytes = image.readBytes()
        val fp = Pages.digest("SHA-256", bytes)
        // Both byte counts equal the file length, and localFp is the first 12 characters of the
        // same SHA-256 hex digest.
        assertEquals(listOf(bytes.size, bytes.size), listOf(r.getInt("bytes"), r.getInt("localBytes")))
        assertEquals(fp, r.getString("sha256"))
        assertEquals(fp.take(12), r.getString("localFp"))
        assertEquals(listOf(40, 30), listOf(r.getInt("width"), r.getInt("height")))
        assertEquals(3, gateway.requests.get())
    }

    @Test
    fun adjAndLegendCarryTheirFieldsToRecognize() {
        val adj = call { bridge.uploadAndRecognizeAdj(uri, """{"cols":10,"rows":8}""", it) }
        assertEquals(10, adj.getJSONObject("request").getJSONObject("geomOverride").getInt("cols"))
        val legend = call { bridge.uploadAndRecognizeLegend(uri, """{"cols":4}""", """{"x":1,"y":2}""", true, it) }
        val req = legend.getJSONObject("request")
        assertTrue(req.getBoolean("legendOnly"))
        assertTrue(req.getBoolean("keepForTraining"))
        assertEquals(4, req.getJSONObject("geom").getInt("cols"))
        assertEquals(2, req.getJSONObject("legendBox").getInt("y"))
    }

    @Test
    fun feedbackUploadsTheImageWhenGivenOne() {
        val withImage = call { bridge.uploadFeedback(uri, """{"diff":[1,2]}""", "tok", it) }
        assertTrue(withImage.toString(), withImage.getBoolean("hasFileID"))
        assertTrue(withImage.getString("fileID").startsWith("cloud://"))
        // An empty uri sends feedback with no image, so the result has hasFileID false and no
        // fileID key at all.
        val without = call { bridge.uploadFeedback("", """{"diff":[]}""", "tok", it) }
        assertFalse(without.getBoolean("hasFileID"))
        assertFalse(without.has("fileID"))
        // The stub stores each feedback body under the id it returns, so the token can be read
        // back by that id.
        assertEquals("tok", gateway.feedback.getValue(without.getString("id")).getString("token"))
    }

    @Test
    fun httpGetTextAndDownloadImage() {
        File(served, "page.html").writeText("<p>hi</p>")
        image.copyTo(File(served, "img.png"))
        File(served, "empty.png").writeBytes(ByteArray(0))
        val page = call { bridge.httpGetText("${gateway.origin}/files/page.html", it) }
        assertEquals(listOf(true, 200, "<p>hi</p>"), listOf(page.getBoolean("ok"), page.getInt("code"), page.getString("text")))
        val missing = call { bridge.httpGetText("${gateway.origin}/files/none.html", it) }
        assertEquals(listOf(false, 404), listOf(missing.getBoolean("ok"), missing.getInt("code")))

        val got = call { bridge.downloadImage("${gateway.origin}/files/img.png", it) }
        val file = File(android.net.Uri.parse(got.getString("uri")).path!!)
        // Downloads land in cache/xhs and keep the .png extension of the source name.
        assertEquals(File(app.cacheDir, "xhs"), file.parentFile)
        assertTrue(file.name.endsWith(".png"))
        assertEquals(image.readBytes().toList(), file.readBytes().toList())
        for (bad in listOf("none.png", "empty.png")) {
            assertEquals("download_failed", call { bridge.downloadImage("${gateway.origin}/files/$bad", it) }.getString("reason"))
        }
    }

    @Test
    fun errorPaths() {
        // With uploads refused, the recognize call stops with upload_meta_failed.
        gateway.acceptUploads = false
        assertEquals("upload_meta_failed", call { bridge.uploadAndRecognize(uri, it) }.getString("reason"))
        File(app.cacheDir, "empty.png").writeBytes(ByteArray(0))
        assertEquals("read_failed", call { bridge.uploadAndRecognize("file://${app.cacheDir}/empty.png", it) }.getString("reason"))

        // A bad callback name: the three requests run and the worker posts, but no script is evaluated.
        gateway.acceptUploads = true
        // Runs any pending main-thread work first, so the wait below sees only what this call
        // posts.
        val main = shadowOf(Looper.getMainLooper()).apply { idle() }
        val before = gateway.requests.get()
        val script = web.lastEvaluatedJavascript
        bridge.uploadAndRecognize(uri, "alert(1);x")
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds until all three requests have arrived and the main looper has
        // something queued.
        while ((gateway.requests.get() < before + 3 || main.isIdle) && System.currentTimeMillis() < end) Thread.sleep(5)
        main.idle()
        assertEquals(before + 3, gateway.requests.get())
        // The same script object as before the call means the bridge posted work but evaluated
        // nothing for the bad callback name.
        assertSame(script, web.lastEvaluatedJavascript)

        // Stopping the stub while the property still points at its old address makes the call fail
        // with network_error, and an empty property gives not_configured.
        val address = gateway.baseUrl
        gateway.stop()
        System.setProperty(GatewayStub.GATEWAY_PROPERTY, address)
        assertEquals("network_error", call { bridge.uploadAndRecognize(uri, it) }.getString("reason"))
        System.setProperty(GatewayStub.GATEWAY_PROPERTY, "")
        assertEquals("not_configured", call { bridge.uploadAndRecognize(uri, it) }.getString("reason"))
    }
}
