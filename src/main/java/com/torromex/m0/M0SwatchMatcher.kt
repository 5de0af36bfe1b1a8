/*
 * Assigns a swatch color key, or blank, to every cell of a grid laid over an RGBA image, keeping
 * each declared color near its declared count. Each cell's center is sampled and reduced by
 * two-means clustering to one body color, which is converted to CIELAB. Every cell then takes its
 * nearest palette color, where the palette is the swatches plus a paper white estimated from the
 * whitest cells. Next, colors close to white are redistributed by quota, optionally confirmed
 * through the cellRead callback, and surplus cells of over-quota colors move to their second
 * choice. The result carries the grid, counts and discrepancy figures, while invalid geometry,
 * quotas or palettes yield null.
 */
package com.torromex.m0

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Matches the cells of a bead grid in an RGBA image against swatch colors,
 * using the declared per-color counts as quotas.
 */
object M0SwatchMatcher {
    /**
     * Accepts one letter followed by digits and strips leading zeros in the capture, so "a007"
     * normalizes to "A7" and "A000" to "A0".
     */
    private val codePattern = Regex("^([A-Za-z])0*(\\d+)$")
    private val white = Rgb(255.0, 255.0, 255.0)

    fun match(
        rgba: ByteArray,
        width: Int,
        height: Int,
        cols: Int,
        rows: Int,
        originX: Double,
        originY: Double,
        pitchX: Double,
        pitchY: Double,
        declared: Map<String, Int>,
        swatches: Map<String, DoubleArray>,
        unverifiedKeys: Set<String> = setOf(),
        cellRead: ((IntArray) -> List<String?>)? = null,
    ): Output? {
        val startedAt = System.nanoTime()
        if (width <= 0 || height <= 0) return null
        // The buffer must hold exactly width*height four-byte pixels, so a 100x100 image needs
        // 40000 bytes.
        if (width.toLong() * height != (rgba.size / 4).toLong() ||
            rgba.size % 4 != 0 || cols <= 0 || rows <= 0
        ) return null
        // The grid needs at least 8 cells and no more cells than pixels; for a 100x100 image,
        // cols*rows must lie in 8..10000.
        if ((8L..(rgba.size / 4).toLong()).contains(cols.toLong() * rows).not()) return null
        if (listOf(originX, originY, pitchX, pitchY).any { it.isNaN() || it.isInfinite() } ||
            pitchX <= 0 || pitchY <= 0
        ) return null

        val totalCells = cols * rows

        val quotas = linkedMapOf<String, Int>()
        for ((rawKey, count) in declared) {
            // Keys that fail normalization are skipped silently, but a negative count rejects the
            // whole match; two raw keys that normalize alike keep the later count.
            val key = normalize(rawKey) ?: continue
            if (count < 0) return null
            quotas[key] = count
        }

        val declaredCellCount = quotas.values.fold(0L) { sum, next -> sum + next }
        // At least three declared colors are required, and the headroom check keeps the later Int
        // sum of quotas and its arithmetic with cell counts from overflowing.
        if (quotas.size < 3 || declaredCellCount > Int.MAX_VALUE.toLong() - totalCells * 3L) {
            return null
        }

        val inkLabs = linkedMapOf<String, Lab>()
        val orderedSwatchKeys = swatches.keys.sortedWith(
            compareBy<String> { normalize(it) !in quotas }.thenBy { it },
        )
        for (rawKey in orderedSwatchKeys) {
            val key = normalize(rawKey) ?: continue
            val rgb = swatches.getValue(rawKey)
            if (rgb.size < 3 || rgb.take(3).any { it !in 0.0..255.0 }) continue
            val lab = Rgb(rgb[0], rgb[1], rgb[2]).lab()
            if (inkLabs.values.any { it.distance(lab) < 3.0 }) continue
            inkLabs[key] = lab
        }
        // Requires max(4, 60% of declared colors rounded); 10 declared colors need 6 usable
        // swatches, while 5 colors still need 4.
        val minimumSwatches = max(4, nearest(quotas.size * 0.6))
        if (inkLabs.size < minimumSwatches) return null
        val inkLabValues = inkLabs.values.toList()
        // At least one pair of swatches must be clearly distinguishable.
        val separated = inkLabValues.indices.any { index ->
            (index + 1 until inkLabValues.size).any { otherIndex ->
                inkLabValues[index].distance(inkLabValues[otherIndex]) >= 8.0
            }
        }
        if (!separated) return null

        val cells = Array(totalCells) { index ->
            val col = index % cols
            val row = index / cols
            // Only the middle half of each pitch is sampled; with originX 10, pitchX 20 and col 2,
            // x runs from 55 to 65 after rounding and clamping.
            val x0 = max(0, nearest(originX + pitchX * (col + 0.25)))
            val x1 = min(width - 1, nearest(originX + pitchX * (col + 0.75)))
            val y0 = max(0, nearest(originY + pitchY * (row + 0.25)))
            val y1 = min(height - 1, nearest(originY + pitchY * (row + 0.75)))
            // A span that collapses after clamping yields pure white with zero ink, so the cell
            // behaves as blank paper.
            if (x1 > x0 && y1 > y0) sample(rgba, width, x0, x1, y0, y1) else Cell(white, 0.0)
        }

        // The paper white is estimated from the whitest cells.
        val whiteCount = max(8, (totalCells * 0.15).toInt())
        val whiteScores = cells.map { it.body.whiteness() }
        val topWhiteIndices = cells.indices.sortedByDescending { whiteScores[it] }
            .take(whiteCount)
        val rgbSum = topWhiteIndices.fold(Triple(0.0, 0.0, 0.0)) { sum, index ->
            val body = cells[index].body
            Triple(sum.first + body.r, sum.second + body.g, sum.third + body.b)
        }
        // whiteCount never exceeds totalCells because totalCells is at least 8, so the divisor
        // here is never zero.
        val whiteLab = Rgb(
            rgbSum.first / topWhiteIndices.size,
            rgbSum.second / topWhiteIndices.size,
            rgbSum.third / topWhiteIndices.size,
        ).lab()
        val cellLab = cells.map { it.body.lab() }
        // Index of the blank (white) label in the palette.
        val classCount = inkLabs.size
        // White is appended last, so its index equals classCount and the palette has at least five
        // entries.
        val paletteLabs = inkLabValues + whiteLab
        val paletteLabCount = paletteLabs.size
        val paletteKeys = inkLabs.keys.toList()
        // The entry is null for swatches that have no declared quota.
        val keyQuotas = paletteKeys.map(quotas::get)

        val assign = IntArray(totalCells)
        val fallback = IntArray(totalCells)
        val margin = DoubleArray(totalCells)
        for (index in 0 until totalCells) {
            var bestDistance = Double.POSITIVE_INFINITY
            var fallbackDistance = Double.POSITIVE_INFINITY
            for (labelIndex in 0 until paletteLabCount) {
                val distance = cellLab[index].distance(paletteLabs[labelIndex])
                when {
                    distance < bestDistance -> {
                        // On a new best label, the old best becomes the fallback; because assign
                        // starts at 0, the first label briefly sets fallback to itself with
                        // infinite distance until a later label replaces it.
                        fallback[index] = assign[index]
                        assign[index] = labelIndex
                        fallbackDistance = bestDistance
                        bestDistance = distance
                    }
                    distance < fallbackDistance -> {
                        fallback[index] = labelIndex
                        fallbackDistance = distance
                    }
                }
            }
            // The margin is the gap between the second and first distances, where larger means
            // more certain; with equal distances the earlier label wins and the margin is 0.
            margin[index] = fallbackDistance - bestDistance
        }

        // For each confirmed near-white color, this records probe and swap sizes, dropped and
        // added counts, and non-null reads over total reads.
        val recJudge = linkedMapOf<String, String>()

        // Colors close to the paper white are hard to separate by color alone:
        // their cells are redistributed up to the declared quota, by distance or by
        // ink coverage, optionally confirmed through cellRead.
        for (labelIndex in 0 until classCount) {
            val quota = keyQuotas[labelIndex] ?: continue
            val whiteDistance = paletteLabs[labelIndex].distance(whiteLab)
            // Colors at least 14 from white keep their nearest-color cells, those from 5 to 14 are
            // picked by distance, and those under 5 are picked by ink coverage.
            if (whiteDistance >= 14.0) continue
            val candidates = assign.indices.filter {
                assign[it] == labelIndex || assign[it] == classCount
            }
            // Every candidate is reset to blank first, so cells beyond the quota end up blank;
            // cells already claimed by an earlier near-white color are not candidates.
            for (index in candidates) assign[index] = classCount
            if (whiteDistance >= 5.0) {
                candidates.sortedBy { cellLab[it].distance(paletteLabs[labelIndex]) }
                    .take(quota)
                    .forEach { assign[it] = labelIndex }
                continue
            }
            // Tier one holds candidates whose dark-pixel share is at least 1%, most ink first; if
            // fewer than the quota qualify, the remaining slots stay blank.
            val tier1 = candidates.filter { cells[it].ink >= 0.01 }
                .sortedByDescending { cells[it].ink }
            val top = tier1.take(quota).toMutableList()
            if (cellRead != null) {
                val rest = tier1.drop(quota).toMutableList()
                rest += candidates.filterNot { cells[it].ink >= 0.01 }
                    .sortedByDescending { cells[it].ink }
                // The probe is the up-to-12 weakest accepted cells, and the swap is the up-to-12
                // strongest rejected ones; reads must come back in that same order, one per index,
                // or the match fails.
                val probe = top.takeLast(12)
                val swap = rest.take(12)
                val reads = cellRead((probe + swap).toIntArray())
                if (reads.size != probe.size + swap.size) return null
                // A probe cell is dropped only when its read names another non-null key, while
                // null reads keep the cell; refilling draws from rest and never re-adds a dropped
                // cell.
                val dropped = probe.filterIndexed { position, _ ->
                    reads[position] != null && reads[position] != paletteKeys[labelIndex]
                }.toSet()
                if (dropped.isNotEmpty()) {
                    top.removeAll(dropped)
                    top += rest.filterNot(dropped::contains).take(quota - top.size)
                }
                var added = 0
                swap.forEachIndexed { position, index ->
                    if (reads[probe.size + position] == paletteKeys[labelIndex] &&
                        !top.contains(index) &&
                        top.size < quota
                    ) {
                        top += index
                        added += 1
                    }
                }
                recJudge[paletteKeys[labelIndex]] =
                    "区${probe.size}+${swap.size} 剔${dropped.size} 捞$added " +
                        "读${reads.count { it != null }}/${reads.size}"
            }
            top.forEach { assign[it] = labelIndex }
        }

        // Counts are rebuilt from assign each time because the loops above and below mutate
        // assign.
        fun countLabels() = IntArray(paletteLabCount).also { counts ->
            assign.forEach { counts[it] += 1 }
        }

        // Move surplus cells of over-quota colors to their second choice,
        // least confident cells first.
        val declaredTotal = quotas.values.sum()
        // This is the capacity of the blank label; it is negative when declared counts exceed the
        // cell count, and then no cell can move to blank.
        val totalBlank = totalCells - declaredTotal
        // Up to three passes run, since moving cells into a fallback can push that color over its
        // own quota; the loop stops early when nothing moves.
        for (pass in 0 until 3) {
            val counts = countLabels()
            var moved = 0
            for (labelIndex in 0 until classCount) {
                val quota = keyQuotas[labelIndex] ?: continue
                var excess = counts[labelIndex] - quota
                if (excess <= 0) continue
                // Cells move least confident first; with quota 10 and 13 cells, the three
                // lowest-margin cells whose fallback has room move.
                val cellsForLabel = assign.indices.filter { assign[it] == labelIndex }
                    .sortedBy { margin[it] }
                for (index in cellsForLabel) {
                    if (excess == 0) break
                    val fallbackLabel = fallback[index]
                    val capacity = if (fallbackLabel == classCount) {
                        totalBlank
                    } else {
                        // An undeclared fallback color has no cap; counts updates in place, so
                        // each capacity holds within the pass, and a cell whose fallback is full
                        // stays where it is.
                        keyQuotas[fallbackLabel] ?: Int.MAX_VALUE
                    }
                    if (counts[fallbackLabel] < capacity) {
                        assign[index] = fallbackLabel
                        counts[fallbackLabel] += 1
                        excess -= 1
                        moved += 1
                    }
                }
            }
            if (moved == 0) break
        }

        val counts = countLabels()
        // This is at least 12 cells, or one per 667 cells; 20000 cells give 29.
        val minimumLegendCells = max(12, totalCells / 667)
        val rescued = linkedMapOf<String, Int>()
        val legendGaps = linkedMapOf<String, Int>()
        val inkCounts = linkedMapOf<String, Int>()
        for (labelIndex in 0 until classCount) {
            val key = paletteKeys[labelIndex]
            val count = counts[labelIndex]
            if (count > 0) inkCounts[key] = count
            val quota = keyQuotas[labelIndex]
            when {
                quota == null -> {
                    // An undeclared color is reported as rescued once it reaches the minimum, or
                    // just 2 cells if its key is listed as unverified.
                    if (count >= minimumLegendCells ||
                        (key in unverifiedKeys && count >= 2)
                    ) {
                        rescued[key] = count
                    }
                }
                // A declared color is a gap when it misses its quota by more than max(4, 10%
                // rounded); quota 120 allows 12, so a count of 100 is a gap.
                abs(count - quota) > max(4, nearest(quota * 0.1)) -> {
                    legendGaps[key] = count
                }
            }
        }

        // Gaps count as suspect only when there are at most max(2, a quarter of the declared
        // colors); otherwise none are suspect.
        val suspectLegendGaps = if (legendGaps.size <= max(2, quotas.size / 4)) {
            legendGaps
        } else {
            emptyMap()
        }

        // This is the net surplus of all gap colors over their quotas, negative if they fall
        // short; it and the rescued counts are removed from the blank count expected.
        val possibleInkShift = legendGaps.entries.sumOf { (key, count) ->
            count - quotas.getValue(key)
        }
        val expectedBlank = totalCells - (declaredTotal + possibleInkShift) -
            rescued.values.sum()
        var diffSum = abs(counts[classCount] - expectedBlank)
        var rawDiffSum = diffSum
        for (labelIndex in 0 until classCount) {
            val key = paletteKeys[labelIndex]
            val quota = keyQuotas[labelIndex] ?: continue
            val delta = abs(counts[labelIndex] - quota)
            rawDiffSum += delta
            // diffSum skips suspect colors while rawDiffSum includes every declared color; both
            // start from the blank discrepancy.
            if (key !in suspectLegendGaps) diffSum += delta
        }

        val grid = ArrayList<String?>(totalCells)
        var marginSum = 0.0
        for (index in 0 until totalCells) {
            val label = assign[index]
            if (label == classCount) {
                grid += null
            } else {
                // A filled cell scores margin/30 + 0.5 capped at 1, so margin 0 gives 0.5 and
                // margin 15 or more gives 1; blank cells add nothing but still count in the
                // divisor.
                marginSum += minOf(1.0, margin[index] / 30.0 + 0.5)
                grid += paletteKeys[label]
            }
        }

        return Output(
            grid = grid,
            counts = inkCounts,
            filled = totalCells - counts[classCount],
            blankN = counts[classCount],
            diffSum = diffSum,
            rawDiffSum = rawDiffSum,
            rescued = rescued,
            suspect = suspectLegendGaps,
            meanConf = marginSum / totalCells,
            elapsedMs = (System.nanoTime() - startedAt) / 1_000_000.0,
            recJudge = recJudge,
        )
    }

    private fun normalize(key: String): String? {
        val match = codePattern.matchEntire(key) ?: return null
        // Digit strings too large for Int return null.
        val number = match.groupValues[2].toIntOrNull() ?: return null
        return match.groupValues[1].uppercase(Locale.ROOT) + number
    }

    /**
     * Rounds half away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
     */
    private fun nearest(value: Double) =
        (if (value >= 0.0) floor(value + 0.5) else ceil(value - 0.5)).toInt()

    private fun sample(
        rgba: ByteArray,
        width: Int,
        x0: Int,
        x1: Int,
        y0: Int,
        y1: Int,
    ): Cell {
        // The first scan seeds the clusters with the darkest and brightest pixels by maximum
        // channel and counts as ink those whose maximum is below 170.
        var darkestR = 0.0
        var darkestG = 0.0
        var darkestB = 0.0
        var darkest = Double.POSITIVE_INFINITY
        var brightestR = 255.0
        var brightestG = 255.0
        var brightestB = 255.0
        var brightest = -1.0
        var darkCount = 0
        var pixelCount = 0

        for (y in y0..y1) {
            var offset = (y * width + x0) * 4
            for (x in x0..x1) {
                val r = (rgba[offset].toInt() and 0xff).toDouble()
                val g = (rgba[offset + 1].toInt() and 0xff).toDouble()
                val b = (rgba[offset + 2].toInt() and 0xff).toDouble()
                val maximum = max(r, max(g, b))
                if (maximum < darkest) {
                    darkest = maximum
                    darkestR = r
                    darkestG = g
                    darkestB = b
                }
                if (maximum > brightest) {
                    brightest = maximum
                    brightestR = r
                    brightestG = g
                    brightestB = b
                }
                if (maximum < 170.0) darkCount += 1
                pixelCount += 1
                offset += 4
            }
        }

        var darkR = darkestR
        var darkG = darkestG
        var darkB = darkestB
        var lightR = brightestR
        var lightG = brightestG
        var lightB = brightestB
        var bodyR = brightestR
        var bodyG = brightestG
        var bodyB = brightestB

        // Two-means clustering of the pixels into a dark and a light group;
        // the larger group gives the body color.
        for (pass in 0 until 5) {
            val sums = DoubleArray(6)
            val counts = IntArray(2)
            for (y in y0..y1) {
                var offset = (y * width + x0) * 4
                for (x in x0..x1) {
                    val r = (rgba[offset].toInt() and 0xff).toDouble()
                    val g = (rgba[offset + 1].toInt() and 0xff).toDouble()
                    val b = (rgba[offset + 2].toInt() and 0xff).toDouble()
                    val darkDistance = (r - darkR) * (r - darkR) +
                        (g - darkG) * (g - darkG) +
                        (b - darkB) * (b - darkB)
                    val lightDistance = (r - lightR) * (r - lightR) +
                        (g - lightG) * (g - lightG) +
                        (b - lightB) * (b - lightB)
                    // Equal distances go to the light cluster, so a uniform cell puts every pixel
                    // there.
                    val label = if (darkDistance < lightDistance) 0 else 1
                    counts[label] += 1
                    sums[label * 3] += r
                    sums[label * 3 + 1] += g
                    sums[label * 3 + 2] += b
                    offset += 4
                }
            }

            // An empty cluster ends clustering; a uniform cell therefore keeps its brightest pixel
            // as the body color.
            if (counts[0] == 0 || counts[1] == 0) break
            darkR = sums[0] / counts[0]
            darkG = sums[1] / counts[0]
            darkB = sums[2] / counts[0]
            lightR = sums[3] / counts[1]
            lightG = sums[4] / counts[1]
            lightB = sums[5] / counts[1]
            // Ties in cluster size favor the dark cluster.
            val majorityDark = counts[0] >= counts[1]
            bodyR = if (majorityDark) darkR else lightR
            bodyG = if (majorityDark) darkG else lightG
            bodyB = if (majorityDark) darkB else lightB
        }

        // Ink is the dark-pixel share; pixelCount is at least 4 because callers require x1 > x0
        // and y1 > y0.
        return Cell(Rgb(bodyR, bodyG, bodyB), darkCount.toDouble() / (pixelCount.toDouble()))
    }

    private data class Cell(
        val body: Rgb,
        val ink: Double,
    )

    data class Lab(
        val l: Double,
        val a: Double,
        val b: Double,
    ) {
        /**
         * Plain Euclidean distance in Lab space, the CIE76 difference.
         */
        fun distance(other: Lab): Double {
            val dl = l - other.l
            val da = a - other.a
            val db = b - other.b
            return sqrt(dl * dl + da * da + db * db)
        }
    }

    data class Rgb(
        val r: Double,
        val g: Double,
        val b: Double,
    ) {
        /**
         * Converts a 0..1 sRGB channel to linear light using the standard sRGB transfer curve.
         */
        private fun linear(channel: Double): Double =
            if (channel > 0.04045) ((channel + 0.055) / 1.055).pow(2.4)
            else channel / 12.92

        /**
         * This is the CIELAB companding function, cube root above the threshold and a linear
         * segment below it.
         */
        private fun transform(channel: Double): Double =
            if (channel > 0.008856) channel.pow(1.0 / 3.0)
            else (903.3 * channel + 16.0) / 116.0

        fun lab(): Lab {
            val r = linear(r / 255.0)
            val g = linear(g / 255.0)
            val b = linear(b / 255.0)
            // X and Z are divided by the D65 reference white before companding.
            val x = transform((0.4124 * r + 0.3576 * g + 0.1805 * b) / 0.95047)
            val y = transform(0.2126 * r + 0.7152 * g + 0.0722 * b)
            val z = transform((0.0193 * r + 0.1192 * g + 0.9505 * b) / 1.08883)
            return Lab(116.0 * y - 16.0, (x - y) * 500.0, (y - z) * 200.0)
        }

        fun whiteness(): Double {
            val maximum = max(r, max(g, b)) / 255.0
            val minimum = min(r, min(g, b)) / 255.0
            // Brightness minus HSV saturation: white gives 1, black 0, pure red (255,0,0) 0, and
            // gray 128 about 0.5.
            return maximum - if (maximum > 0.0) (maximum - minimum) / maximum else 0.0
        }
    }

    /**
     * The grid is row-major with null for blank cells, counts lists only colors with cells, and
     * filled plus blankN equals the cell total.
     */
    data class Output(
        val grid: List<String?>,
        val counts: Map<String, Int>,
        val filled: Int,
        val blankN: Int,
        val diffSum: Int,
        val rawDiffSum: Int,
        val rescued: Map<String, Int>,
        val suspect: Map<String, Int>,
        val meanConf: Double,
        val elapsedMs: Double,
        val recJudge: Map<String, String>,
    )
}
