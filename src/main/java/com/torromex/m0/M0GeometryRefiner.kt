/*
 * Searches for small shifts of a grid geometry's origin and pitch that raise a caller-supplied
 * score, keeping column and row counts fixed. sampleIndices picks the cells to evaluate.
 * coarsePhase sweeps the origin over a fixed window, and refine then tunes pitch and origin one
 * parameter at a time. Both pass their current best score to the scorer as a threshold. The scorer
 * can be built by reuseCropScores or reuseIndividualCropScores, which round sampled boxes to
 * pixels through roundedCrops and keep their caches across every call made through the returned
 * closure.
 */
package com.torromex.m0

import com.torromex.m0.M0CellScaler.Geometry
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Refines an already-found grid geometry without changing its cell counts. Scoring is supplied by
 * the caller.
 */
object M0GeometryRefiner {
    /**
     * Result of a successful search: the chosen geometry, the starting geometry's score and the
     * strictly higher score reached.
     */
    data class Improvement(
        val geometry: Geometry,
        val before: Double,
        val after: Double
    )

    /**
     * The zero entry re-scores the current best, which never replaces itself because only strictly
     * higher scores are taken.
     */
    private val pitchDeltas = doubleArrayOf(-0.20, -0.15, -0.10, -0.05, 0.0, 0.05, 0.10, 0.15, 0.20)
    private val originDeltas = doubleArrayOf(-4.0, -3.0, -2.0, -1.0, 0.0, 1.0, 2.0, 3.0, 4.0)

    /**
     * Caches scores by rounded crops, so shifts that round to the same pixels share their score.
     * Only finite scores are cached.
     */
    fun reuseCropScores(
        score: (crops: IntArray, maxHeight: Int) -> Double?
    ): (Geometry, IntArray) -> Double? {
        val cache = HashMap<Crops, Double>()
        return { geometry, sample ->
            val crops = roundedCrops(geometry, sample)
            val key = Crops(crops.coords)
            // A cache hit skips score entirely. A null or non-finite result is returned but not
            // stored, so those crops are scored again next time.
            cache[key] ?: score(crops.coords, crops.maxHeight)
                ?.also { if (it.isFinite()) cache[key] = it }
        }
    }

    /**
     * Rounds each sampled cell's box to pixels. Cells with an empty box or a height outside
     * 1..(pitchY + 4) keep zero coordinates.
     */
    private fun roundedCrops(geometry: Geometry, indices: IntArray): RoundedCrops {
        // Four entries per sampled cell in x0, y0, x1, y1 order. A rejected cell leaves its
        // entries at zero, so the length always matches the sample.
        val coords = IntArray(indices.size * 4)
        val box = IntArray(4)
        // For example, pitchY 10.3 gives ceil 11 plus 4, a limit of 15 pixels unless the image is
        // shorter. coerceIn throws if height is below 1.
        val heightLimit = (ceil(geometry.pitchY).toInt() + 4).coerceIn(1, geometry.height)
        var maxHeight = 0
        for (index in indices.indices) {
            geometry.boxOf(indices[index], box)
            val height = box[3] - box[1]
            if (box[2] > box[0] && height in 1..heightLimit) {
                box.copyInto(coords, index * 4)
                maxHeight = maxOf(maxHeight, height)
            }
        }
        return RoundedCrops(coords, maxHeight)
    }

    /** Reuses individual crop scores and accepts a search only when it fully beats the threshold. */
    fun reuseIndividualCropScores(
        score: (crops: IntArray, maxHeight: Int) -> DoubleArray?
    ): (Geometry, IntArray, Double?) -> Double? {
        // Means of fully scored crop sets. Rejected searches are never stored here.
        val completed = HashMap<Crops, Double>()
        // Each individual crop score is kept even when its search was rejected, so later
        // candidates sharing that crop reuse it.
        val crops = HashMap<Crop, Double>()
        // Per-crop scores from the best completed mean, keyed by sampled cell index. They are used
        // only to rank unscored crops by risk.
        var selectedCrops: Map<Int, Double> = emptyMap()
        var selectedScore = Double.NEGATIVE_INFINITY

        return { geometry, sample, threshold ->
            val rounded = roundedCrops(geometry, sample)
            val maxHeight = rounded.maxHeight
            val requested = rounded.coords
            if (requested.isEmpty()) {
                0.0
            } else {
                val key = Crops(requested)
                // A completed hit returns the stored mean without comparing it to threshold.
                completed[key] ?: run {
                    val count = requested.size / 4
                    val sampledCrops = buildList(count) {
                        for (index in 0 until count) {
                            val offset = index * 4
                            add(Crop(requested[offset], requested[offset + 1], requested[offset + 2], requested[offset + 3]))
                        }
                    }

                    // A simple upper bound: the arithmetic mean cannot exceed unscored crops' best possible 1.0.
                    val uses = linkedMapOf<Crop, Int>()
                    // Risk is 1 minus the score the same sample cell got in the best result so
                    // far, or 0 with no record. Duplicates keep the largest risk, and uses counts
                    // their repeats.
                    val uncachedRisk = HashMap<Crop, Double>()
                    // Loss sums 1 minus each crop's score over all sampled crops. Cached crops add
                    // theirs now, and unscored ones are assumed to add nothing.
                    var minimumLoss = 0.0
                    sampledCrops.forEachIndexed { index, crop ->
                        val cached = crops[crop]
                        if (cached == null) {
                            uses[crop] = (uses[crop] ?: 0) + 1
                            val confidence = selectedCrops[sample[index]] ?: 1.0
                            uncachedRisk[crop] = maxOf(uncachedRisk[crop] ?: 0.0, 1.0 - confidence)
                        } else {
                            minimumLoss += 1.0 - cached
                        }
                    }
                    // The mean reaches threshold exactly when loss is at most (1 - threshold)
                    // times the crop count. With 0.9 and 20 crops the limit is about 2.0, and
                    // 1e-12 absorbs rounding.
                    val lossLimit = if (threshold == null) {
                        Double.POSITIVE_INFINITY
                    } else {
                        (1.0 - threshold + 1.0e-12) * sampledCrops.size
                    }
                    // Cached crops alone already lose too much, so the candidate is rejected
                    // without calling score.
                    if (minimumLoss > lossLimit) {
                        null
                    } else {
                        // Without a threshold, chunking by the sample size yields a single batch,
                        // since distinct unscored crops never outnumber sampled crops.
                        val batches = uses.keys.sortedByDescending { uncachedRisk.getValue(it) }.let {
                            // With a threshold, the riskiest 16 crops are scored first so a failing search stops early.
                            if (threshold != null) it.take(16).chunked(16) + it.drop(16).chunked(64)
                            else it.chunked(sampledCrops.size)
                        }
                        for (batch in batches) {
                            val scored = IntArray(batch.size * 4)
                            batch.forEachIndexed { index, crop -> crop.writeTo(scored, index * 4) }
                            // A null rejects the candidate, but crops scored in earlier batches
                            // stay cached.
                            val values = score(scored, maxHeight) ?: return@run null
                            check(values.size == batch.size)
                            batch.forEachIndexed { index, crop ->
                                val value = values[index]
                                // Values outside finite 0.0..1.0 would break the loss bound, so
                                // they reject the candidate.
                                if (!value.isFinite() || value !in 0.0..1.0) return@run null
                                crops[crop] = value
                                // A crop repeated in the sample adds its loss once per use.
                                minimumLoss += (1.0 - value) * uses.getValue(crop)
                            }
                            // Checked after each batch, so the remaining batches are skipped once
                            // the bound is exceeded.
                            if (minimumLoss > lossLimit) return@run null
                        }
                        var total = 0.0
                        for (crop in sampledCrops) total += crops.getValue(crop)
                        val mean = total / sampledCrops.size
                        // The risk ranking changes only when this mean beats every earlier
                        // completed mean.
                        if (mean > selectedScore) {
                            selectedScore = mean
                            selectedCrops = sample.indices.associate { index ->
                                sample[index] to crops.getValue(sampledCrops[index])
                            }
                        }
                        completed[key] = mean
                        mean
                    }
                }
            }
        }
    }

    private data class RoundedCrops(val coords: IntArray, val maxHeight: Int)

    private data class Crop(val x0: Int, val y0: Int, val x1: Int, val y1: Int) {
        fun writeTo(coords: IntArray, offset: Int) {
            coords[offset] = x0
            coords[offset + 1] = y0
            coords[offset + 2] = x1
            coords[offset + 3] = y1
        }
    }

    /**
     * A bare IntArray compares by identity, so this wrapper compares contents. The hash is taken
     * once at construction, so the array must not change after wrapping.
     */
    private class Crops(val coords: IntArray) {
        private val hash = coords.contentHashCode()
        override fun hashCode(): Int = hash
        override fun equals(other: Any?): Boolean =
            other is Crops && coords.contentEquals(other.coords)
    }

    /**
     * Picks up to 17 by 13 evenly spaced cells, corners included, as row-major indices. With cols
     * 40 and rows 30, index 18 is sample row 1, column 1: y = round(29 / 12) = 2 and x = round(39
     * / 16) = 2, giving cell 82.
     */
    fun sampleIndices(cols: Int, rows: Int): IntArray {
        require(cols > 0 && rows > 0 && cols.toLong() * rows <= Int.MAX_VALUE)
        val sx = minOf(17, cols)
        val sy = minOf(13, rows)
        // When either count is 1, every cell is returned.
        if (sx == 1 || sy == 1) return IntArray(cols * rows) { it }
        return IntArray(sx * sy) { index ->
            val y = ((index / sx).toDouble() * (rows - 1) / (sy - 1)).roundToInt()
            val x = ((index % sx).toDouble() * (cols - 1) / (sx - 1)).roundToInt()
            y * cols + x
        }
    }

    /**
     * Sweeps the origin over ±1.5 pitch in quarter-pitch steps and keeps the best-scoring shift.
     * [score] receives the current best score and may return null to reject a candidate.
     */
    fun coarsePhase(
        geometry: Geometry,
        sample: IntArray,
        score: (Geometry, IntArray, Double?) -> Double?
    ): Improvement? {
        // A rejected or non-finite baseline ends the search with no result.
        val before = score(geometry, sample, null)?.takeIf { it.isFinite() } ?: return null
        val pitch = minOf(geometry.pitchX, geometry.pitchY)
        if (!pitch.isFinite() || pitch <= 1.0e-3) return null
        var selected = geometry
        var selectedScore = before
        // Quarter-pitch steps from -1.5 to +1.5 pitch give 13 offsets per axis, 169 candidates in
        // all. The 1e-3 slack keeps the last offset despite float drift.
        val step = pitch / 4
        val radius = pitch * 1.5
        var y = -radius
        while (y <= radius + 1.0e-3) {
            var x = -radius
            while (x <= radius + 1.0e-3) {
                // Offsets apply to the starting origin, not the current best, so the window stays
                // fixed.
                val candidate = geometry.moved(
                    ox = geometry.originX + x,
                    oy = geometry.originY + y
                )
                val value = score(candidate, sample, selectedScore)?.takeIf { it.isFinite() }
                // Only a strictly higher value is kept, so ties favour the earlier shift.
                if (value != null && value > selectedScore) {
                    selectedScore = value
                    selected = candidate
                }
                x += step
            }
            y += step
        }
        return if (selectedScore > before) Improvement(selected, before, selectedScore) else null
    }

    /**
     * Local descent over pitch and origin, one parameter at a time, in two rounds. [score] receives
     * the current best score and may return null to reject a candidate.
     */
    fun refine(
        geometry: Geometry,
        sample: IntArray,
        score: (Geometry, IntArray, Double?) -> Double?
    ): Improvement? {
        val before = score(geometry, sample, null)?.takeIf { it.isFinite() } ?: return null
        var best = geometry
        var bestScore = before
        // Each round steps pitchX, originX, pitchY and originY in order, each from the best so
        // far, giving at most 72 scored candidates.
        repeat(2) {
            for (parameter in 0..3) {
                val deltas = if (parameter % 2 == 0) pitchDeltas else originDeltas
                var selected = best
                var selectedScore = bestScore
                for (delta in deltas) {
                    val candidate = when (parameter) {
                        0 -> best.moved(px = best.pitchX + delta)
                        1 -> best.moved(ox = best.originX + delta)
                        2 -> best.moved(py = best.pitchY + delta)
                        else -> best.moved(oy = best.originY + delta)
                    }
                    // Negative deltas can push a small pitch to zero or below, and such candidates
                    // are skipped unscored.
                    if (candidate.pitchX <= 0.0 || candidate.pitchY <= 0.0) continue
                    val value = score(candidate, sample, selectedScore)?.takeIf { it.isFinite() }
                    if (value != null && value > selectedScore) {
                        selected = candidate
                        selectedScore = value
                    }
                }
                best = selected
                bestScore = selectedScore
            }
        }
        return if (bestScore > before) Improvement(best, before, bestScore) else null
    }

    /**
     * Copies the geometry with the given origin or pitch changed. cols, rows, width and height
     * always carry over.
     */
    private fun Geometry.moved(
        ox: Double = originX,
        oy: Double = originY,
        px: Double = pitchX,
        py: Double = pitchY
    ) = Geometry(cols, rows, ox, oy, px, py, width, height)
}
