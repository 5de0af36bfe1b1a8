/*
 * Reads short letter-and-number labels from grid cells of one image. It uses a pooled ONNX session
 * and the PP-OCR model. read turns each cell index into a pixel box through crop and writes the
 * pixels into a shared float buffer, batch slot by batch slot. It runs the model each time a batch
 * fills and once more at the end. CTC output becomes raw text plus a normalized code. Results are
 * cached by box for the life of the instance, so repeated boxes skip inference.
 */
package com.torromex.m0

import android.content.Context
import android.util.Log

// Reads cell labels on a grid with the PP-OCR recognition model. Crops are placed
// from the grid geometry (origin and pitch) and results are cached per crop.
class NativePPBoxes(
    private val context: Context,
    private val pixels: ByteArray,
    private val width: Int,
    private val height: Int
) {
    /**
     * code is the normalized label, or null when the text does not fit WORD; crop stays null only
     * on placeholder entries.
     */
    data class Word(val text: String, val code: String?, val confidence: Double, val crop: Crop? = null)
    data class Crop(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    /**
     * Returns one Word per index in the same order; a cell whose box collapses after clamping
     * keeps the empty placeholder with confidence 0.0.
     */
    fun read(
        indices: IntArray,
        geometry: M0CellScaler.Geometry,
        wholeCell: Boolean = false,
        cellInset: Double? = null
    ): List<Word> {
        if (indices.isEmpty()) return emptyList()
        val totalStart = System.nanoTime()
        /**
         * If no session is pooled yet, one is created with caching and then fetched from the pool
         * again; a failed creation throws with the model's message.
         */
        val session = M0Ort.pooled(MODEL, "cpu", 8)
            ?: M0Ort.createSession(context, MODEL, "cpu", 8, cache = true).let { created ->
                if (!created.optBoolean("ok")) throw IllegalStateException("PP rec: ${created.optString("message")}")
                checkNotNull(M0Ort.pooled(MODEL, "cpu", 8))
            }
        /**
         * Sized for one full batch: BATCH slots of 3 channels, each H by MAX_WIDTH floats of 4
         * bytes.
         */
        val buffer = M0Rec.directLe(BATCH * 3 * H * MAX_WIDTH * 4)
        val view = buffer.asFloatBuffer()
        val env = M0Ort.env()
        val results = MutableList(indices.size) { Word("", null, 0.0) }
        val pending = ArrayList<Pair<Int, Crop>>(BATCH)
        var valid = 0
        var reused = 0

        fun run() {
            view.clear()
            // The limit restricts the slice to the filled slots, so the tensor's first dimension
            // matches pending.size.
            view.limit(pending.size * 3 * H * MAX_WIDTH)
            val shape = longArrayOf(pending.size.toLong(), 3, H.toLong(), MAX_WIDTH.toLong())
            M0Ort.floatTensor(env, view.slice(), shape).use { input ->
                session.run(mapOf(session.inputNames.single() to input)).use { output ->
                    val decoded = M0OrtShim.ctcDecodeBatch(context, output, pending.size)
                    // Decoded entries come back in batch order, so batchIndex pairs each one with
                    // its result index and crop.
                    pending.forEachIndexed { batchIndex, (resultIndex, crop) ->
                        val json = decoded.getJSONObject(batchIndex)
                        val text = json.getString("text")
                        val word = Word(text, normalize(text), json.getDouble("conf"), crop)
                        results[resultIndex] = word
                        wordsByCrop[crop] = word
                    }
                }
            }
            // Clearing restarts slot offsets at zero for the next batch.
            pending.clear()
        }

        indices.forEachIndexed { resultIndex, cell ->
            val box = crop(cell, geometry, wholeCell, cellInset) ?: return@forEachIndexed
            valid++
            val crop = Crop(box.x0, box.y0, box.x1, box.y1)
            // The cache is keyed by pixel box, so any index whose box was decoded earlier, in this
            // call or a previous one, reuses that Word.
            val previous = wordsByCrop[crop]
            if (previous != null) {
                reused++
                results[resultIndex] = previous
                return@forEachIndexed
            }
            // Each crop is written at its own slot offset, pending.size times one slot length.
            M0Rec.preData(pixels, width, 4, box, buffer, pending.size * 3 * H * MAX_WIDTH, MAX_WIDTH)
            pending.add(resultIndex to crop)
            if (pending.size == BATCH) run()
        }
        if (pending.isNotEmpty()) run()
        Log.e(
            "M0NativeGridReader",
            "[PP rec] boxes=${indices.size} valid=$valid reused=$reused wholeCell=$wholeCell width=$MAX_WIDTH " +
                "ms=${(System.nanoTime() - totalStart) / 1e6}"
        )
        return results
    }

    // Cell box: the whole cell, the cell inset by a fraction of the pitch, or a square around the cell centre.
    private fun crop(index: Int, geo: M0CellScaler.Geometry, wholeCell: Boolean, cellInset: Double?): M0Rec.Box? {
        val row = index / geo.cols
        val col = index % geo.cols
        // With pitches of 100 and 80, half is 31.2, giving a square about 62 pixels wide around
        // the centre.
        val half = minOf(geo.pitchX, geo.pitchY) * 0.39
        val centerX = geo.originX + (col + 0.5) * geo.pitchX
        val centerY = geo.originY + (row + 0.5) * geo.pitchY
        val x0 = maxOf(
            0,
            if (wholeCell) {
                Math.round(geo.originX + col * geo.pitchX).toInt()
            } else {
                // With origin 0, pitch 100, column 2 and inset 0.1, x0 is floor(210) = 210 and x1
                // is round(290) = 290.
                kotlin.math.floor(cellInset?.let { geo.originX + (col + it) * geo.pitchX } ?: (centerX - half)).toInt()
            }
        )
        val y0 = maxOf(
            0,
            if (wholeCell) {
                Math.round(geo.originY + row * geo.pitchY).toInt()
            } else {
                kotlin.math.floor(cellInset?.let { geo.originY + (row + it) * geo.pitchY } ?: (centerY - half)).toInt()
            }
        )
        val x1 = minOf(
            width - 1,
            if (wholeCell) {
                Math.round(geo.originX + (col + 1) * geo.pitchX).toInt() - 1
            } else {
                Math.round(cellInset?.let { geo.originX + (col + 1 - it) * geo.pitchX } ?: (centerX + half)).toInt()
            }
        )
        val y1 = minOf(
            height - 1,
            if (wholeCell) {
                Math.round(geo.originY + (row + 1) * geo.pitchY).toInt() - 1
            } else {
                Math.round(cellInset?.let { geo.originY + (row + 1 - it) * geo.pitchY } ?: (centerY + half)).toInt()
            }
        )
        // Clamping to the image can leave an empty box, which returns null so read skips the cell.
        if (x1 <= x0 || y1 <= y0) return null
        // Width and height count both edges, so x0 210 and x1 290 give 81.
        return M0Rec.Box(index, "native-grid", x0, y0, x1, y1, x1 - x0 + 1, y1 - y0 + 1, M0Rec.rwOf(x1 - x0 + 1, y1 - y0 + 1, MAX_WIDTH))
    }

    /**
     * Maps lookalike letters to digits after uppercasing, so " b O7 " reads "07", becomes 7 and
     * yields "B7"; leading zeros are lost.
     */
    private fun normalize(text: String): String? {
        val match = WORD.matchEntire(text) ?: return null
        val number = match.groupValues[2].uppercase().map { character ->
            when (character) {
                'O', 'Q', 'D' -> '0'
                'I', 'L' -> '1'
                else -> character
            }
        }.joinToString("").toIntOrNull() ?: return null
        return "${match.groupValues[1].uppercase()}$number"
    }

    companion object {
        private const val MODEL = "ppocrv6_rec_infer.onnx"
        private const val BATCH = 32
        private const val MAX_WIDTH = 160
        private const val H = 48
        private val WORD = Regex("^\\s*([A-Za-z])\\s*([0-9OoQqDdIiLl]{1,2})\\s*$")
    }

    /**
     * This field is shared by every read call on this instance and is never cleared.
     */
    private val wordsByCrop = HashMap<Crop, Word>()
}
