/*
 * Loads bundled ONNX models through M0Bridge runTask and the lane jobs to check session pooling,
 * batch inference, the shim handle protocol with its run counters, and laneDet/laneRead. Here the
 * cell model's outputs are all zero with confidence 1/229, so tests assert shapes, counts, hashes
 * of zero outputs and error reasons rather than recognition results. laneDet and laneRead answer
 * through window resolver scripts that the test awaits, and both work on the raster from the
 * latest writeRgba.
 */
package com.torromex.m0

import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import com.torromex.Pages
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The placeholder models, through the m0 jobs that load them. */
@RunWith(RobolectricTestRunner::class)
class M0ModelsTest {
    private val app = Pages.m0()
    private val web = Pages.webView(app)
    private val bridge = app.m0Bridge
    private val dir = File(app.cacheDir, "m0").apply { mkdirs() }

    private fun task(json: String): JSONObject = Pages.call(web) { bridge.runTask(json, it) }


    /**
     * Base64 of the given number of zero floats, 4 bytes each.
     */
    private fun zerosB64(floats: Int) = Base64.encodeToString(ByteArray(floats * 4), Base64.NO_WRAP)

    @Test
    fun sessionLoadsAModelAndRefusesABadEpAMissingModelAndAnIllegalName() {
        assertTrue(task("""{"kind":"session","model":"color_cnn5.onnx"}""").getBoolean("ok"))
        // loading it again replaces the pooled session and closes the one it replaces
        val first = M0Ort.pooled("color_cnn5.onnx", "cpu", 4)!!
        assertTrue(task("""{"kind":"session","model":"color_cnn5.onnx"}""").getBoolean("ok"))
        // Loading the same model again closes the old pooled session, so reading from it throws.
        assertThrows(IllegalStateException::class.java) { first.inputInfo }
        val matrix = task("""{"kind":"sessions","model":"color_cnn5.onnx","eps":["cpu","bogus"]}""")
        assertEquals(1, matrix.getInt("okCount"))
        // Each EP is tried separately, so bogus fails with session_error while cpu still counts as
        // ok.
        assertEquals("session_error", matrix.getJSONArray("attempts").getJSONObject(1).getString("reason"))
        assertEquals("task_error", task("""{"kind":"session","model":"missing.onnx"}""").getString("reason"))
        // A model name with a path is refused with the asserted message.
        assertTrue(task("""{"kind":"session","model":"../lane/x.onnx"}""").getString("message").contains("非法模型名"))
    }

    @Test
    fun synthAndGridGiveEqualLogits() {
        val synth = task("""{"kind":"synth","batch":2,"fullFor":1}""")
        // fullFor 1 returns the full 229 logits for one sample only.
        assertEquals("[2,229]", synth.getJSONArray("outShape").toString())
        val logits = synth.getJSONObject("logits")
        assertEquals(1.0 / 229, logits.getJSONArray("perSample").getJSONObject(1).getDouble("conf"), 1e-9)
        assertEquals(229, logits.getJSONArray("fullLogits").getJSONArray(0).length())
        assertEquals("bad_task", task("""{"kind":"synth","batch":0}""").getString("reason"))

        File(dir, "cells.rgba").writeBytes(ByteArray(40 * 30 * 4) { 90 })
        // Four cells in batches of 3 give 2 batches. Each line starts with the cell index and ends
        // with the confidence as the 16 hex digits of its raw double bits.
        val grid = task("""{"kind":"grid","path":"cells.rgba","cols":2,"rows":2,"originX":0,"originY":0,
            "pitchX":20,"pitchY":20,"width":40,"height":30,"batch":3}""")
        assertTrue(grid.toString(), grid.getBoolean("ok"))
        assertEquals(2, grid.getInt("batches"))
        val conf = "%016x".format((1.0 / 229).toRawBits())
        assertEquals((0..3).map { "$it 0 1 $conf" }, File(dir, "grid-argmax.txt").readLines())
        assertEquals("bad_task", task("""{"kind":"grid","path":"cells.rgba","cols":1,"rows":1,"originX":0,
            "originY":0,"pitchX":1,"pitchY":1,"width":40,"height":30,"batch":600}""").getString("reason"))
    }

    @Test
    fun shimCreatesRunsDecodesCountsAndCloses() {
        // Clears the pool and the counters so the stats below start from zero.
        task("""{"kind":"closeSessions"}""")
        task("""{"kind":"shimStats","reset":true}""")
        val created = task("""{"kind":"ortCreate","model":"cellcnn_v10c.onnx"}""")
        val handle = created.getString("handle")
        assertEquals("cellcnn_v10c.onnx|cpu|4", handle)
        assertEquals("[\"logits\"]", created.getJSONArray("outputNames").toString())
        File(dir, "shim-in-a.f32").writeBytes(ByteArray(27648 * 4))
        // The same zero input is fed in three ways: inline base64, synth, and a file in cache/m0.
        val feeds = listOf(
            """{"name":"cells","dims":[1,3,96,96],"b64":"${zerosB64(27648)}"}""",
            """{"name":"cells","dims":[1,3,96,96],"synth":true}""",
            """{"name":"cells","dims":[1,3,96,96],"file":"shim-in-a.f32"}""",
        )
        for (feed in feeds) {
            val run = task("""{"kind":"ortRun","handle":"$handle","runTwice":true,"head":4,"feeds":[$feed]}""")
            assertTrue(run.toString(), run.getBoolean("ok"))
            val out = run.getJSONArray("outputs").getJSONObject(0)
            // Each output is 229 zero floats, and runTwice gives the same hash both times.
            assertEquals(Pages.digest("SHA-256", ByteArray(229 * 4)), out.getString("sha256"))
            assertEquals("[\"00000000\",\"00000000\",\"00000000\",\"00000000\"]", out.getJSONArray("head").toString())
            assertEquals(4, out.getJSONArray("tail").length())
            assertTrue(run.getBoolean("runTwiceSameSha"))
        }
        // A file feed is deleted after the run.
        assertFalse(File(dir, "shim-in-a.f32").exists())

        val rec = task("""{"kind":"ortCreate","model":"ppocrv6_rec_infer.onnx"}""").getString("handle")
        // 46080 zero floats decode to empty text, while 8 floats give shape_mismatch.
        val ctc = task("""{"kind":"recCtc","handle":"$rec","b64":"${zerosB64(46080)}"}""")
        assertTrue(ctc.toString(), ctc.getBoolean("ok"))
        assertEquals("", ctc.getString("text"))
        assertEquals(0, ctc.getInt("nEmit"))
        assertEquals("shape_mismatch", task("""{"kind":"recCtc","handle":"$rec","b64":"${zerosB64(8)}"}""").getString("reason"))

        val stats = task("""{"kind":"shimStats"}""")
        // Each ortRun counts once even with runTwice, and the recCtc run brings allRuns to 4.
        assertEquals(3, stats.getJSONObject("models").getJSONObject("cellcnn_v10c.onnx").getInt("runs"))
        assertEquals(4, stats.getInt("allRuns"))
        assertEquals(0, task("""{"kind":"shimStats","reset":true}""").getInt("allRuns"))
        assertEquals(0, task("""{"kind":"shimStats"}""").getJSONObject("models").length())

        assertTrue(task("""{"kind":"ortClose","handle":"$handle"}""").getBoolean("closed"))
        // Closing the same handle twice reports closed false the second time.
        assertFalse(task("""{"kind":"ortClose","handle":"$handle"}""").getBoolean("closed"))
        val closed = task("""{"kind":"closeSessions"}""")
        // Only the rec session was still pooled. After closeSessions its handle gives no_session,
        // while a handle that does not parse gives bad_task.
        assertEquals(listOf(1, 0), listOf(closed.getInt("closed"), closed.getInt("poolSize")))
        assertEquals("no_session", task("""{"kind":"ortRun","handle":"$rec","feeds":[${feeds[1]}]}""").getString("reason"))
        assertEquals("bad_task", task("""{"kind":"ortRun","handle":"nope","feeds":[${feeds[1]}]}""").getString("reason"))
        assertEquals("bad_task", task("""{"kind":"ortClose","handle":"a|b"}""").getString("reason"))
    }

    @Test
    fun laneDetFindsStrokesAndLaneReadDecodesInBoxOrder() {
        val blank = Pages.image(File(app.cacheDir, "blank.png"), 320, 200)
        val inked = Pages.image(File(app.cacheDir, "ink.png"), 320, 200) {
            it.drawRect(40f, 60f, 200f, 90f, Paint().apply { color = Color.BLACK })
        }
        fun det(): JSONObject {
            bridge.laneDet("""{"id":7,"box":[0,0,320,200],"T":64}""")
            return Pages.resolved(Pages.awaitScript(web, "window.__ppLaneDetResolve(7,", null))
        }
        assertTrue(Pages.call(web) { bridge.writeRgba(blank, it) }.getBoolean("ok"))
        // A blank raster gives no boxes, and the inked one yields a single box enclosing the drawn
        // rectangle.
        assertEquals(0, det().getJSONArray("boxes").length())
        assertTrue(Pages.call(web) { bridge.writeRgba(inked, it) }.getBoolean("ok"))
        val boxes = det().getJSONArray("boxes")
        assertEquals(1, boxes.length())
        val b = boxes.getJSONArray(0)
        assertTrue(b.toString(), b.getInt(0) <= 40 && b.getInt(1) <= 60 && b.getInt(2) >= 199 && b.getInt(3) >= 89)

        fun read(body: String): JSONObject {
            bridge.laneRead("""{"id":3,$body}""")
            return Pages.resolved(Pages.awaitScript(web, "window.__ppLaneReadResolve(3,", null))
        }
        // Three boxes with batchSize 2 take 2 batches, and the results keep the input box order.
        val ok = read(""""boxes":[[40,60,200,90],[0,0,50,20],[10,10,300,100]],"batchSize":2""")
        assertTrue(ok.toString(), ok.getBoolean("ok"))
        assertEquals(2, ok.getInt("batches"))
        assertEquals(3, ok.getJSONArray("results").length())
        assertEquals("", ok.getJSONArray("results").getJSONObject(2).getString("text"))
        assertEquals(0, read(""""boxes":[]""").getInt("batches"))
        for (bad in listOf(""""boxes":[[0,0,10,10]],"textWidth":100""", """"boxes":[[0,0,320,10]]""",
                """"boxes":[[0,0,10,10]],"batchSize":0""", """"boxes":[[0,0,400,30]],"textWidth":96""")) {
            // Each of these four requests fails as lane_error.
            assertEquals(bad, "lane_error", read(bad).getString("reason"))
        }
    }
}
