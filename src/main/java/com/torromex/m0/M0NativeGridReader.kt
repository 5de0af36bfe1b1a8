/*
 * Reads the code in every cell of a cols×rows grid from an RGBA image, using the geometry, legend
 * counts and swatch colors in the prepared JSON. read first tries M0SwatchMatcher and keeps its
 * grid when the raw difference is small. Otherwise readGrid chains a fast color pass,
 * M0DedicatedCellReader, independent confirmation, NativePPBoxes refill, paper review and
 * reviewSourceCells over one EditableGrid. Non-fused results then pass through M0GridConservation.
 * Stage timings collect in one JSONObject, and prepared itself is updated with diagnostics and
 * newly seen codes before NativeGridResponse.merge builds the reply.
 */
package com.torromex.m0

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps only the Android context; readers are created inside each read call, so one instance
 * carries no grid state between calls.
 */
class M0NativeGridReader(
    private val context: Context,
    bridge: M0Bridge,
) {
    /**
     * prepared must supply cols, rows, originX, originY, pitchX, pitchY and legend. Missing keys
     * throw JSONException from the get* calls, and out-of-range values fail require with
     * IllegalArgumentException.
     */
    fun read(
        prepared: JSONObject,
        rgba: ByteArray,
        width: Int,
        height: Int,
        progress: (String) -> Unit,
    ): JSONObject {
        val cols = prepared.getInt("cols")
        val rows = prepared.getInt("rows")
        // Grids outside 1..160 in either direction are rejected, which caps a grid at 25,600
        // cells.
        require(cols in 1..160 && rows in 1..160)
        val geometry = M0CellScaler.Geometry(
            cols,
            rows,
            prepared.getDouble("originX"),
            prepared.getDouble("originY"),
            prepared.getDouble("pitchX"),
            prepared.getDouble("pitchY"),
            width,
            height,
        )
        require(geometry.pitchX > 0 && geometry.pitchY > 0)
        val declaredLegend = prepared.getJSONObject("legend")
        // allowedCodes holds every declared key, while legend keeps only keys whose value is a
        // non-negative int. A code declared with a negative or non-numeric count is therefore
        // allowed but has no target.
        val allowedCodes = declaredLegend.keys().asSequence().toSet()
        require(allowedCodes.isNotEmpty())
        val legend = allowedCodes
            .mapNotNull { code -> declaredLegend.optInt(code, -1).takeIf { it >= 0 }?.let { code to it } }
            .toMap()
        // A missing legendUnverified array becomes an empty set through strings().
        val unverifiedKeys = prepared.optJSONArray("legendUnverified").strings().toMutableSet()
        val swatches = mutableMapOf<String, DoubleArray>()
        // blockOf is read before swatches. restrictedToAllowedCodes is fixed before each object's
        // keys are scanned, so blockOf may add any key, while swatches is limited to declared
        // codes only if blockOf already contributed. putIfAbsent keeps the first color seen for a
        // key, and only entries with at least three finite numbers count, truncated to three.
        listOf(prepared.optJSONObject("blockOf"), prepared.optJSONObject("swatches")).filterNotNull().forEach {
            val restrictedToAllowedCodes = swatches.isNotEmpty()
            it.keys().forEach { key ->
                if (!restrictedToAllowedCodes || key in allowedCodes) {
                    it.optJSONArray(key)
                        ?.takeIf { c -> c.length() >= 3 }
                        ?.let { c -> DoubleArray(3) { i -> c.optDouble(i) } }
                        ?.takeIf { c -> c.all { v -> v.isFinite() } }
                        ?.let { c -> swatches.putIfAbsent(key, c) }
                }
            }
        }

        // One CNN reader and one NativePPBoxes over the same image are shared by the swatch
        // callback, readGrid and the conservation ink test.
        val cnn = M0CellCNNReader(context)
        val pp = NativePPBoxes(context, rgba, width, height)
        val stageTimings = JSONObject()
        // Swatch matching needs at least three codes with valid counts and at least one usable
        // color; otherwise swatch stays null and only readGrid runs.
        val swatch = if (legend.size >= 3 && swatches.isNotEmpty()) {
            measured(stageTimings, "swatch") {
                M0SwatchMatcher.match(
                    rgba,
                    width,
                    height,
                    cols,
                    rows,
                    geometry.originX,
                    geometry.originY,
                    geometry.pitchX,
                    geometry.pitchY,
                    legend,
                    swatches,
                    unverifiedKeys,
                ) { indices ->
                    try {
                        // A failing read becomes one null code per requested index, so the matcher
                        // still gets a list aligned with indices.
                        pp.read(indices, geometry, wholeCell = true).map { it.code }
                    } catch (_: Exception) {
                        List(indices.size) { null }
                    }
                }
            }
        } else {
            null
        }

        val nonBlankTarget = legend.values.sum()
        // The acceptance tolerance is max(4, 1% of the declared non-blank total); a legend summing
        // to 1000 allows a raw difference of 10.
        val swatchAccepted = swatch != null &&
            swatch.rawDiffSum <= maxOf(4, nonBlankTarget / 100)
        var result = if (swatchAccepted) {
            swatch!!.take(geometry)
        } else {
            measured(stageTimings, "readGrid") {
                readGrid(cnn, pp, rgba, geometry, allowedCodes, legend, unverifiedKeys, progress, stageTimings)
            }
        }
        swatch?.let {
            if (result.name != "swmatch" && !result.fused) {
                val readerScore = legend.entries.sumOf { (code, target) ->
                    abs((result.result.counts[code] ?: 0) - target)
                } + abs(result.result.blankN - (geometry.total - nonBlankTarget))
                if (it.rawDiffSum < readerScore && it.rawDiffSum <= maxOf(8, nonBlankTarget / 50)) {
                    result = it.take(result.geometry)
                }
            }
        }
        val adjusted = measured(stageTimings, "conservation") {
            // Fused reads pass through unchanged with an empty allocation, while swatch reads go
            // to M0GridConservation with the CNN ink test.
            if (result.fused) {
                M0GridConservation.Adjustment(result.result, emptyList(), 0, 0)
            } else {
                M0GridConservation.apply(
                    result.result,
                    legend,
                    swatches,
                    rgba,
                    geometry,
                ) { index -> cnn.hasInk(index, rgba, width, height, geometry) }
            }
        }
        // Codes that were read but not declared, or declared but unverified, are written with
        // their read count into the legend object inside prepared and marked unverified. Verified
        // declared counts are never overwritten.
        result.added.forEach { (code, count) ->
            if (!declaredLegend.has(code) || code in unverifiedKeys) {
                declaredLegend.put(code, count)
                unverifiedKeys += code
            }
        }
        if (result.name == "swmatch") prepared.put("route", "swmatch")
        prepared.put("readFused", result.fused)
        prepared.put("legendUnverified", JSONArray(unverifiedKeys.toList()))
        prepared.put("cellReader", result.name)
        prepared.put("readBackend", "onnxruntime-android")
        prepared.put("nativeStageMs", stageTimings)
        prepared.put("swatchRawDiff", swatch?.rawDiffSum)
        // Diagnostic color data is stored under cellOcrRefill for the dedicated path and under
        // colorRead otherwise; nothing is stored when color is null.
        result.color?.let { prepared.put(if (result.name == "dedicated-cell") "cellOcrRefill" else "colorRead", it) }
        if (result.geometry !== geometry) {
            prepared.put("originX", result.geometry.originX)
                .put("originY", result.geometry.originY)
                .put("pitchX", result.geometry.pitchX)
                .put("pitchY", result.geometry.pitchY)
        }
        Log.e(
            TAG,
            "native path=${result.name} rawSwatch=${swatch?.rawDiffSum} stages=$stageTimings fixed=${adjusted.allocated.size}",
        )
        return NativeGridResponse.merge(prepared, adjusted)
    }

    /**
     * Runs the dedicated-cell pipeline. Each later stage touches only cells still in edit.unread,
     * except reviewSourceCells, which may also revise cells holding scarce undeclared codes. It
     * always returns fused = true.
     */
    private fun readGrid(
        cnn: M0CellCNNReader,
        pp: NativePPBoxes,
        rgba: ByteArray,
        geo: M0CellScaler.Geometry,
        keys: Set<String>,
        legend: Map<String, Int>,
        unverifiedKeys: Set<String>,
        progress: (String) -> Unit,
        stageTimings: JSONObject,
    ): Read {
        // Binds the image and geometry so the CNN ink test can be passed around as an (Int) ->
        // Boolean reference.
        fun ink(index: Int) = cnn.hasInk(index, rgba, geo.width, geo.height, geo)

        val t = System.nanoTime()
        val dedicated = M0DedicatedCellReader(context)
        val fastStarted = System.nanoTime()
        // The fast color pass is optional: any exception is logged, and dedicated.read then
        // receives null verdicts.
        val fastColors = try {
            M0NativeColorReader(context).read(
                rgba,
                geo.width,
                geo.height,
                geo.cols,
                geo.rows,
                geo.originX,
                geo.originY,
                geo.pitchX,
                geo.pitchY,
                emptySet(),
                ::ink,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Fast color reader unavailable, using paired reader", e)
            null
        }
        // Durations are nanoseconds divided by 1e6 and stored as milliseconds.
        stageTimings.put("fastCellFirst", (System.nanoTime() - fastStarted) / 1e6)
        fastColors?.let {
            stageTimings.put("fastCellSampling", it.samplingMs)
            stageTimings.put("fastCellInfer", it.inferenceMs)
            stageTimings.put("fastCellXnnpackBatches", it.acceleratedBatches)
            stageTimings.put("fastCellCpuChecked", it.cpuCheckedCells)
        }
        val pass = dedicated.read(
            rgba,
            geo,
            ::ink,
            progress,
            fastColors?.verdicts,
        )
        val baseResult = pass.result
        stageTimings.put("dedicated", baseResult.readMs)
        val edit = EditableGrid(baseResult)
        // exact holds only when every declared key has a valid count, no key is unverified,
        // nothing is unread, and the declared total equals the number of filled cells.
        val exact = legend.keys == keys && unverifiedKeys.isEmpty() &&
            baseResult.unreadN == 0 &&
            legend.values.sum() == baseResult.filled
        // A read that already matches the declared legend must not keep codes outside it.
        if (exact) {
            // Cleared cells become null and are added to unread, so the later stages can read them
            // again.
            edit.cells.indices.forEach { index ->
                val code = edit.cells[index] ?: return@forEach
                if (code !in keys) {
                    edit.cells[index] = null
                    edit.unread += index
                }
            }
        }
        val uncertainCount = edit.unread.size
        // Per-stage cap of min(256, (total−1)/4): a 10×10 grid allows 24 cells, and a 40×40 grid
        // allows 256.
        val limit = minOf(256, (geo.total - 1) / 4)
        val independentStarted = System.nanoTime()
        // Only unread cells whose recorded text is already a declared code are sent for
        // independent confirmation; the declared key set is passed as a restriction only in the
        // exact case.
        val independentCandidates = edit.unread
            .filter { index -> edit.records[index].text in keys }
            .take(limit)
        val independentIndexes = try {
            dedicated.confirm(
                rgba,
                geo,
                if (exact) keys else emptySet(),
                independentCandidates,
                edit.records,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Independent cell review unavailable", e)
            emptyList()
        }
        // Because text is passed, adopt replaces the record and its confidence becomes the default
        // 0.0.
        independentIndexes.forEach { edit.adopt(it, edit.records[it].text) }
        stageTimings.put("secondaryReview", (System.nanoTime() - independentStarted) / 1e6)
        val ppStarted = System.nanoTime()
        // Refill targets put unread cells whose original record is not BLANK first, then order by
        // higher original confidence. After the cap they are re-sorted by index for
        // NativePPBoxes.read.
        val targets = edit.unread
            .sortedWith(
                compareByDescending<Int> { baseResult.records[it].text != "BLANK" }
                    .thenByDescending { baseResult.records[it].conf },
            )
            .take(limit)
            .sorted()
            .toIntArray()
        val ppResults = pp.read(targets, geo)
        var resolved = 0
        targets.indices.forEach { i ->
            val index = targets[i]
            val result = ppResults[i]
            val code = result.code ?: return@forEach
            // A declared code is accepted directly. An undeclared code is accepted only outside
            // the exact case, and only if it matches the original text or the dedicated pass read
            // it at least twice. Either way, confidence must reach 0.50.
            val certain = if (code in keys) {
                true
            } else {
                !exact && (code == baseResult.records[index].text || (baseResult.counts[code] ?: 0) >= 2)
            }
            if (result.confidence >= 0.50 && certain) {
                edit.adopt(index, code, result.text, result.confidence)
                resolved++
            }
        }
        stageTimings.put("ppRefill", (System.nanoTime() - ppStarted) / 1e6)
        var paperConfirmed = 0
        // Paper review runs only when more than 2% of cells are still unread, which means over 32
        // cells for a 40×40 grid.
        if (edit.unread.size > geo.total * 0.02) {
            // Cells where the refill saw a code at confidence 0.50 or more but did not adopt it
            // are kept out of paper review.
            val newlyStable = targets.indices
                .filter { i -> ppResults[i].code != null && ppResults[i].confidence >= 0.50 }
                .map { targets[it] }
            val newlyStableSet = newlyStable.toSet()
            // Candidates were recorded as BLANK with confidence 0.80 or more and must also pass
            // the light-paper pixel test.
            val paperCandidates = edit.unread
                .asSequence()
                .filter { index ->
                    index !in newlyStableSet &&
                        edit.records[index].text == "BLANK" &&
                        edit.records[index].conf >= 0.80
                }
                .filter { index -> index.hasLightPaperBody(rgba, geo) }
                .take(limit)
                .toList()
            if (paperCandidates.isNotEmpty()) {
                val reviewStarted = System.nanoTime()
                val paperIndexes = try {
                    dedicated.confirm(rgba, geo, emptySet(), paperCandidates, edit.records, allowBlank = true)
                } catch (e: Exception) {
                    Log.e(TAG, "Independent paper review unavailable", e)
                    emptyList()
                }
                // Confirmed cells leave unread but stay null, so EditableGrid.result counts them
                // as blank.
                paperIndexes.forEach { edit.unread.remove(it) }
                paperConfirmed = paperIndexes.size
                stageTimings.put("paperReview", (System.nanoTime() - reviewStarted) / 1e6)
                Log.e(TAG, "[Paper review] checked=${paperCandidates.size} blank=${paperIndexes.size} remaining=${edit.unread.size}")
            }
        }
        val sourceReviewStarted = System.nanoTime()
        val sourceReview = reviewSourceCells(edit, pp, dedicated, rgba, geo, keys, ::ink)
        if (sourceReview.checked > 0) {
            stageTimings.put("sourcePrintReview", (System.nanoTime() - sourceReviewStarted) / 1e6)
            Log.e(TAG, "[Source print review] $sourceReview")
        }
        val elapsed = (System.nanoTime() - t) / 1e6
        val finalResult = edit.result(elapsed)
        // added holds the counts of codes outside the declared keys; read writes them into the
        // legend as unverified.
        val added = finalResult.counts.filterKeys { it !in keys }
        Log.e(
            TAG,
            "[Dedicated OCR] uncertain=$uncertainCount independent=${independentIndexes.size}/${independentCandidates.size} requested=${targets.size} resolved=$resolved remaining=${finalResult.unreadN}",
        )
        // fused = true makes read skip conservation for this result.
        return Read(
            finalResult,
            geo,
            "dedicated-cell",
            added,
            JSONObject()
                .put("uncertain", uncertainCount)
                .put("fastSettled", pass.fastSettled)
                .put("paired", pass.paired)
                .put("independentRequested", independentCandidates.size)
                .put("independentConfirmed", independentIndexes.size)
                .put("requested", targets.size)
                .put("resolved", resolved)
                .put("paperConfirmed", paperConfirmed)
                .put("sourcePrintConfirmed", sourceReview.literal)
                .put("sourcePairConfirmed", sourceReview.paired)
                .put("sourcePaperConfirmed", sourceReview.paper)
                .put("remaining", finalResult.unreadN),
            fused = true,
        )
    }

    /**
     * Re-reads up to 48 cells: cells holding undeclared codes seen at most 16 times, and unread
     * cells whose record points to a declared code (or, with at most 12 unread, any inked unread
     * cell). It settles cells in three rounds, each working only on what the previous round left:
     * agreement of two print crops, then CNN views from observeSource, then two extra print crops
     * at larger insets. It returns counts per round.
     */
    private fun reviewSourceCells(
        edit: EditableGrid,
        pp: NativePPBoxes,
        dedicated: M0DedicatedCellReader,
        rgba: ByteArray,
        geo: M0CellScaler.Geometry,
        allowedKeys: Set<String>,
        hasInk: (Int) -> Boolean,
    ): SourceReview {
        // Counts are taken once at the start and are not updated as cells change during the
        // review.
        val counts = edit.cells.filterNotNull().groupingBy { it }.eachCount()

        // A code is trusted when it is declared or already read at least three times.
        fun supported(code: String) = code in allowedKeys || (counts[code] ?: 0) >= 3

        // Scarce codes are undeclared codes present in at most 16 cells.
        val scarce = counts.filter { (code, count) -> code !in allowedKeys && count <= 16 }.keys
        // Scarce-code cells come first in index order, followed by qualifying unread cells;
        // duplicates are removed before the cap of 48 is applied.
        val candidates = (
            edit.cells.indices.filter { edit.cells[it] in scarce } +
                edit.unread.filter {
                    val record = edit.records[it]
                    record.text in allowedKeys || record.second in allowedKeys ||
                        (edit.unread.size <= 12 && hasInk(it))
                }
            ).distinct().take(48)
        if (candidates.isEmpty()) return SourceReview(0, 0, 0, 0)
        val deterministicCandidates = candidates.toIntArray()
        // Two NativePPBoxes reads per candidate, one of the whole cell and one of a crop inset by
        // 0.19; results align with candidates by position.
        val spelling = pp.read(deterministicCandidates, geo, wholeCell = true)
        val sevenSegment = pp.read(deterministicCandidates, geo, cellInset = 0.19)
        var literal = 0
        // Two independent print reads from different crops settle a cell directly.
        val keepForCnn = buildList {
            candidates.indices.forEach { i ->
                val words = spelling[i]
                val segmented = sevenSegment[i]
                val code = words.code
                // Both reads must give the same code from distinct non-null crops, and the lower
                // confidence must reach 0.88. A cell that already holds that code counts as
                // settled without raising literal.
                if (code != null && code == segmented.code && words.distinct(segmented)) {
                    val confidence = minOf(words.confidence, segmented.confidence)
                    if (confidence >= 0.88 && supported(code)) {
                        if (edit.cells[candidates[i]] != code) {
                            edit.adopt(candidates[i], code, words.text, confidence)
                            literal++
                        }
                        return@forEach
                    }
                }
                // Everything not settled here goes on to the CNN views, identified by its position
                // in candidates.
                add(i)
            }
        }
        if (keepForCnn.isEmpty()) return SourceReview(candidates.size, literal, 0, 0)

        val views = try {
            // If observeSource throws, the review stops and reports only the print-agreement
            // changes.
            dedicated.observeSource(rgba, geo, keepForCnn.map { candidates[it] })
        } catch (e: Exception) {
            Log.e(TAG, "Source cell response review unavailable", e)
            return SourceReview(candidates.size, literal, 0, 0)
        }
        var paired = 0
        var paper = 0
        val ppRequests = mutableListOf<Pair<Int, String>>()
        keepForCnn.forEachIndexed { viewIndex, i ->
            val index = candidates[i]
            val oldCode = edit.cells[index]
            // views is aligned with keepForCnn, so viewIndex, not i, selects the pair.
            val (primary, secondary) = views[viewIndex]
            val supportedReads = listOf(spelling[i], sevenSegment[i])
            // Applies only to cells that currently hold a code. Both CNN views must say BLANK (at
            // 0.75 and 0.92), neither print read may give a code at 0.60 or more, and the centre
            // must be quiet. The cell is then cleared to null without entering unread.
            val paperConfirmed = oldCode != null &&
                primary.text == "BLANK" &&
                primary.conf >= 0.75 &&
                secondary.text == "BLANK" &&
                secondary.confidence >= 0.92 &&
                supportedReads.none { it.code != null && it.confidence >= 0.60 } &&
                index.hasQuietPrintCenter(rgba, geo)
            if (paperConfirmed) {
                edit.cells[index] = null
                paper++
                return@forEachIndexed
            }
            val code = primary.text
            // Only a non-blank primary code that differs from the current one and is declared or
            // already read three times goes further.
            if (code != "BLANK" && code != oldCode && supported(code)) {
                val opposedPrintRead = supportedReads.any { it.code != null && it.code != code && it.confidence >= 0.82 }
                // cnnPair adopts an unread cell directly when both views agree (secondary at 0.96
                // or more, primary conf at 0.25 or more, margin at 0.35 or more), no print read
                // opposes the code at 0.82 or more, and the cell has ink.
                val cnnPair = oldCode == null &&
                    secondary.text == code &&
                    primary.conf >= 0.25 &&
                    primary.margin >= 0.35 &&
                    secondary.confidence >= 0.96 &&
                    !opposedPrintRead &&
                    hasInk(index)
                if (cnnPair) {
                    edit.adopt(index, code, code, primary.conf)
                    paired++
                    return@forEachIndexed
                }
                // printSupport needs a print read of the same code at 0.80 or more with no print
                // read of a third code at 0.82 or more. It fails when the secondary view still
                // backs the old code at 0.75 or more.
                val printSupport = primary.conf >= 0.45 && supportedReads.any {
                    it.code == code &&
                        it.confidence >= 0.80 &&
                        !supportedReads.any { other ->
                            other.code != null && other.code != code && other.code != oldCode && other.confidence >= 0.82
                        } &&
                        !(oldCode != null && secondary.text == oldCode && secondary.confidence >= 0.75)
                }
                // printConflict holds when both print reads agree on a different code and the
                // lower of their confidences is at least 0.82.
                val printConflict = supportedReads.any {
                    it.code != null &&
                        it.code != code &&
                        it.code == spelling[i].code &&
                        it.code == sevenSegment[i].code &&
                        minOf(spelling[i].confidence, sevenSegment[i].confidence) >= 0.82
                }
                // safeCnnOnly lets the CNN alone propose a declared code for an unread cell when
                // primary conf is at least 0.33, margin at least 0.70, and there is no print
                // conflict. Either path still has to pass the crop verification below.
                val safeCnnOnly = oldCode == null &&
                    code in allowedKeys &&
                    primary.conf >= 0.33 &&
                    primary.margin >= 0.70 &&
                    !printConflict
                if ((printSupport || safeCnnOnly) && hasInk(index)) ppRequests += i to code
            }
        }
        if (ppRequests.isEmpty()) return SourceReview(candidates.size, literal, paired, paper)
        val requestIndexes = ppRequests.map { candidates[it.first] }.toIntArray()
        // Two further crops at insets 0.24 and 0.28, aligned with ppRequests by position.
        val corrected = listOf(
            pp.read(requestIndexes, geo, cellInset = 0.24),
            pp.read(requestIndexes, geo, cellInset = 0.28),
        )
        // A code is adopted when at least two of the four reads (whole cell, 0.19, 0.24, 0.28)
        // give it at 0.88 or more from different crops and one of them reaches 0.94. The lowest of
        // those confidences is stored; for example, reads at 0.90 and 0.95 are adopted with 0.90.
        ppRequests.forEachIndexed { at, (_, code) ->
            val verified = listOf(
                spelling[ppRequests[at].first],
                sevenSegment[ppRequests[at].first],
                corrected[0][at],
                corrected[1][at],
            ).filter { it.code == code && it.confidence >= 0.88 && it.crop != null }
                .distinctBy { it.crop }
            if (verified.size >= 2 && verified.any { it.confidence >= 0.94 }) {
                edit.adopt(candidates[ppRequests[at].first], code, verified.first().text, verified.minOf { it.confidence })
                literal++
            }
        }
        return SourceReview(candidates.size, literal, paired, paper)
    }

    /**
     * True only when both crops exist and differ, so two reads from the same crop never count as
     * distinct.
     */
    private fun NativePPBoxes.Word.distinct(other: NativePPBoxes.Word) =
        crop != null && other.crop != null && crop != other.crop

    private fun Int.hasQuietPrintCenter(rgba: ByteArray, geo: M0CellScaler.Geometry): Boolean {
        // The window is a square around the cell centre with a half-side of 8% of the smaller
        // pitch; pitch 50 gives radius 4, which is about a 9×9 pixel square after rounding.
        val centerX = geo.originX + ((this % geo.cols) + 0.5) * geo.pitchX
        val centerY = geo.originY + ((this / geo.cols) + 0.5) * geo.pitchY
        val radius = min(geo.pitchX, geo.pitchY) * 0.08
        val left = Math.round(centerX - radius).toInt()
        val right = Math.round(centerX + radius).toInt()
        val top = Math.round(centerY - radius).toInt()
        val bottom = Math.round(centerY + radius).toInt()
        // A window that touches the image edge or spans fewer than 3 pixels fails the test.
        if (left < 0 || top < 0 || right >= geo.width || bottom >= geo.height || right - left < 3 || bottom - top < 3) return false
        var lightest = 255
        var darkest = 0
        for (y in top..bottom) {
            for (x in left..right) {
                val offset = (y * geo.width + x) * 4
                val red = rgba[offset].toInt() and 0xFF
                val green = rgba[offset + 1].toInt() and 0xFF
                val blue = rgba[offset + 2].toInt() and 0xFF
                // Integer luma using the BT.709 weights 0.2126, 0.7152 and 0.0722 on a 0..255
                // scale.
                val luma = (red * 2126 + green * 7152 + blue * 722) / 10_000
                // As named here, lightest tracks the minimum luma and darkest tracks the maximum.
                lightest = min(lightest, luma)
                darkest = max(darkest, luma)
            }
        }
        // The centre passes when even its minimum luma is at least 130 and the luma spread is at
        // most 45.
        return lightest >= 130 && darkest - lightest <= 45
    }

    private fun Int.hasLightPaperBody(rgba: ByteArray, geo: M0CellScaler.Geometry): Boolean {
        val col = this % geo.cols
        val row = this / geo.cols
        var paper = 0
        // Samples a 9×9 lattice at tenths of the cell (0.1 to 0.9 of each pitch), so the cell
        // borders themselves are never sampled.
        for (sy in 1..9) {
            for (sx in 1..9) {
                val x = (geo.originX + (col + sx / 10.0) * geo.pitchX).toInt()
                val y = (geo.originY + (row + sy / 10.0) * geo.pitchY).toInt()
                // Any sample outside the image makes the whole test fail.
                if (x !in 0 until geo.width || y !in 0 until geo.height) return false
                val i = (y * geo.width + x) * 4
                val red = rgba[i].toInt() and 0xFF
                val green = rgba[i + 1].toInt() and 0xFF
                val blue = rgba[i + 2].toInt() and 0xFF
                val darkest = min(red, min(green, blue))
                val lightest = max(red, max(green, blue))
                // A paper pixel has every channel at 194 or more and a channel spread of at most
                // 23; 65 of the 81 samples (about 80%) must qualify.
                if (darkest >= 194 && lightest - darkest <= 23) paper++
            }
        }
        return paper >= 65
    }

    /**
     * Wraps swatch output as a Read. Each record gets confidence 1.0 and empty text for a null
     * code. added joins rescued with suspect, and suspect wins on shared keys. fused = false sends
     * the result through conservation.
     */
    private fun M0SwatchMatcher.Output.take(geo: M0CellScaler.Geometry) = Read(
        M0CellCNNReader.Result(
            grid.toTypedArray(),
            grid.mapIndexed { i, code ->
                M0CellCNNReader.Record(i, code ?: "", 1.0, code, null, 0.0)
            },
            counts,
            filled,
            blankN,
            emptyList(),
            0,
            elapsedMs,
            meanConf,
        ),
        geo,
        "swmatch",
        rescued + suspect,
        null,
        fused = false,
    )

    /**
     * The stage time is stored in finally, so a failing stage still records its duration before
     * the exception propagates.
     */
    private inline fun <T> measured(
        timings: JSONObject,
        key: String,
        block: () -> T,
    ): T {
        val start = System.nanoTime()
        return try {
            block()
        } finally {
            timings.put(key, (System.nanoTime() - start) / 1e6)
        }
    }

    /**
     * One reader outcome: added holds codes to register as unverified in the legend, and color is
     * optional diagnostic JSON.
     */
    private data class Read(
        val result: M0CellCNNReader.Result,
        val geometry: M0CellScaler.Geometry,
        val name: String,
        val added: Map<String, Int>,
        val color: JSONObject?,
        val fused: Boolean,
    )

    /**
     * Mutable working copy of a read: cells, records and unread are copied, and baseline supplies
     * every field that result does not recompute.
     */
    private class EditableGrid(initial: M0CellCNNReader.Result) {
        val cells: Array<String?> = initial.grid.copyOf()
        val records = initial.records.toMutableList()
        val unread = initial.unread.toMutableSet()
        private val baseline = initial

        /**
         * Setting a code always clears the unread flag; the record is replaced only when text is
         * given.
         */
        fun adopt(index: Int, code: String, text: String? = null, confidence: Double = 0.0) {
            cells[index] = code
            unread.remove(index)
            if (text != null) records[index] = M0CellCNNReader.Record(index, text, confidence, code, null, 0.0)
        }

        /**
         * blankN counts cells that are neither filled nor unread, so cells cleared without
         * entering unread count as blank. Example: 100 cells with 80 filled and 5 unread give 15
         * blank.
         */
        fun result(ms: Double): M0CellCNNReader.Result {
            val filledCells = cells.filterNotNull()
            return baseline.copy(
                grid = cells,
                records = records,
                counts = filledCells.groupingBy { it }.eachCount(),
                filled = filledCells.size,
                blankN = cells.size - filledCells.size - unread.size,
                unread = unread.toList(),
                unreadN = unread.size,
                readMs = ms,
            )
        }
    }

    /**
     * Counts from reviewSourceCells: candidates checked, cells changed by print agreement or crop
     * verification (literal), by CNN pairing, and by paper clearing.
     */
    private data class SourceReview(
        val checked: Int,
        val literal: Int,
        val paired: Int,
        val paper: Int,
    )

    companion object {
        private const val TAG = "M0NativeGridReader"
    }
}

/** JSONArray → 字符串列表；数组为 null 时返回空列表。 */
fun JSONArray?.strings(): List<String> {
    if (this == null) {
        return emptyList()
    }
    // Element order and duplicates are kept; callers turn the list into a set themselves.
    val length = length()
    val list = ArrayList<String>(length)
    for (i in 0 until length) {
        list.add(getString(i))
    }
    return list
}
