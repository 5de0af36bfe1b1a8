/*
 * Checks and rewrites a grid-reading result held in a JSONObject. canReviewPartial decides whether
 * a result that failed with "unread_limit" is still internally consistent: fingerprint format,
 * grid size, cell counts, unread indices, and a grid geometry that fits the image. merge takes an
 * adjustment's result and allocated cells and corrects OCR'd legend quantities (dropping a
 * spurious leading digit, matching a title total, removing near-duplicate keys). It then builds
 * per-key declared-versus-read conservation stats and writes grid, counts and flags back into the
 * same out object, which it returns.
 */
package com.torromex.m0

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object NativeGridResponse {
    fun canReviewPartial(out: JSONObject): Boolean {
        if (!out.optBoolean("readFailed") || out.optString("reason") != "unread_limit")
            return false
        // localFp must be exactly 12 lowercase hex characters.
        if (!Regex("[0-9a-f]{12}").matches(out.optString("localFp"))) return false
        val cols = out.optInt("cols")
        val rows = out.optInt("rows")
        if (cols !in 1..160 || rows !in 1..160) return false
        val cells = cols * rows
        val grid = out.optJSONArray("grid") ?: return false
        val unread = out.optJSONArray("unread") ?: return false
        val filled = out.optInt("filled")
        val blank = out.optInt("blankN", -1)
        // The counts must partition the grid: a 10x10 grid with filled 90, blankN 6 and 4 unread
        // indices sums to 100.
        if (grid.length() != cells || filled <= 0 || blank < 0 ||
            out.optInt("unreadN") != unread.length() ||
            blank + filled + unread.length() != cells) return false
        val seen = HashSet<Int>()
        for (i in 0 until unread.length()) {
            val cell = unread.optInt(i, -1)
            // Each unread index must be in range, appear only once and point at a null grid cell.
            if (cell !in 0 until cells || !seen.add(cell) || !grid.isNull(cell)) return false
        }
        var actualFilled = 0
        for (i in 0 until cells) if (!grid.isNull(i)) actualFilled++
        if (actualFilled != filled) return false
        val imageW = out.optInt("imageW")
        val imageH = out.optInt("imageH")
        val originX = out.optDouble("originX")
        val originY = out.optDouble("originY")
        val pitchX = out.optDouble("pitchX")
        val pitchY = out.optDouble("pitchY")
        // The grid must fit the image with 1 pixel of slack: originX 2 with 20 cols at pitch 5
        // reaches 102, which needs imageW ≥ 101.
        return imageW > 0 && imageH > 0 && originX.isFinite() && originY.isFinite() &&
                pitchX.isFinite() && pitchY.isFinite() && originX >= -1 && originY >= -1 &&
                pitchX > 0 && pitchY > 0 && originX + cols * pitchX <= imageW + 1 &&
                originY + rows * pitchY <= imageH + 1
    }

    fun merge(out: JSONObject, adjusted: M0GridConservation.Adjustment): JSONObject {
        val result = adjusted.result
        val legend = out.getJSONObject("legend")
        // Example: with 1000 cells, 21 unread exceeds 2%; the flag is also set when unreadN is
        // larger than the listed unread indices.
        val readFailed = result.unreadN > result.grid.size * 0.02 || result.unreadN > result.unread.size
        val unverified = out.optJSONArray("legendUnverified").strings().toMutableSet()
        val qtyOcr = out.optJSONArray("legendQtyOcr").strings()
        // Unverified keys still in the legend take their read count, or 0 if never read.
        for (key in unverified) {
            if (legend.has(key)) legend.put(key, result.counts[key] ?: 0)
        }
        val patchesOcr = qtyOcr.mapNotNull { key ->
            legend.optInt(key, -1).takeIf { it > 0 }?.let { key to it }
        }.toMap().toMutableMap()
        var mergeTotal = patchesOcr.values.sum()
        var mergeSteps = 0

        // Drops the leading digit of a read quantity, so 123 becomes 23, and accepts it only
        // within 1..hardLimit. Single-digit reads yield null and fail; on success the key becomes
        // unverified and the running total is adjusted.
        fun mergeFix(key: String, read: Int, hardLimit: Int): Boolean {
            val fixed = read.toString().drop(1).toIntOrNull()
            if (fixed !in 1..hardLimit) return false
            patchesOcr[key] = fixed!!
            legend.put(key, fixed)
            mergeTotal += fixed - read
            unverified.add(key)
            return true
        }

        // Up to 8 times while the OCR'd total exceeds the cell count, fixes the read of 10 or more
        // that most exceeds its grid count, stopping when none qualifies or the fix fails.
        while (mergeSteps < 8 && mergeTotal > result.grid.size) {
            val match = patchesOcr.entries.filter { (key, read) ->
                read >= 10 && read > (result.counts[key] ?: 0)
            }.maxByOrNull { it.value - (result.counts[it.key] ?: 0) }
            if (match == null || !mergeFix(match.key, match.value, result.grid.size)) break
            mergeSteps++
        }
        // Iterates a snapshot because mergeFix writes into patchesOcr. Example: count 30, unread 5
        // and blank 10 give a limit of 45, so a read of 145 becomes 45.
        patchesOcr.toMap().forEach { (key, read) ->
            val remaining = result.unreadN + result.blankN
            val hardLimit = (result.counts[key] ?: 0) + remaining
            if (read > hardLimit) mergeFix(key, read, hardLimit)
        }

        val titleTotal = out.optInt("titleTotal", 0)
        val declaredKeys = legend.keys().asSequence().sorted().toList()
        if (titleTotal > 0) {
            val declaredSum = declaredKeys.sumOf { legend.optInt(it, 0).coerceAtLeast(0) }
            val excess = declaredSum - titleTotal
            if (excess > 0) {
                // Only a verified key whose overshoot exactly equals the excess is reset, and zero
                // or several matches leave the legend unchanged.
                val match = declaredKeys.singleOrNull { key ->
                    key !in unverified && legend.optInt(key, 0) - (result.counts[key] ?: 0) == excess
				}
				if (match != null) {
                    legend.put(match, result.counts[match] ?: 0)
                    unverified.add(match)
                }
            }
        }

        val mergeGroups = LinkedHashSet<String>() // 仅差一字的键对：删去未读到格子的那个
        for (index in declaredKeys.indices) {
            for (i in index + 1 until declaredKeys.size) {
                val a = declaredKeys[index]
                val b = declaredKeys[i]
                // Keys are sorted, so pairs are visited in a fixed order, and a key is removed
                // only if the pair's quantities agree or one is 0.
                if (a.length != b.length || a.length < 2 ||
                    a.indices.count { a[it] != b[it] } != 1
                ) continue
                val patchA = legend.optInt(a)
                val patchB = legend.optInt(b)
                if (patchA != patchB && patchA != 0 && patchB != 0) continue
				val aOn = (result.counts[a] ?: 0) > 0
                val bOn = (result.counts[b] ?: 0) > 0
                if (aOn != bOn) mergeGroups.add(if (aOn) b else a)
            }
        }
        mergeGroups.forEach(legend::remove)
        val declaredAfter = qtyOcr.filterNot(mergeGroups::contains)
        unverified.removeAll(mergeGroups)

        val patches = JSONObject()
        val allocated = adjusted.allocated
        // Counts the non-null grid values at allocated indices, per key.
        val filledRef = allocated.mapNotNull(result.grid::get).groupingBy { it }.eachCount()
        // With no OCR'd keys left, or any without a non-negative quantity, conservation is
        // unavailable and the result counts as consistent.
        val comparable = declaredAfter.isNotEmpty() && declaredAfter.all { legend.optInt(it, -1) >= 0 }
        var declaredSum = 0
        var diffSum = 0
        if (comparable) declaredAfter.forEach { key ->
            val declared = legend.getInt(key)
            val read = result.counts[key] ?: 0
            declaredSum += declared
            diffSum += abs(read - declared)
            patches.put(key, JSONObject().put("d", declared).put("r", read)
				.put("ok", read == declared).also { patch -> filledRef[key]?.let { patch.put("alloc", it) } })
        }
        val consistent = !comparable || diffSum == 0 && result.unreadN == 0
        val conservation = JSONObject().put("available", comparable)
        if (comparable) conservation.put("declaredSum", declaredSum)
            .put("readSum", result.filled).put("diffSum", diffSum).put("perKey", patches)
            .put("consistent", consistent)
        val gridArray = JSONArray()
        // Null cells become JSONObject.NULL so indices keep their positions.
        for (value in result.grid) gridArray.put(value ?: JSONObject.NULL)
        // The unread list is capped at 1024 indices, while unreadN keeps the full count.
        out.put("grid", gridArray).put("filled", result.filled)
            .put("blankN", result.blankN).put("unread", JSONArray(result.unread.take(1024)))
            .put("unreadN", result.unreadN)
            .put("allocated", JSONArray(allocated)).put("allocatedN", allocated.size)
            .put("legendQtyOcr", JSONArray(declaredAfter))
            .put("legendUnverified", JSONArray(unverified.toList()))
            .put("conservation", conservation).put("readMs", result.readMs)
            .put("lowConfidence", out.optBoolean("lowConfidence") || result.unreadN > 0 || !consistent)
        // Only sets failure flags, so a passing merge leaves any existing ok, readFailed or reason
        // untouched.
        if (readFailed) out.put("ok", false).put("readFailed", true)
            .put("reason", "unread_limit").put("unreadRatio", result.unreadN / result.grid.size.toDouble())
        return out
    }
}
