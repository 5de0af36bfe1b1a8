package com.torromex.m0

/**
 * Bead-conservation cross-check for the M0 grid reader. Every physical bead on a board occupies a cell, so the
 * declared counts imply how many cells SHOULD hold each colour and how many should be empty (BLANK). Two
 * corrections close the gap the per-cell reader leaves:
 *
 *  1. **Open-cell leftovers.** A cell the CNN left UNREAD is given one of the declared colours not yet accounted
 *     for, highest-confidence first ([allocateOpen]). Remaining open cells that look empty are counted as BLANK,
 *     up to the BLANK shortfall.
 *  2. **Over/under attribution.** A colour's label count can land short of its declaration with nothing left
 *     unread to cover it. For each such colour, move beads from over-allocated colours at the least-confident
 *     cells ([reconcileCounts]).
 *
 * Takes records + swatches + the master RGBA buffer + an ink predicate, returns the balanced
 * [M0CellCNNReader.Result] plus a report.
 */
object M0GridConservation {

    data class Adjustment(
        val result: M0CellCNNReader.Result,
        val allocated: List<Int>,
        val openAllocated: Int,
        val reconciled: Int,
    )

    /**
     * @param declared colour → bead count (BLANK = empty board cells).
     * @param swatches colour → base-palette RGB, to know which colours are distinct for the Lab peel-back.
     * @param rgba the RGBA pixel buffer the cell bodies are sampled from.
     * @param geometry cell layout over [rgba].
     * @param hasInk whether a cell holds any sticker pixels.
     */
    fun apply(
        result: M0CellCNNReader.Result,
        declared: Map<String, Int>,
        swatches: Map<String, DoubleArray>,
        rgba: ByteArray,
        geometry: M0CellScaler.Geometry,
        hasInk: (Int) -> Boolean,
    ): Adjustment {
        /**
         * With nothing declared there is nothing to balance against, so the reader result is
         * returned untouched.
         */
        if (declared.isEmpty()) return Adjustment(result, emptyList(), 0, 0)
        /**
         * Callers must pass a consistent reader result: every cell has both a grid entry and a
         * record, and filled, blank and unread cells add up to the grid total.
         */
        require(result.grid.size == geometry.total && result.records.size == geometry.total)
        require(result.unread.size == result.unreadN &&
                result.filled + result.blankN + result.unreadN == geometry.total)
        val ed = GridEdit(result, declared, swatches, rgba, geometry)
        ed.allocateOpen(hasInk)
        val openAmount = ed.allocated.size
        ed.reconcileCounts()
        /**
         * Cells added to allocated after the open pass are the reconcile moves, so the difference
         * counts them.
         */
        return Adjustment(ed.toResult(), ed.allocated.toList(), openAmount, ed.allocated.size - openAmount)
    }

    private class GridEdit(
        private val input: M0CellCNNReader.Result,
        private val declared: Map<String, Int>,
        private val swatches: Map<String, DoubleArray>,
        private val rgba: ByteArray,
        private val geo: M0CellScaler.Geometry,
    ) {
        // Start from the CNN output, then edit.
        private val grid: Array<String?> = input.grid.copyOf()
        private val counts = input.counts.toMutableMap()
        private var filled = input.filled
        private var blankN = input.blankN
        private var unread: List<Int> = input.unread

        val allocated = mutableListOf<Int>()   // cell indices assigned or moved by either pass
        private val bodies = HashMap<Int, M0SwatchMatcher.Rgb>()   // cached body colours per cell index

        /**
         * Returning the input itself when nothing changed keeps the unedited result identical to
         * the reader's.
         */
        fun toResult() = if (allocated.isEmpty()) input else input.copy(
            grid = grid, counts = counts, filled = filled, blankN = blankN, unread = unread, unreadN = unread.size)

        /** declared − counts, positive deficits only: how many more of each colour still need placing. */
        private fun deficits(): MutableMap<String, Int> =
            declared.mapValues { it.value - (counts[it.key] ?: 0) }.filterValues { it > 0 }.toMutableMap()

        // ── 1. open cells ──────────────────────────────────────────────────────────────────────
        fun allocateOpen(hasInk: (Int) -> Boolean) {
            if (unread.isEmpty()) return
            var left = deficits()                                   // mutated as colours are filled
            // Example: 100 cells, declared values summing to 90 and 4 cells already blank give a
            // shortfall of 6.
            var blankShortfall = (geo.total - declared.values.sum() - blankN).coerceAtLeast(0)
            if (left.isEmpty() && blankShortfall == 0) return
            val remainder = mutableListOf<Int>()
            // Highest confidence first, so the strongest reads claim the limited deficit slots
            // before weaker ones.
            for (i in unread.sortedByDescending { input.records[it].conf }) {
                val r = input.records[i]
                // Prefer a colour the declaration still needs.
                val want = sequenceOf(r.code, r.text, r.second).filterNotNull().firstOrNull { (left[it] ?: 0) > 0 }
                // A cell counts as blank-looking if the reader said BLANK with at least 0.50
                // confidence, or if it read an undeclared label with BLANK as its runner-up.
                val blankish = (r.text == "BLANK" && r.conf >= 0.50) ||
                        (r.text !in declared && r.second == "BLANK")
                when {
                    want != null -> { grid[i] = want; counts[want] = (counts[want] ?: 0) + 1; left[want] = left.getValue(want) - 1; filled++; allocated.add(i) }
                    // Blank allocations only bump blankN. The grid entry is left as it was.
                    blankShortfall > 0 && (blankish || !hasInk(i)) -> { blankN++; blankShortfall--; allocated.add(i) }
                    else -> remainder.add(i)
                }
            }
            // The leftover open cells didn't fill a missing colour — take the whitest bodies as the remaining
            // empty cells, capped at the BLANK shortfall.
            if (blankShortfall > 0 && remainder.isNotEmpty()) {
                val picked = remainder.mapNotNull { i -> body(i)?.let { i to whiteRatio(it) } }
                    .sortedByDescending { it.second }.take(blankShortfall)
                allocated.addAll(picked.map { it.first })
                blankN += picked.size
            }
            // Unread is rebuilt only when something was allocated, and it drops the whitest cells
            // picked as blanks from the remainder.
            if (allocated.isNotEmpty()) { val done = allocated.toHashSet(); unread = remainder.filter { it !in done } }
        }

        // ── 2. peel-back: move beads mis-attributed across colours ──────────────────────────────
        fun reconcileCounts() {
            var surplus = declared.mapValues { (counts[it.key] ?: 0) - it.value }.filterValues { it > 0 }.toMutableMap()
            val deficit = deficits()
            if (deficit.isEmpty() || surplus.isEmpty()) return
            // This snapshot is taken before either transfer, so cells placed by the open pass are
            // never moved here.
            val moved = allocated.toHashSet()
            // (a) runner-up: cells labelled with a surplus colour whose second choice is the short colour,
            //     least margin first.
            for ((colour, amount) in deficit.entries.sortedByDescending { it.value }) {
                val cand = (0 until grid.size).filter { i -> i !in moved
                    && (surplus[grid[i]] ?: 0) > 0 && input.records[i].second == colour
                }.sortedBy { input.records[it].margin }
                transfer(cand, colour, amount, surplus)
            }
            // (b) Lab peel-back: for the colours STILL short, pull cells whose measured body colour is clearly
            //     closer to the short colour. Only distinguishable colours (Lab ≥ JND) participate.
            val lab = mutableMapOf<String, M0SwatchMatcher.Lab>()
            swatches.filterValues { it.size >= 3 }.forEach { (code, v) -> lab[code] = M0SwatchMatcher.Rgb(v[0], v[1], v[2]).lab() }
            for ((colour, amount) in deficits().entries.sortedByDescending { it.value }) {
                val dl = lab[colour] ?: continue
                val srcs = surplus.keys.filter { (surplus[it] ?: 0) > 0
                    && (lab[it]?.distance(dl) ?: 0.0) >= JND }.toSet()
                if (srcs.isEmpty()) continue
                val cand = (0 until grid.size).mapNotNull { i ->
                    val c = grid[i] ?: return@mapNotNull null
                    if (c !in srcs || i in moved) return@mapNotNull null
                    val rgb = body(i) ?: return@mapNotNull null
                    val l = rgb.lab() ?: return@mapNotNull null
                    val benefit = l.distance(lab.getValue(c)) - l.distance(dl)      // closer to dl than to current = gain
                    // Example: 30 from the current colour and 18 from the short one gives 18 + 10
                    // < 30, so the cell is pulled with benefit 12.
                    if (l.distance(dl) + MARGIN < l.distance(lab.getValue(c))) i to benefit else null
                }.sortedByDescending { it.second }.map { it.first }
                transfer(cand, colour, amount, surplus)
            }
        }

        /** Move up to [deficit] beads from [candidates] (each in an over-allocated colour with [surplus] spare)
         *  onto [colour]. Mutates grid/counts/surplus/allocated in place. */
        private fun transfer(candidates: List<Int>, colour: String, deficit: Int, surplus: MutableMap<String, Int>) {
            var need = deficit
            for (i in candidates) {
                if (need == 0) break
                val cur = grid[i] ?: continue
                // Earlier transfers in the same pass may have used up this colour's surplus, so it
                // is checked for each cell.
                if ((surplus[cur] ?: 0) <= 0) continue
                surplus[cur] = surplus.getValue(cur) - 1
                counts[cur] = counts.getValue(cur) - 1
                grid[i] = colour
                counts[colour] = (counts[colour] ?: 0) + 1
                allocated.add(i); need--
            }
        }

        // ── helpers ────────────────────────────────────────────────────────────────────────────
        /** Median-brightness pixel of the central square of cell [i] (cached), or null if the square is too small. */
        private fun body(i: Int): M0SwatchMatcher.Rgb? {
            bodies[i]?.let { return it }
            // Cells are row-major. With 10 columns, cell 23 is column 3, row 2, and its centre is
            // 3.5 pitches from the origin.
            val cx = geo.originX + (i % geo.cols + 0.5) * geo.pitchX
            val cy = geo.originY + (i / geo.cols + 0.5) * geo.pitchY
            // A half-width of 0.3 pitch samples the middle 60% of the cell and keeps away from
            // cell borders.
            val half = minOf(geo.pitchX, geo.pitchY) * 0.3
            val x0 = maxOf(0, Math.round(cx - half).toInt())
            val x1 = minOf(geo.width - 1, Math.round(cx + half).toInt())
            val y0 = maxOf(0, Math.round(cy - half).toInt())
            val y1 = minOf(geo.height - 1, Math.round(cy + half).toInt())
            // After clipping to the image, an edge cell's square can collapse to nothing.
            if (x1 <= x0 || y1 <= y0) return null
            val px = ArrayList<Int>((x1 - x0 + 1) * (y1 - y0 + 1))
            for (y in y0..y1) {
                for (x in x0..x1) {
                    // Four bytes per pixel; only the first three are read and the alpha byte is
                    // ignored.
                    val o = (geo.width * y + x) * 4
                    px.add(((rgba[o].toInt() and 0xff) shl 16) or ((rgba[o + 1].toInt() and 0xff) shl 8) or
                            (rgba[o + 2].toInt() and 0xff))
                }
            }
            // Sorting by channel sum makes the picked pixel the median by brightness.
            px.sortBy { (it shr 16) + (it shr 8 and 0xff) + (it and 0xff) }
            val v = px[px.size / 2]
            val rgb = M0SwatchMatcher.Rgb((v shr 16).toDouble(), (v shr 8 and 0xff).toDouble(), (v and 0xff).toDouble())
            bodies[i] = rgb
            return rgb
        }

        private fun whiteRatio(rgb: M0SwatchMatcher.Rgb): Double {
            // This measures neutrality, not brightness: grey and white both score 1.0, and
            // (200,180,160) scores 0.8.
            val mx = maxOf(rgb.r, rgb.g, rgb.b); return if (mx == 0.0) 0.0 else minOf(rgb.r, rgb.g, rgb.b) / mx
        }
    }

    private const val JND = 15.0    // Lab distance to treat two colours as distinguishable
    private const val MARGIN = 10.0 // a cell must be this much closer to the deficit colour to be pulled
}
