/*
 * Exercises the jobs M0Bridge offers a local m0 page: probe, the runTask dispatcher and its many
 * kinds, visionOcr, the shim file channel, chunk ingest and reports, and also M0GeometryRefiner
 * and M0CellCNNReader called directly. Task inputs are files the test first writes into cache/m0,
 * and most results come back as callback JSON through Pages.call. visionOcr instead answers by
 * evaluating window.__ppLaneVisionResolve, which the test waits for and parses. Several jobs read
 * files or resume positions left by earlier calls in the same test, so the order of calls within
 * each test matters.
 */
package com.torromex.m0

import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import com.torromex.Pages
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** M0Bridge's own jobs, as a local m0 page calls them. */
@RunWith(RobolectricTestRunner::class)
class M0BridgeJobsTest {
    private val app = Pages.m0()
    private val web = Pages.webView(app)
    private val bridge = app.m0Bridge
    private val dir = File(app.cacheDir, "m0").apply { mkdirs() }

    private fun task(json: String): JSONObject = Pages.call(web) { bridge.runTask(json, it) }
    private fun reason(json: String) = task(json).getString("reason")
    /**
     * Returns a zero-filled little-endian buffer of n bytes, so only the positions a test writes
     * are non-zero.
     */
    private fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun probeReportsRuntimeDeviceAppAndAssets() {
        val r = Pages.call(web) { bridge.probe(true, it) }
        val ort = r.getJSONObject("ort")
        assertTrue(ort.getBoolean("available"))
        assertEquals("1.20.0", ort.getString("version"))
        assertTrue(ort.getJSONArray("providers").toString().contains("CPU"))
        assertTrue(r.getJSONObject("device").getInt("sdkInt") >= 35)
        assertTrue(r.getJSONObject("webview").has("defaultUA"))
        assertEquals("1.0.0", r.getJSONObject("app").getString("versionName"))
        val models = r.getJSONObject("assets").getJSONArray("laneModels")
        val det = (0 until models.length()).map { models.getJSONObject(it) }.first { it.optString("name") == "ppocrv6_det_infer.onnx" }
        val bytes = app.assets.open("lane/models/ppocrv6_det_infer.onnx").readBytes()
        assertEquals(listOf(bytes.size.toLong(), Pages.digest("MD5", bytes)), listOf(det.getLong("bytes"), det.getString("md5")))
        // The last laneModels entry is a totals row with _count and _total rather than a model.
        val totals = models.getJSONObject(models.length() - 1)
        assertEquals(10, totals.getInt("_count"))
        assertTrue(totals.getLong("_total") > bytes.size)
    }

    @Test
    fun dispatchGuardsOriginKindAndLaneTasks() {
        assertTrue(task("""{"kind":"ping","id":"p1"}""").has("runtimeTotalMb"))
        assertTrue(task("""{"kind":"memSample"}""").has("ortPoolSize"))
        assertEquals("unknown_kind", reason("""{"kind":"nope"}"""))
        // Truncated JSON is rejected as bad_task, as distinct from a well-formed but unknown kind.
        assertEquals("bad_task", reason("""{"kind":"""))
        val host = "file:///android_asset/m0/lane-host.html"
        // Once the lane-host page is loaded, ping is refused with unsupported_task while memSample
        // still runs.
        Pages.load(app.findViewById(com.torromex.R.id.webView)!!, host)
        assertEquals("unsupported_task", reason("""{"kind":"ping"}"""))
        assertTrue(task("""{"kind":"memSample"}""").getBoolean("ok"))
        // A remote origin is refused for runTask and for probe alike.
        Pages.load(app.findViewById(com.torromex.R.id.webView)!!, "https://example.org/m0/")
        assertEquals("origin_denied", reason("""{"kind":"memSample"}"""))
        assertEquals("origin_denied", Pages.call(web) { bridge.probe(false, it) }.getString("reason"))
    }

    @Test
    fun boxesAndCropMeasureCells() {
        // Worked example: originX 10.6 rounds to 11 but truncates to 10, so all 6 cells differ.
        // Columns then start at 11, 31 and 51, and the third starts past width 50 in both rows,
        // which gives 2 out-of-bound cells. The first sample row reads col 0, row 0, x0 11, y0 0,
        // x1 31, y1 20, width 20, height 20.
        val boxes = task("""{"kind":"boxes","originX":10.6,"originY":0,"pitchX":20,"pitchY":20,"cols":3,"rows":2,"width":50,"height":40}""")
        assertEquals(listOf(6, 6, 2), listOf(boxes.getInt("cells"), boxes.getInt("roundVsTruncDiff"), boxes.getInt("outOfBoundCells")))
        assertEquals("[0,0,11,0,31,20,20,20]", boxes.getJSONArray("sample").getJSONArray(0).toString())

        // Crop without a path succeeds once this uniform 40x20 raster exists, while none.rgba
        // gives not_found.
        File(dir, "baseline.rgba").writeBytes(ByteArray(40 * 20 * 4) { 77 })
        val geo = """"cols":3,"rows":1,"originX":0,"pitchX":20,"pitchY":20,"width":40,"height":20"""
        val crop = task("""{"kind":"crop","originY":0,$geo}""")
        assertEquals(listOf(3, 1), listOf(crop.getInt("cells"), crop.getInt("outOfBoundCells")))
        // One hash per cell: the first two cells crop identical uniform pixels, and the third
        // starts at x 40, past width 40, so its 96x96x3 crop hashes as all zeros.
        val lines = File(dir, "crop-sha.txt").readLines()
        assertEquals(3, lines.size)
        assertEquals(lines[0], lines[1])
        assertEquals(M0CellScaler.sha12(ByteArray(96 * 96 * 3), 96 * 96 * 3), lines[2])
        // originY 100 lies past height 20, which is a bad_task rather than out-of-bound cells.
        assertEquals("bad_task", reason("""{"kind":"crop","originY":100,$geo}"""))
        assertEquals("not_found", reason("""{"kind":"crop","path":"none.rgba","originY":0,$geo}"""))
        assertEquals("path_denied", reason("""{"kind":"crop","path":"../x.rgba","originY":0,$geo}"""))
    }

    @Test
    fun recMeasurementsRefuseOtherInputsAndKeepTheirRanges() {
        // Writes an all-zero working raster of the expected size. recTensor, recInfer and recRaw8
        // each reject it with the asserted message, whatever the other inputs are.
        File(dir, M0RecRun.WORK_NAME).writeBytes(ByteArray(M0RecRun.WORK_W * M0RecRun.WORK_H * 4))
        File(dir, "gate-boxes.txt").writeText("0 a 1 2 10 20 10 19 16\n")
        File(dir, "sample8-ids.txt").writeText("0 1 2 3 4 5 6 7\n")
        for (kind in listOf("recTensor", "recInfer")) {
            assertTrue(task("""{"kind":"$kind","startBox":0,"maxBoxes":4,"chunk":32}""").getString("message").contains("工作图指纹不符"))
            // A missing startBox, or maxBoxes 0, is rejected before any work starts.
            assertEquals("bad_task", reason("""{"kind":"$kind","maxBoxes":4}"""))
            assertEquals("bad_task", reason("""{"kind":"$kind","startBox":0,"maxBoxes":0}"""))
        }
        assertTrue(task("""{"kind":"recRaw8"}""").getString("message").contains("工作图指纹不符"))
        // A file holding only a blank line counts as empty.
        assertEquals("empty", run { File(dir, "rec-mem.jsonl").writeText("\n"); reason("""{"kind":"recMem"}""") })
        // Two rows of count 32 with nativeWithResultOpen 100 and 200 summarise to 2 batches, 64
        // boxes and a peak of 200, and the summary is also written to rec-mem.json.
        File(dir, "rec-mem.jsonl").writeText((1..2).joinToString("") {
            """{"count":32,"nativeWithResultOpen":${it * 100},"javaUsedAfterCopy":5,"nativeHeapAllocAfterClose":${it * 10},"outBytes":9,"javaMax":70}""" + "\n"
        })
        val mem = task("""{"kind":"recMem"}""")
        assertEquals(listOf(2, 64, 200), listOf(mem.getInt("batches"), mem.getInt("boxes"), mem.getInt("peakNativeWithResultOpen")))
        assertTrue(File(dir, "rec-mem.json").isFile)
    }

    @Test
    fun recDecodesLogitsAndStreams() {
        // The comment line is skipped and ids are read across both lines, so the first sample's id
        // is 11.
        File(dir, "sample8-ids.txt").writeText("# ids\n11 12 13 14\n15 16 17 18\n")
        val logits = le(8 * 2993600)
        // Each of the 8 samples spans 2993600 floats. Sample 0 gets 0.9 at offset t*18710+34 for
        // steps 0, 1 and 3. The asserted result is two equal characters with nEmit 2: steps 0 and
        // 1 join into one emission, and step 3 comes after the gap at step 2. Sample 1 stays zero
        // and decodes to an empty string.
        for (t in listOf(0, 1, 3)) logits.putFloat((t * 18710 + 34) * 4, 0.9f)
        File(dir, "rec-logits-sample8.bin").writeBytes(logits.array())
        val dec = task("""{"kind":"recDecodeLogits"}""")
        assertTrue(dec.toString(), dec.getBoolean("ok"))
        val first = dec.getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(11, "BB", 2), listOf(first.getInt("id"), first.getString("text"), first.getInt("nEmit")))
        assertEquals("", dec.getJSONArray("items").getJSONObject(1).getString("text"))
        assertTrue(File(dir, "rec-decode-sample8.json").isFile)

        val n = M0RecRun.EXPECT_BOXES
        // The box count must equal EXPECT_BOXES for the stream decode to run.
        File(dir, "gate-boxes.txt").writeText((0 until n).joinToString("") { "$it s 0 0 9 9 10 10 48\n" })
        val stream = le(n * 480)
        for (box in 0 until n) stream.putInt(box * 480, 1 + box % 3)
        File(dir, "b-stream.bin").writeBytes(stream.array())
        val a = task("""{"kind":"recDecodeStream","startBox":0,"maxBoxes":3}""")
        assertEquals(listOf(3, false), listOf(a.getInt("nextBox"), a.getBoolean("finished")))
        // startBox -1 resumes at the saved position 3, and two more boxes bring nextBox to 5.
        val b = task("""{"kind":"recDecodeStream","startBox":-1,"maxBoxes":2}""")
        assertEquals(listOf(true, 5), listOf(b.getBoolean("autoResumed"), b.getInt("nextBox")))
        // Both calls append to the same jsonl, so it holds 5 lines in box order.
        val lines = File(dir, "rec-decode.jsonl").readLines().map { JSONObject(it) }
        assertEquals(listOf("!", "\"", "#", "!", "\""), lines.map { it.getString("text") })
        // Asking for box 2 when the saved position is 5 is refused.
        assertEquals("position_mismatch", reason("""{"kind":"recDecodeStream","startBox":2,"maxBoxes":1}"""))
        assertEquals("bad_task", reason("""{"kind":"recDecodeStream","startBox":0}"""))
    }

    @Test
    fun visionOcrAnswersThroughTheResolver() {
        // visionOcr returns nothing directly; the answer is the argument of the resolver script,
        // awaited and parsed by Pages.resolved.
        fun vision(payload: String): JSONObject {
            bridge.visionOcr(payload)
            return Pages.resolved(Pages.awaitScript(web, "window.__ppLaneVisionResolve(", null))
        }
        assertTrue(vision("""{"id":1}""").getString("message").contains("缺 box"))
        assertTrue(vision("""{"id":2,"box":[1,2,3]}""").getString("message").contains("box 须 4 元"))
        // This payload is well formed but runs before any writeRgba, and its message names that
        // call.
        assertTrue(vision("""{"id":3,"box":[0,0,10,10]}""").getString("message").contains("writeRgba 未先跑"))
        val bars = listOf(listOf(40, 30, 120, 38), listOf(50, 50, 140, 56))
        // Two black bars on a white 200x100 image; the request box covers both, and the tokens
        // come back in image coordinates within 1 px, each with text "?".
        val uri = Pages.image(File(app.cacheDir, "text.png"), 200, 100) { c ->
            bars.forEach { (l, t, r, b) -> c.drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(), Paint().apply { color = Color.BLACK }) }
        }
        assertTrue(Pages.call(web) { bridge.writeRgba(uri, it) }.getBoolean("ok"))
        val r = vision("""{"id":4,"box":[30,20,150,70],"scale":2}""")
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.__ppLaneVisionResolve(4,"))
        val tokens = r.getJSONArray("tokens")
        assertEquals(2, tokens.length())
        for ((i, bar) in bars.withIndex()) {
            val t = tokens.getJSONArray(i)
            assertEquals("?", t.getString(4))
            for (k in 0..3) assertEquals(bar[k].toDouble(), t.getDouble(k), 1.0)
        }
    }

    @Test
    fun shimFileChannel() {
        // Sends one base64 chunk of the shim-in-x.f32 upload and parses the bridge's JSON reply.
        fun write(seq: Int, bytes: ByteArray, last: Boolean, b64: String = Base64.encodeToString(bytes, Base64.NO_WRAP)) =
            JSONObject(bridge.shimWriteChunk("shim-in-x.f32", seq, b64, last))
        write(0, byteArrayOf(9, 9), false)
        // seq 0 restarts the file, so the earlier 9,9 chunk is dropped and the total is 2, not 4.
        assertEquals(2, write(0, byteArrayOf(1, 2), false).getInt("totalBytes"))
        // Skipping from seq 0 to 2 is refused with chunk_seq.
        assertEquals("chunk_seq", write(2, byteArrayOf(3), false).getString("reason"))
        write(0, byteArrayOf(1, 2), false)
        // "A" is not valid base64, and after that error the test restarts at seq 0.
        assertEquals("bad_b64", write(1, byteArrayOf(), false, "A").getString("reason"))
        write(0, byteArrayOf(1, 2), false)
        // The last chunk reports the whole file: 2 plus 3 bytes and the SHA-256 of 1..5.
        val last = write(1, byteArrayOf(3, 4, 5), true)
        assertEquals(listOf(5L, Pages.digest("SHA-256", byteArrayOf(1, 2, 3, 4, 5))), listOf(last.getLong("bytes"), last.getString("sha256")))
        assertEquals("path_denied", JSONObject(bridge.shimWriteChunk("../x.f32", 0, "", true)).getString("reason"))

        // Offset 1, length 3 returns bytes 2,3,4, and eof is false because byte 5 remains.
        val window = JSONObject(bridge.readFileB64("shim-in-x.f32", 1, 3))
        assertEquals(listOf(1L, 3, false), listOf(window.getLong("offset"), window.getInt("len"), window.getBoolean("eof")))
        assertEquals(listOf<Byte>(2, 3, 4), Base64.decode(window.getString("b64"), Base64.NO_WRAP).toList())
        assertTrue(JSONObject(bridge.readFileB64("shim-in-x.f32", 3, 100)).getBoolean("eof"))
        File(dir, "shim-out-big.f32").writeBytes(ByteArray((1 shl 20) + 10))
        // A request for Int.MAX_VALUE bytes is capped at 1 MiB per read.
        assertEquals(1 shl 20, JSONObject(bridge.readFileB64("shim-out-big.f32", 0, Int.MAX_VALUE)).getInt("len"))
        assertEquals("not_found", JSONObject(bridge.readFileB64("shim-out-none.f32", 0, 1)).getString("reason"))

        val back = Pages.call(web) { bridge.readFileBack(File(dir, "shim-in-x.f32").path, it) }
        assertEquals(Pages.digest("SHA-256", byteArrayOf(1, 2, 3, 4, 5)).take(12), back.getString("sha256Prefix12"))
        File(app.cacheDir, "outside.bin").writeBytes(byteArrayOf(1))
        assertEquals("path_denied", Pages.call(web) { bridge.readFileBack(File(dir, "../outside.bin").path, it) }.getString("reason"))
        assertTrue(JSONObject(bridge.shimDeleteFile("shim-in-x.f32")).getBoolean("deleted"))
        // A second delete of the same file reports deleted false rather than an error.
        assertFalse(JSONObject(bridge.shimDeleteFile("shim-in-x.f32")).getBoolean("deleted"))
    }

    @Test
    fun ingestAndSaveReport() {
        assertEquals(3, JSONObject(bridge.ingestChunk("r1", 0, "abc", false)).getInt("totalChars"))
        // The final chunk adds one character that is three UTF-8 bytes, giving 4 characters and 6
        // bytes, and the MD5 covers the joined text.
        val last = JSONObject(bridge.ingestChunk("r1", 1, "读", true))
        assertEquals(listOf(2, 4, 6), listOf(last.getInt("chunks"), last.getInt("totalChars"), last.getInt("totalBytes")))
        assertEquals(Pages.digest("MD5", "abc读".toByteArray()), last.getString("md5"))
        // seq 0 starts a new ingest for r1, and only a last chunk carries md5.
        assertFalse(JSONObject(bridge.ingestChunk("r1", 0, "x", false)).has("md5"))

        // saveReport writes report-<digits>.json in cache/m0 and returns a pull hint ending in the
        // matching cat command.
        val report = Pages.call(web) { bridge.saveReport("""{"a":1}""", it) }
        val file = File(report.getString("path"))
        assertTrue(file.name.matches(Regex("report-\\d+\\.json")))
        assertEquals("""{"a":1}""", file.readText())
        assertTrue(report.getString("pullHint").endsWith("cat cache/m0/${file.name} > ${file.name}"))
    }

    @Test
    fun geometryRefinerAndCellReaderOnThePlaceholderModel() {
        assertEquals((0 until 5).toList(), M0GeometryRefiner.sampleIndices(5, 1).toList())
        val sample = M0GeometryRefiner.sampleIndices(40, 30)
        // For 40x30 cells the sample has 17*13 indices, including the first and the last cell.
        assertEquals(17 * 13, sample.size)
        assertEquals(listOf(0, 40 * 30 - 1), listOf(sample.first(), sample.last()))
        val start = M0CellScaler.Geometry(4, 3, 20.0, 10.0, 10.0, 10.0, 100, 100)
        // rewards an origin near (26, 14) and a pitch near 10.4
        val score = { g: M0CellScaler.Geometry, _: IntArray, _: Double? ->
            1.0 / (1 + Math.abs(g.originX - 26) + Math.abs(g.originY - 14) + 10 * Math.abs(g.pitchX - 10.4))
        }
        val coarse = M0GeometryRefiner.coarsePhase(start, sample, score)!!
        // The coarse phase moves the origin from (20,10) to (25,15).
        assertEquals(listOf(25.0, 15.0), listOf(coarse.geometry.originX, coarse.geometry.originY))
        val fine = M0GeometryRefiner.refine(coarse.geometry, sample, score)!!
        assertTrue(fine.after > coarse.after)
        assertEquals(listOf(4, 3, 10.4), listOf(fine.geometry.cols, fine.geometry.rows, Math.round(fine.geometry.pitchX * 100) / 100.0))
        // A constant score never improves, so refine returns null.
        assertNull(M0GeometryRefiner.refine(start, sample) { _, _, _ -> 0.5 })

        var calls = 0
        // An origin shifted by 0.1 px reuses the cached score, so the wrapped scorer runs only
        // once.
        val cached = M0GeometryRefiner.reuseCropScores { crops, _ -> calls++; crops.size.toDouble() }
        cached(start, intArrayOf(0, 1))
        cached(M0CellScaler.Geometry(4, 3, 20.1, 10.0, 10.0, 10.0, 100, 100), intArrayOf(0, 1))
        assertEquals(1, calls)
        var scored = 0
        // Scores each crop separately and counts the scored crops. Shifting the origin by one
        // pitch of 10 needs only one new crop, so the two calls score 2+1 = 3.
        val individual = M0GeometryRefiner.reuseIndividualCropScores { crops, _ -> scored += crops.size / 4; DoubleArray(crops.size / 4) { 0.5 } }
        assertEquals(0.5, individual(start, intArrayOf(0, 1), null)!!, 0.0)
        assertEquals(0.5, individual(M0CellScaler.Geometry(4, 3, 30.0, 10.0, 10.0, 10.0, 100, 100), intArrayOf(0, 1), null)!!, 0.0)
        assertEquals(3, scored)
        // With 0.9 passed as the third argument, the result is null while every crop scores 0.5.
        assertNull(individual(M0CellScaler.Geometry(4, 3, 40.0, 10.0, 10.0, 10.0, 100, 100), intArrayOf(0, 1), 0.9))

        // An all-white 100x100 raster leaves all 12 cells of the 4x3 grid unread.
        val rgba = ByteArray(100 * 100 * 4) { -1 }
        val reader = M0CellCNNReader(app)
        val read = reader.read(rgba, 100, 100, start, setOf("A1", "B2"))
        assertEquals(12, read.filled + read.blankN + read.unreadN)
        assertEquals(12, read.unreadN)
        val scorer = reader.geometryScorer(rgba, 100, sample.size)
        // On the white raster the geometry scorer returns 1/229.
        assertEquals(1.0 / 229, scorer(start, intArrayOf(0, 1, 2), null)!!, 1e-6)
    }
}
