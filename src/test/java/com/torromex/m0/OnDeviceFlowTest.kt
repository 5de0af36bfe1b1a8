/*
 * Runs on-device recognition end to end under Robolectric by playing the hidden host page from
 * outside it. The test loads the page into the delegate's host WebView and answers its readiness
 * probe. It then reads the request the host evaluated, calls the page's "M0" interface to get
 * pixels, and posts stage and result events back through the "M0LaneHost" callback. Answers and
 * progress are read from the scripts evaluated on the main WebView. Each step relies on the one
 * before it: recognize, loadHost, request, writeRgba, then events.
 */
package com.torromex.m0

import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.webkit.WebView
import com.torromex.MainActivity
import com.torromex.Pages
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * On-device recognition end to end: RecognizeBridge -> M0LaneHost -> M0NativeGridReader. The
 * test plays the hidden host page through what M0LaneHost registers on it.
 */
@RunWith(RobolectricTestRunner::class)
class OnDeviceFlowTest {
    private val app: MainActivity = Pages.start()
    private val main = Pages.webView(app)
    private val delegate = app.recognizeBridge.onDeviceDelegate as M0LaneHost.Delegate
    /**
     * In the grid below, cell i sits at column i % 6 and row i / 6, and takes code index (row +
     * column) % 4. For example, i = 7 is row 1, column 1, index 2, so "C3". This gives counts A1
     * 7, B2 6, C3 6 and D4 6, which is 25 beads.
     */
    private val codes = mapOf(
        "A1" to Color.rgb(200, 30, 30), "B2" to Color.rgb(30, 160, 60), "C3" to Color.rgb(40, 60, 200), "D4" to Color.rgb(240, 200, 20),
    )
    // 6 x 5 cells, a column of blanks at the right
    private val grid = List(30) { i -> if (i % 6 == 5) null else codes.keys.elementAt((i / 6 + i % 6) % 4) }

    /**
     * Advances the main looper's clock by ms and runs what falls due; with 0 it runs only work
     * that is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Draws the grid as an image with 20*scale-pixel cells and a 20*scale margin. Scale 1 gives
     * 160 x 140 and scale 20 gives 3200 x 2800.
     */
    private fun beads(name: String, scale: Int): String =
        Pages.image(File(app.cacheDir, name), 6 * 20 * scale + 40 * scale, 5 * 20 * scale + 40 * scale) { c ->
            for ((i, code) in grid.withIndex()) {
                if (code == null) continue
                // At scale 1, cell 7 starts at (40, 40).
                val x = (20 + (i % 6) * 20f) * scale; val y = (20 + (i / 6) * 20f) * scale
                c.drawRect(x, y, x + 20 * scale, y + 20 * scale, Paint().apply { color = codes.getValue(code) })
            }
        }

    /**
     * The host WebView exists only after a recognize call has reached the delegate; before that,
     * the !! throws.
     */
    private fun host(): WebView = delegate.host!!

    /** Plays the host page's load and its readiness probe. */
    private fun loadHost(ready: Boolean) {
        val web = host()
        Pages.load(web, "file:///android_asset/m0/lane-host.html")
        // Answers the last evaluated script, the readiness probe; only "shim" follows ready, while
        // the other three flags are always true.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(
            JSONObject().put("shim", ready).put("driver", true).put("bridge", true).put("tensorFiles", true).toString())
    }

    /** The request M0LaneHost sent to window.__laneHostRun. */
    private fun request(): JSONObject {
        // Gives posted work 200 ms of looper time so the run request has been evaluated on the
        // host.
        idle(200)
        val js = shadowOf(host()).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.__laneHostRun("))
        // The argument is a quoted JSON string, so wrapping it as a one-element array unquotes it.
        // For example, window.__laneHostRun("{\"id\":1}"); yields {"id":1}.
        return JSONObject(JSONArray("[" + js.removePrefix("window.__laneHostRun(").removeSuffix(");") + "]").getString(0))
    }

    /** The page's writeRgba call through its "M0" interface. */
    private fun writeRgba(uri: String): JSONObject {
        val m0 = shadowOf(host()).getJavascriptInterface("M0")
        // The interface comes back untyped, so writeRgba is called reflectively with "rgbaDone" as
        // the callback name the page would pass.
        m0.javaClass.getMethod("writeRgba", String::class.java, String::class.java).apply { isAccessible = true }.invoke(m0, uri, "rgbaDone")
        return Pages.quotedArg(Pages.awaitScript(shadowOf(host()), "rgbaDone(", null))
    }

    private fun event(kind: String, payload: JSONObject) =
        (shadowOf(host()).getJavascriptInterface("M0LaneHost") as M0LaneHost.Delegate.HostCallback)
            .onEvent(JSONObject().put("kind", kind).put("payload", payload).toString())

    /** The legend's swatch colours, under the keys that [key] gives. */
    private fun swatches(key: (String) -> String = { it }) =
        JSONObject(codes.entries.associate { (code, c) -> key(code) to JSONArray(listOf(Color.red(c), Color.green(c), Color.blue(c))) })

    /**
     * With scale 1 the first cell starts 20 pixels in and cells are 20 apart, so origin also
     * serves as pitch.
     */
    private fun prepare(rgba: JSONObject, origin: Double, swatches: JSONObject?) = JSONObject()
        .put("cols", 6).put("rows", 5).put("originX", origin).put("originY", origin)
        .put("pitchX", origin).put("pitchY", origin).put("prepareOnly", true)
        .put("imageW", rgba.getInt("w")).put("imageH", rgba.getInt("h"))
        .put("legend", JSONObject(codes.keys.associateWith { c -> grid.count { it == c } }))
        .put("legendQtyOcr", JSONArray(codes.keys))
        .putOpt("swatches", swatches)

    private fun result(cb: String): JSONObject {
        val js = Pages.awaitScript(main, "if(window[\"$cb\"])", null)
        // Strips the call around the answer and unquotes it the same way request does.
        return JSONObject(JSONArray("[" + js.substringAfter("window[\"$cb\"](").removeSuffix(");") + "]").getString(0))
    }

    /** The answer's grid, a blank cell as null. */
    private fun cells(r: JSONObject) = (0 until 30).map { r.getJSONArray("grid").opt(it).takeUnless { v -> v == JSONObject.NULL } }

    /**
     * Valid only while the main WebView's last script is the onProgress call.
     */
    private fun progress(): String = JSONObject(JSONArray("[" + main.lastEvaluatedJavascript
        .substringAfter("window[\"onProgress\"](").removeSuffix(");") + "]").getString(0)).getString("stage")

    private fun recognize(uri: String, cb: String) {
        app.recognizeBridge.uploadAndRecognizeOnDevice(uri, "onProgress", cb)
        idle()
    }

    /** A whole run as the host page plays it; the page measures on the working raster. */
    private fun run(uri: String, swatches: JSONObject?, origin: (JSONObject) -> Double = { 20.0 }): JSONObject {
        recognize(uri, "onResult")
        // Before the host page exists, the run reports the pixels stage.
        assertEquals("lane:pixels", progress())
        loadHost(true)
        val req = request()
        assertTrue(req.getBoolean("prepareOnly"))
        val rgba = writeRgba(uri)
        event("stage", JSONObject().put("stage", "prep"))
        // Lets the stage event reach the main WebView before its progress is read.
        idle()
        assertEquals("lane:prep", progress())
        // The request's id ties this answer to the pending run.
        event("result", JSONObject().put("id", req.getInt("id")).put("ok", true).put("uri", uri)
            .put("prepare", prepare(rgba, origin(rgba), swatches)).put("rgba", rgba))
        return result("onResult")
    }

    @Test
    fun swatchRouteReadsTheExactGrid() {
        val uri = beads("beads.png", 1)
        val r = run(uri, swatches())
        assertTrue(r.toString(), r.getBoolean("ok"))
        assertEquals("swmatch", r.getString("route"))
        assertEquals(grid, cells(r))
        // 25 filled cells, the 5 blanks of the right column, and nothing unread.
        assertEquals(listOf(25, 5, 0), listOf(r.getInt("filled"), r.getInt("blankN"), r.getInt("unreadN")))
        assertTrue(r.getJSONObject("conservation").getBoolean("consistent"))
        val bytes = File(app.cacheDir, "beads.png").readBytes()
        // The local fingerprint is the first 12 characters of the SHA-256 digest of the image
        // file's bytes.
        assertEquals(Pages.digest("SHA-256", bytes).take(12),
            r.getString("localFp"))
    }

    @Test
    fun swatchKeysInAnotherFormKeepTheDeclaredColourOverAnUndeclaredTwin() {
        // "a01" is the legend's A1; "A9", not declared, is nearly the same red
        val sw = swatches { if (it == "A1") "a01" else it }.put("A9", JSONArray(listOf(201, 31, 30)))
        val r = run(beads("beads.png", 1), sw)
        assertEquals(grid, cells(r))
    }

    @Test
    fun largeImageIsReadScaledAndMappedBackToSourcePixels() {
        val uri = beads("big.png", 20)
        // The source origin is 20 * 20 = 400, so the page gives it in working-raster pixels. If w
        // is half of sourceWidth, 200 is sent, and the answer must map it back to 400 in source
        // pixels.
        val r = run(uri, swatches()) { rgba -> 400.0 * rgba.getInt("w") / rgba.getInt("sourceWidth") }
        assertTrue(r.toString(), r.getBoolean("ok"))
        assertEquals(grid, cells(r))
        // These are the beads image's size at scale 20.
        assertEquals(listOf(3200, 2800), listOf(r.getInt("imageW"), r.getInt("imageH")))
        for (key in listOf("originX", "originY", "pitchX", "pitchY")) assertEquals(key, 400.0, r.getDouble(key), 1e-6)
    }

    @Test
    fun readerRouteEndsInTheUnreadableGridAnswer() {
        // With no swatches the swatch route is not taken, and the reader route fails on unread
        // cells while still accounting for all 30.
        val r = run(beads("beads.png", 1), null)
        assertEquals(listOf(false, true, "unread_limit"), listOf(r.getBoolean("ok"), r.getBoolean("readFailed"), r.getString("reason")))
        assertEquals("dedicated-cell", r.getString("cellReader"))
        assertEquals(30, r.getInt("filled") + r.getInt("blankN") + r.getInt("unreadN"))
    }

    @Test
    fun busyStaleFailedEmptyAndNotReadyRuns() {
        val uri = beads("beads.png", 1)
        recognize(uri, "first")
        loadHost(true)
        val id = request().getInt("id")
        // The first run still holds the host, so this one is refused at once.
        recognize(uri, "second")
        assertEquals("host_busy", result("second").getString("reason"))
        // An answer under another id does not complete the first run; the matching one does.
        event("result", JSONObject().put("id", id + 7).put("ok", false).put("reason", "stale"))
        event("result", JSONObject().put("id", id).put("ok", false).put("reason", "lane_no_grid"))
        assertEquals("lane_no_grid", result("first").getString("reason"))

        recognize(uri, "third")
        // The host is already loaded, so no probe is played; an ok answer without "prepare" is
        // refused.
        event("result", JSONObject().put("id", request().getInt("id")).put("ok", true))
        assertEquals("no_prepare_payload", result("third").getString("reason"))

        loadHost(false)
        recognize(uri, "fourth")
        // The probe reported shim false, so the run waits out the readiness delay before
        // answering.
        idle(5400)
        assertEquals("host_not_ready", result("fourth").getString("reason"))
    }
}
