/*
 * Covers four M0Bridge task paths through the callback JSON: writeRgba with its raster output and
 * downscaling, saveText name rules, benchEgress payloads together with ortClose on an unknown
 * handle, and the box-count check that rec tasks apply after parsing gate-boxes.txt.
 */
package com.torromex.m0

import com.torromex.Pages
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task classes M0Bridge runs for writeRgba, saveText, benchEgress and ortClose. */
@RunWith(RobolectricTestRunner::class)
class M0BridgeTasksTest {
    private val app = Pages.m0()
    private val web = Pages.webView(app)
    private val bridge = app.m0Bridge
    private val dir = File(app.cacheDir, "m0")

    private fun call(block: (String) -> Unit): JSONObject = Pages.call(web, "cb", block)

    @Test
    fun writeRgbaWritesTheWorkingRasterAndScalesLargeImages() {
        val png = Pages.image(File(app.cacheDir, "a.png"), 30, 20)
        val big = Pages.image(File(app.cacheDir, "big.png"), 3200, 100)
        // Worked example: 3200 wide is scaled to 3000, a factor of 0.9375, so height 100 becomes
        // 93.75, which is 94. Small images keep their size, and sourceWidth and sourceHeight
        // always report the input.
        for ((uri, size) in listOf(png to listOf(30, 20, 30, 20), big to listOf(3000, 94, 3200, 100))) {
            val r = call { bridge.writeRgba(uri, it) }
            assertTrue(r.toString(), r.getBoolean("ok"))
            assertEquals(size, listOf(r.getInt("w"), r.getInt("h"), r.getInt("sourceWidth"), r.getInt("sourceHeight")))
            val bytes = File(r.getString("path")).readBytes()
            assertEquals(size[0] * size[1] * 4, bytes.size)
            val sha = Pages.digest("SHA-256", bytes)
            assertEquals(sha.take(12), r.getString("sha256Prefix12"))
        }
        File(app.cacheDir, "junk.png").writeText("not an image")
        // A file that does not decode as an image gives read_failed.
        assertEquals("read_failed", call { bridge.writeRgba("file://${app.cacheDir}/junk.png", it) }.getString("reason"))
    }

    @Test
    fun saveTextAppliesItsNameRules() {
        val ok = call { bridge.saveText("notes-1.txt", "读格", it) }
        // Two characters of three UTF-8 bytes each give 6 bytes.
        assertEquals(listOf(2, 6), listOf(ok.getInt("chars"), ok.getInt("bytes")))
        assertEquals("读格", File(dir, "notes-1.txt").readText())
        for (bad in listOf("report-1.json", "../escape.txt")) {
            assertEquals(bad, "bad_name", call { bridge.saveText(bad, "x", it) }.getString("reason"))
        }
        assertFalse(File(app.cacheDir, "escape.txt").exists())
    }

    @Test
    fun benchEgressBuildsHexPayloadsAndOrtCloseReportsUnknownHandles() {
        // The payload is hex digits repeating from 0 to f, cut to the requested 20 characters, and
        // a negative size gives an ok result with 0 characters.
        assertEquals("0123456789abcdef0123", call { bridge.benchEgress("r", 20, it) }.getString("payload"))
        val negative = call { bridge.benchEgress("r", -5, it) }
        assertEquals(listOf(true, 0), listOf(negative.getBoolean("ok"), negative.getInt("chars")))
        // An unknown but well-formed handle is not an error; closed is just false.
        val close = call { bridge.runTask("""{"kind":"ortClose","handle":"none.onnx|cpu|4"}""", it) }
        assertEquals(listOf(true, false), listOf(close.getBoolean("ok"), close.getBoolean("closed")))
    }

    @Test
    fun recTasksParseWhitespaceSeparatedBoxLines() {
        dir.mkdirs()
        // Two valid lines parse, but the count must be 10193, so the task stops with bad_boxes
        // before decoding.
        File(dir, "gate-boxes.txt").writeText("0 a 1 2 10 20 10 19 16\n1 b 5 5 14 14 10 10 48\n")
        val r = call { bridge.runTask("""{"kind":"recDecodeStream","startBox":0,"maxBoxes":1}""", it) }
        assertEquals("bad_boxes", r.getString("reason"))
        assertEquals("框数 2 != 10193", r.getString("message"))
    }
}
