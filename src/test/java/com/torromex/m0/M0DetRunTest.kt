/*
 * Runs M0Bridge's det tasks over a working raster and a regions file, both written in init, and
 * checks their outputs against M0Det helpers called in the test. detTensor hashes each region's
 * input tensor and resumes by index. detInfer writes probability, mask, box and memory files.
 * detPostFromB thresholds probability maps that the test writes under a -b name. Expected hashes,
 * masks and box lines are rebuilt with netOf, preData, thrMask and post, so the tests check that
 * the tasks and these helpers agree on the same inputs.
 */
package com.torromex.m0

import com.torromex.Pages
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class M0DetRunTest {
    private val app = Pages.m0()
    private val web = Pages.webView(app)
    private val dir = File(app.cacheDir, "m0").apply { mkdirs() }
    private val w = M0RecRun.WORK_W
    /**
     * A white working raster with one dark stroke at x 150..250, y 140..160, which falls inside
     * region a at local x 50..150, y 40..60.
     */
    private val rgba = ByteArray(w * M0RecRun.WORK_H * 4) { -1 }.also { px ->
        // one dark stroke inside region a@64
        for (y in 140..160) for (x in 150..250) for (c in 0..2) px[(y * w + x) * 4 + c] = 20
    }
    /**
     * Parses the same two regions the init block writes, without the comment line that the file
     * version has to skip.
     */
    private val regions = M0Det.parseRegions("a@64 100 100 300 200 64\nb@32 400 400 440 420 32\n")

    init {
        File(dir, M0RecRun.WORK_NAME).writeBytes(rgba)
        File(dir, M0DetRun.REGIONS_NAME).writeText("# name x0 y0 x1 y1 T\na@64 100 100 300 200 64\nb@32 400 400 440 420 32\n")
    }

    private fun task(json: String): JSONObject = Pages.call(web) { app.m0Bridge.runTask(json, it) }

    /**
     * Net size of a region for its T, used for tensor and probability dimensions.
     */
    private fun net(r: M0Det.Region) = M0Det.netOf(r.sw, r.sh, r.T)

    private fun boxLines(prob: ByteBuffer, r: M0Det.Region) =
        M0Det.post(prob, net(r), r.sw, r.sh).joinToString("") { it.line() + "\n" }

    private fun le(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun detTensorHashesEachRegionAndResumes() {
        // One region per call: the first call does a@64, then startIdx -1 resumes at index 1 and
        // finishes with b@32.
        val first = task("""{"kind":"detTensor","startIdx":0,"maxRegions":1}""")
        assertTrue(first.toString(), first.getBoolean("ok"))
        assertEquals(1, first.getInt("nextIdx"))
        assertFalse(first.getBoolean("finished"))
        val resumed = task("""{"kind":"detTensor","startIdx":-1,"maxRegions":5}""")
        assertTrue(resumed.getBoolean("autoResumed"))
        assertEquals("b@32", resumed.getJSONArray("doneRegions").getString(0))
        assertTrue(resumed.getBoolean("finished"))
        val lines = File(dir, "det-tensor-sha-device.txt").readLines()
        assertEquals(2, lines.size)
        for ((i, r) in regions.withIndex()) {
            val md = MessageDigest.getInstance("SHA-256")
            // Streams each preprocessed buffer from preData into SHA-256 to rebuild the hash
            // written in the device file.
            M0Det.preData(rgba, w, 4, r, net(r), M0Rec.heapLe(net(r).w * 4)) { b, n -> md.update(b.array(), 0, n) }
            val hex = Pages.hex(md.digest())
            assertEquals("${r.name} ${r.x0} ${r.y0} ${r.x1} ${r.y1} ${r.T} ${net(r).h} ${net(r).w} $hex", lines[i])
        }
        // After both regions are done, asking to start at 1 is refused as position_mismatch.
        assertEquals("position_mismatch", task("""{"kind":"detTensor","startIdx":1,"maxRegions":1}""").getString("reason"))
        assertEquals("bad_task", task("""{"kind":"detTensor","maxRegions":1}""").getString("reason"))
        assertEquals("bad_task", task("""{"kind":"detTensor","startIdx":0,"maxRegions":0}""").getString("reason"))
    }

    @Test
    fun detInferWritesProbabilityMaskBoxesAndMemory() {
        val r = task("""{"kind":"detInfer","regions":["a@64"]}""")
        assertTrue(r.toString(), r.getBoolean("ok"))
        assertEquals("a@64", r.getJSONArray("doneRegions").getString(0))
        // detInfer returns four pull hints for the files it wrote.
        assertEquals(4, r.getJSONArray("pullHints").length())
        val region = regions[0]
        val prob = File(dir, M0DetRun.probDevName("a@64")).readBytes()
        // The probability file holds one 4-byte float per net pixel.
        assertEquals(net(region).px * 4, prob.size.toLong())
        val mask = ByteArray(M0Det.packedBytes(net(region).px))
        M0Det.thrMask(le(prob), net(region).px.toInt(), mask)
        assertArrayEquals(mask, File(dir, M0DetRun.maskDevName("a@64")).readBytes())
        val boxes = File(dir, M0DetRun.boxesDevName("a@64")).readText()
        assertEquals(boxLines(le(prob), region), boxes)
        // the stroke spans x 50..150, y 40..60 of the region
        val box = boxes.lines().first().split(" ").map { it.toDouble() }
        // The first box encloses the stroke without reaching far past its right edge.
        assertTrue(box.toString(), box[0] <= 50 && box[1] <= 40 && box[2] >= 150 && box[3] >= 60 && box[2] < 170)
        // Each inference appends one row to the memory log, which detMem then summarises.
        assertEquals(1, File(dir, "det-mem-device.jsonl").readLines().size)

        val mem = task("""{"kind":"detMem"}""")
        assertEquals(1, mem.getInt("rows"))
        assertTrue(File(dir, "det-mem-device.json").isFile)

        assertEquals("unknown_region", task("""{"kind":"detInfer","regions":["nope"]}""").getString("reason"))
        assertEquals("bad_task", task("""{"kind":"detInfer","regions":[]}""").getString("reason"))
        assertEquals("bad_task", task("""{"kind":"detInfer","regions":[""]}""").getString("reason"))
    }

    @Test
    fun detPostFromBThresholdsTheDesktopMaps() {
        // Only region a is listed, and with no -b probability file yet the task reports not_found.
        File(dir, M0DetRun.REGIONS_NAME).writeText("a@64 100 100 300 200 64\n")
        assertEquals("not_found", task("""{"kind":"detPostFromB"}""").getString("reason"))
        val region = regions[0]
        val n = net(region)
        val prob = le(ByteArray((n.px * 4).toInt()))
        // Sets a 12x32 block of net pixels to 0.9, which yields a single box.
        for (y in 8 until 20) for (x in 8 until 40) prob.putFloat((y * n.w + x) * 4, 0.9f)
        File(dir, "det-prob-${region.name}-b.bin").writeBytes(prob.array())
        val r = task("""{"kind":"detPostFromB"}""")
        assertTrue(r.toString(), r.getBoolean("ok"))
        assertEquals(2, r.getJSONArray("pullHints").length())
        val item = r.getJSONArray("items").getJSONObject(0)
        assertEquals(boxLines(prob, region), File(dir, item.getString("boxesFile")).readText())
        assertEquals(1, item.getInt("boxes"))
        assertEquals(M0Det.packedBytes(n.px), File(dir, item.getString("maskFile")).readBytes().size)
        // A memory log holding only a blank line makes detMem report empty.
        assertEquals("empty", run { File(dir, "det-mem-device.jsonl").writeText("\n"); task("""{"kind":"detMem"}""").getString("reason") })
    }
}
