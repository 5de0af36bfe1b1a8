/*
 * Reads every cell of a grid image into a code using ONNX Runtime classifiers, and can also check
 * chosen cells with a second classifier. read keeps confident first-pass verdicts, and readPrimary
 * turns each remaining cell into a normalized 96 by 96 RGB tensor, runs the primary model on
 * batches of 32 and decodes each cell's softmax confidence and runner-up margin. Full batches may
 * run on an XNNPACK session. Borderline results from it are recomputed on the pooled CPU session,
 * and a poor accelerated outcome triggers a full CPU rerun. confirm and observeSource use the same
 * sampling through reviewTensors and feed the secondary model, whose classes secondaryVotes merges
 * into words.
 */
package com.torromex.m0

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import com.torromex.m0.M0CellScaler.Geometry
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import org.json.JSONArray

/**
 * Uses the context to open label assets and to extract or create model sessions; both label lists
 * are loaded lazily, once per instance.
 */
class M0DedicatedCellReader(private val context: Context) {
    /**
     * fastSettled counts cells accepted from the first pass and paired counts cells sent to the
     * primary model, so the two always add up to geo.total.
     */
    data class Pass(
        val result: M0CellCNNReader.Result,
        val fastSettled: Int,
        val paired: Int
    )

    /**
     * Runs the primary pass at most twice. The first try is accelerated and happens only when at
     * least BATCH cells remain and a session can be built; a CPU pass follows if that try threw or
     * left too many cells unread. rgba must hold exactly four bytes per pixel, and firstPass, when
     * given, must hold one verdict per cell.
     */
    internal fun read(
        rgba: ByteArray,
        geo: Geometry,
        hasInk: (Int) -> Boolean,
        progress: (String) -> Unit,
        firstPass: List<M0NativeColorReader.Verdict>? = null
    ): Pass {
        require(rgba.size.toLong() == geo.width.toLong() * geo.height * 4L)
        require(firstPass == null || firstPass.size == geo.total)
        val started = System.nanoTime()
        val settled = arrayOfNulls<M0CellCNNReader.Record>(geo.total)
        for (index in 0 until geo.total) {
            // A first-pass verdict is kept only when its confidence is at least COLOR_CONFIDENCE
            // and it is blank or has a non-null code; it gets no runner-up and a zero margin.
            settled[index] = firstPass?.get(index)
                ?.takeIf { it.conf >= COLOR_CONFIDENCE && (it.isBlank || it.code != null) }
                ?.let {
                    M0CellCNNReader.Record(
                        index,
                        it.raw,
                        it.conf,
                        it.code,
                        null,
                        0.0
                    )
                }
        }
        /**
         * Indices come out ascending and distinct, which the contiguity test in readPrimary relies
         * on.
         */
        val remaining = settled.indices.filter { settled[it] == null }.toIntArray()
        /**
         * With fewer than BATCH cells left no batch could be full, and readPrimary uses the
         * accelerated session only on full batches, so none is built.
         */
        val fast = remaining.takeIf { it.size >= BATCH }?.let { acceleratedSession() }
        /**
         * use closes the accelerated session on every path out of this block, the early return
         * included, before any CPU retry runs.
         */
        fast.use { session ->
            if (session != null) {
                try {
                    val imported = readPrimary(
                        rgba, geo, hasInk, progress, started, session, settled, remaining
                    )
                    // The tolerance is (total - 1) / 4 in integer division, capped at 256: 1000
                    // cells allow 249 unread, and 2000 cells allow 256.
                    if (imported.unreadN <= min(256, (geo.total - 1) / 4)) {
                        return Pass(imported, geo.total - remaining.size, remaining.size)
                    }
                    // Falling through reruns every remaining cell on the CPU; readPrimary only
                    // copies settled, so the retry starts from the same first-pass state.
                    Log.e(TAG, "Dedicated CPU retry to retain refill ordering")
                } catch (error: Exception) {
                    Log.e(TAG, "Dedicated XNNPACK run failed", error)
                }
            }
        }
        // Fallback after the accelerated session has been closed.
        val result = readPrimary(
            rgba, geo, hasInk, progress, started, null, settled, remaining
        )
        return Pass(result, geo.total - remaining.size, remaining.size)
    }

    /**
     * Decodes every index in remaining in groups of up to BATCH and merges the records with the
     * first-pass ones without changing settled. A cell joins need when it has no code, unless it
     * is a confident BLANK for which hasInk returns false. fast is used only for full batches;
     * everything else goes to the CPU session.
     */
    private fun readPrimary(
        rgba: ByteArray,
        geo: Geometry,
        hasInk: (Int) -> Boolean,
        progress: (String) -> Unit,
        started: Long,
        fast: OrtSession?,
        settled: Array<M0CellCNNReader.Record?>,
        remaining: IntArray
    ): M0CellCNNReader.Result {
        // Lazy, so the CPU session is fetched only when some batch actually needs it.
        val cpu by lazy { session(MODEL) }
        val environment = M0Ort.env()
        // The logged init time runs from started to here, so it covers first-pass merging,
        // accelerated session setup and, on a CPU retry, the whole failed accelerated pass.
        val loaded = System.nanoTime()
        var infer = 0L
        var decision = 0L
        var nativeBatches = 0
        var fastBatches = 0
        var guardedBatches = 0
        // Direct little-endian buffer for one full batch: 32 cells of 27,648 floats, 3,538,944
        // bytes. The native sampler writes bytes here, and the Kotlin sampler writes through the
        // float view cells.
        val cellBytes = M0Rec.directLe(BATCH * CELL * Float.SIZE_BYTES)
        val cells = cellBytes.asFloatBuffer()
        // A direct copy of the image is made only when the native sampler is available and there
        // is work to do.
        val samplerRgba = remaining.takeIf { it.isNotEmpty() && M0DedicatedSampler.available }?.let {
            M0Rec.directLe(rgba.size).put(rgba)
        }
        val sampler = CellSampler(rgba, geo.width)
        // Axes are built once per column and per row; cell index i uses column i % cols and row i
        // / cols.
        val xAxes = Array(geo.cols) { axis(geo.originX + it * geo.pitchX, geo.pitchX, geo.width) }
        val yAxes = Array(geo.rows) { axis(geo.originY + it * geo.pitchY, geo.pitchY, geo.height) }
        // output and all start from the first-pass state, and decoded records overwrite only the
        // indices in remaining.
        val output = Array(geo.total) { settled[it]?.code }
        val all = settled.copyOf()
        val need = mutableListOf<Int>()
        var packing = 0L
        for (offset in remaining.indices step BATCH) {
            val packStart = System.nanoTime()
            val count = min(BATCH, remaining.size - offset)
            // Because remaining is ascending and distinct, a last index equal to start + count - 1
            // proves the whole batch is consecutive, e.g. 40 through 71 for count 32.
            val start = remaining[offset]
            // The native sampler only handles runs of consecutive cell indices.
            val contiguous = remaining[offset + count - 1] == start + count - 1
            cells.clear()
            // If the native fill returns false or there is no direct copy, the Kotlin sampler
            // rewrites the batch from float position zero, since clear has already run.
            val sampledNatively = contiguous && samplerRgba != null && M0DedicatedSampler.fill(
                samplerRgba,
                geo.width,
                geo.height,
                geo.cols,
                geo.originX,
                geo.originY,
                geo.pitchX,
                geo.pitchY,
                start,
                count,
                cellBytes
            )
            if (sampledNatively) {
                // The native fill writes through the byte buffer and leaves the float view's
                // position at zero, so the position is set by hand; flip then gives a limit of
                // count cells.
                cells.position(count * CELL)
                nativeBatches += 1
            } else {
                for (item in offset until offset + count) {
                    val index = remaining[item]
                    sampler.fill(xAxes[index % geo.cols], yAxes[index / geo.cols], cells)
                }
            }
            // flip and slice expose only the filled cells, so a short final batch yields a tensor
            // whose batch size is count.
            cells.flip()
            val shape = longArrayOf(count.toLong(), 3L, SIZE.toLong(), SIZE.toLong())
            packing += System.nanoTime() - packStart
            M0Ort.floatTensor(environment, cells.slice(), shape).use { tensor ->
                fun run(session: OrtSession): List<M0CellCNNReader.Record> {
                    // Adds this call's inference and decoding times to the shared counters, and
                    // fails on any logits shape other than count by the number of primary codes.
                    val first = System.nanoTime()
                    session.run(mapOf(INPUT to tensor)).use { result ->
                        val second = System.nanoTime()
                        infer += second - first
                        val logits = result.get(0) as OnnxTensor
                        check(
                            logits.info.shape.contentEquals(
                                longArrayOf(count.toLong(), codes.size.toLong())
                            )
                        )
                        val decoded = decode(logits.floatBuffer, count, remaining, offset)
                        decision += System.nanoTime() - second
                        return decoded
                    }
                }

                // Borderline accelerated results are recomputed on the CPU session.
                val decoded = if (fast != null && count == BATCH) {
                    // Only full batches go to the accelerated session, matching the batch
                    // dimension pinned to BATCH in acceleratedSession. One record with a margin
                    // within 0.001 of zero, or a confidence within 0.001 of 0.8, sends the whole
                    // batch to the CPU.
                    val acceleratedRecords = run(fast)
                    val borderline = acceleratedRecords.any { record ->
                        record.margin <= DECISION_GUARD ||
                            abs(record.conf - COLOR_CONFIDENCE) <= DECISION_GUARD
                    }
                    if (borderline) {
                        guardedBatches += 1
                        run(cpu)
                    } else {
                        fastBatches += 1
                        acceleratedRecords
                    }
                } else {
                    run(cpu)
                }
                for (record in decoded) {
                    // A BLANK read at confidence 0.8 or more with no ink counts as resolved. A
                    // blank where hasInk is true, or any read below 0.8, has a null code and is
                    // queued in need.
                    val reviewedBlank = record.text == "BLANK" &&
                        record.conf >= COLOR_CONFIDENCE &&
                        !hasInk(record.index)
                    all[record.index] = record
                    output[record.index] = record.code
                    if (record.code == null && !reviewedBlank) need.add(record.index)
                }
            }
            progress("read")
        }

        // Counts cells per code: codes A, A, null, B give {A=2, B=1} and filled 3.
        val histogram = output.filterNotNull().groupingBy { it }.eachCount()
        val filled = histogram.values.sum()
        val ended = System.nanoTime()
        val milliseconds = (ended - started) / 1_000_000.0
        Log.e(
            TAG,
            "[Dedicated phases] init=${(loaded - started) / 1_000_000.0} " +
                "sampling=${packing / 1_000_000.0} infer=${infer / 1_000_000.0} " +
                "decision=${decision / 1_000_000.0} nativeBatches=$nativeBatches " +
                "xnnpackBatches=$fastBatches cpuGuardBatches=$guardedBatches"
        )
        // checkNotNull holds because every index was either settled by the first pass or decoded
        // from remaining. geo.total - filled - need.size counts cells with no code that were not
        // queued, which are the resolved blanks, and the last value is the mean confidence over
        // all cells.
        val rows = M0CellCNNReader.Result(
            output,
            all.map { checkNotNull(it) },
            histogram,
            filled,
            geo.total - filled - need.size,
            need,
            need.size,
            milliseconds,
            all.sumOf { it!!.conf.toDouble() } / geo.total
        )
        Log.e(TAG, "[Dedicated] cells=${geo.total} firstPass=${geo.total - remaining.size} paired=${remaining.size} filled=$filled pending=${need.size} ms=$milliseconds")
        return rows
    }

    /**
     * Re-reads the given cells with the secondary model, limited to words in allowed plus blank,
     * with blank logits lowered by 1.0. It returns, in the order of indices, the indices whose
     * vote agrees with records, which is indexed by cell index, not by position. With allowBlank
     * only BLANK records confirm, and only at vote confidence 0.95 or more; without it only
     * matching non-blank words confirm.
     */
    fun confirm(
        rgba: ByteArray,
        geo: Geometry,
        allowed: Set<String>,
        indices: List<Int>,
        records: List<M0CellCNNReader.Record>,
        allowBlank: Boolean = false
    ): List<Int> {
        val confirmed = mutableListOf<Int>()
        reviewTensors(rgba, geo, indices) { batch, tensor ->
            val votes = secondaryVotes(tensor, batch.size, allowed, 1.0)
            for ((offset, index) in batch.withIndex()) {
                val vote = votes[offset]
                if (vote.text == "BLANK") {
                    if (allowBlank && records[index].text == "BLANK" && vote.confidence >= 0.95) {
                        confirmed.add(index)
                    }
                } else if (!allowBlank && vote.text == records[index].text) {
                    confirmed.add(index)
                }
            }
        }
        return confirmed
    }

    /**
     * Returns one pair per requested index, in the order of indices, made from the primary model's
     * decoded record and an unrestricted secondary vote with no blank penalty, both read from the
     * same tensor.
     */
    fun observeSource(rgba: ByteArray, geo: Geometry, indices: List<Int>): List<SourceVote> {
        val votes = mutableListOf<SourceVote>()
        reviewTensors(rgba, geo, indices) { batch, tensor ->
            val primary = session(MODEL).run(mapOf(INPUT to tensor)).use { result ->
                val logits = result.get(0) as OnnxTensor
                check(
                    logits.info.shape.contentEquals(
                        longArrayOf(batch.size.toLong(), codes.size.toLong())
                    )
                )
                // Passing the batch as the index array with offset 0 gives each record its own
                // cell index.
                decode(logits.floatBuffer, batch.size, batch.toIntArray(), 0)
            }
            val secondary = secondaryVotes(tensor, batch.size, emptySet(), 0.0)
            for (index in batch.indices) {
                votes.add(SourceVote(primary[index], secondary[index]))
            }
        }
        return votes
    }

    /**
     * Samples the listed cells with the Kotlin sampler only, in chunks of up to BATCH, and hands
     * each chunk and its tensor to consume. The tensor is closed once consume returns, so consume
     * must be done with it by then. An empty list returns before the image size is checked.
     */
    private fun reviewTensors(
        rgba: ByteArray,
        geo: Geometry,
        indices: List<Int>,
        consume: (List<Int>, OnnxTensor) -> Unit
    ) {
        if (indices.isEmpty()) return
        require(rgba.size.toLong() == geo.width.toLong() * geo.height * 4L)
        val environment = M0Ort.env()
        val cells = M0Rec
            .directLe(BATCH * CELL * Float.SIZE_BYTES)
            .asFloatBuffer()
        val sampler = CellSampler(rgba, geo.width)
        val xAxes = Array(geo.cols) { axis(geo.originX + it * geo.pitchX, geo.pitchX, geo.width) }
        val yAxes = Array(geo.rows) { axis(geo.originY + it * geo.pitchY, geo.pitchY, geo.height) }
        for (batch in indices.chunked(BATCH)) {
            cells.clear()
            for (index in batch) {
                sampler.fill(xAxes[index % geo.cols], yAxes[index / geo.cols], cells)
            }
            cells.flip()
            val shape = longArrayOf(batch.size.toLong(), 3L, SIZE.toLong(), SIZE.toLong())
            M0Ort.floatTensor(environment, cells.slice(), shape).use { tensor ->
                consume(batch, tensor)
            }
        }
    }

    /**
     * Primary class labels in logit order; loading fails unless there are 296 entries with exactly
     * one BLANK. Having one BLANK also means decode always finds a runner-up with a different
     * code.
     */
    private val codes: List<String> by lazy { loadStringArray(PRIMARY_CODES).also {
        require(it.size == 296 && it.count { code -> code == BLANK } == 1)
    } }

    /**
     * Holds both models' readings of the same cell.
     */
    data class SourceVote(val primary: M0CellCNNReader.Record, val secondary: WordVote)
    /**
     * confidence is the word's share of the softmax mass among eligible classes.
     */
    data class WordVote(val text: String, val confidence: Double)

    /**
     * words holds each distinct label once, indices maps each model class to its word position,
     * and blank is BLANK's word position.
     */
    private data class SecondaryLabels(
        val words: List<String>,
        val indices: IntArray,
        val blank: Int
    )

    /**
     * Built from exactly 432 labels, with word positions assigned in order of first appearance:
     * labels a, b, a give words [a, b] and indices [0, 1, 0]. getValue fails if BLANK is absent.
     */
    private val secondaryLabels: SecondaryLabels by lazy {
        val array = context.assets.open(SECONDARY_CODES)
            .bufferedReader().use { JSONArray(it.readText()) }
        require(array.length() == 432)
        val words = linkedMapOf<String, Int>()
        val indices = IntArray(array.length()) { index ->
            words.getOrPut(array.getString(index)) { words.size }
        }
        SecondaryLabels(words.keys.toList(), indices, words.getValue(BLANK))
    }

    /**
     * An empty allowed set admits every class; otherwise only the classes of allowed words take
     * part, plus blank classes, which always do. blankPenalty is subtracted from blank logits
     * before the softmax, so 1.0 scales blank mass by about 0.368.
     */
    private fun secondaryVotes(
        tensor: OnnxTensor,
        count: Int,
        allowed: Set<String>,
        blankPenalty: Double
    ): List<WordVote> {
        val labels = secondaryLabels
        val eligible = labels.indices.indices.filter { index ->
            allowed.isEmpty() ||
                allowed.contains(labels.words[labels.indices[index]]) ||
                labels.indices[index] == labels.blank
        }
        // Scratch arrays reused for each cell; logits of ineligible classes are never read, and
        // scores of ineligible words stay zero.
        val logits = DoubleArray(labels.indices.size)
        val scores = DoubleArray(labels.words.size)
        return session(SECONDARY_MODEL).run(mapOf(INPUT to tensor)).use { result ->
            val output = result.get(0) as OnnxTensor
            check(
                output.info.shape.contentEquals(
                    longArrayOf(count.toLong(), labels.indices.size.toLong())
                )
            )
            val values = output.floatBuffer
            List(count) { item ->
                val base = item * labels.indices.size
                var maximum = Double.NEGATIVE_INFINITY
                for (class_ in eligible) {
                    val penalty = if (labels.indices[class_] == labels.blank) blankPenalty else 0.0
                    val raw = values[base + class_] - penalty
                    check(raw.isFinite()) { "Invalid independent reader score" }
                    logits[class_] = raw
                    maximum = maxOf(maximum, raw)
                }
                // Softmax mass of all classes sharing a word is summed per word.
                scores.fill(0.0)
                for (class_ in eligible) {
                    scores[labels.indices[class_]] += exp(logits[class_] - maximum)
                }
                // Two classes of x and one of y at equal logits give scores 2 and 1, so x wins
                // with confidence 2/3. A blank class is always eligible, so some score is positive
                // and a zero-score word cannot win.
                val winner = scores.indices.maxBy { scores[it] }
                WordVote(
                    if (winner == labels.blank) "BLANK" else labels.words[winner],
                    scores[winner] / scores.sum()
                )
            }
        }
    }

    /**
     * Confidence is the softmax probability of the single best class, not summed over classes
     * sharing its code. The margin is the logit gap to the best class with a different code. If
     * the peak sits 2 above two classes and far above all others, the partition is about 1 + 2e^-2
     * = 1.271, giving confidence 0.787, below 0.8, so the code is null.
     */
    private fun decode(logits: FloatBuffer, count: Int, indices: IntArray, offset: Int): List<M0CellCNNReader.Record> =
        List(count) { item ->
            val base = item * codes.size
            val best = codes.indices.maxBy { offsetCode ->
                val value = logits[base + offsetCode]
                check(value.isFinite()) { "Invalid dedicated reader score" }
                value
            }
            val peak = logits[base + best]
            // Subtracting the peak keeps every exponent at or below zero, so exp cannot overflow.
            val partition = codes.indices.sumOf { exp((logits[base + it] - peak).toDouble()) }
            val runnerUp = codes.indices
                .filter { codes[it] != codes[best] }
                .maxBy { logits[base + it] }
            val code = codes[best]
            val index = indices[offset + item]
            // The code is null for BLANK or for confidence under COLOR_CONFIDENCE, and the
            // runner-up code is null when it is BLANK.
            M0CellCNNReader.Record(
                index,
                if (code == BLANK) "BLANK" else code,
                1.0 / partition,
                code.takeUnless { it == BLANK || 1.0 / partition < COLOR_CONFIDENCE },
                codes[runnerUp].takeUnless { it == BLANK },
                (peak - logits[base + runnerUp]).toDouble()
            )
        }

    /**
     * Builds a new session on each call from the extracted model file, with ONNX Runtime's own
     * threads at one and spinning off, while XNNPACK gets eight threads; the caller owns and
     * closes it. Any failure is logged and yields null, which sends read straight to the CPU path.
     */
    private fun acceleratedSession(): OrtSession? = try {
        val model = M0Ort.extractModel(context, MODEL).first
        OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(1)
            options.setInterOpNumThreads(1)
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            options.setSymbolicDimensionValue("batch", BATCH.toLong())
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            options.addXnnpack(mapOf("intra_op_num_threads" to "8"))
            M0Ort.env().createSession(model.absolutePath, options)
        }
    } catch (error: Exception) {
        Log.e(TAG, "Dedicated XNNPACK session unavailable", error)
        null
    }

    /**
     * Turns one cell into 3 x 96 x 96 normalized floats in channel-major order by bilinear
     * sampling; its scratch buffers are reused on every call, and fill appends CELL floats at the
     * buffer's position.
     */
    private class CellSampler(private val rgba: ByteArray, private val width: Int) {
        /**
         * Each buffer holds one horizontally interpolated source row, laid out as channel * SIZE +
         * column.
         */
        private val upper = DoubleArray(SIZE * 3)
        private val lower = DoubleArray(SIZE * 3)
        private val normalized = FloatArray(CELL)

        fun fill(x: Axis, y: Axis, output: FloatBuffer) {
            // Two cached source rows are reused across neighbouring output rows.
            var first = upper
            var second = lower
            var firstRow = -1
            var secondRow = -1
            for (pixel in 0 until SIZE) {
                val row0 = y.lower[pixel]
                val row1 = y.upper[pixel]
                // When the new top row equals the cached bottom row, the buffers are swapped
                // rather than recomputed, and the buffer now second is marked empty with -1.
                if (row0 != firstRow) {
                    if (row0 == secondRow) {
                        secondRow = -1
                        val old = first
                        first = second
                        second = old
                    } else {
                        interpolateRow(row0, x, first)
                    }
                    firstRow = row0
                }
                if (row1 != secondRow && row1 != firstRow) {
                    interpolateRow(row1, x, second)
                    secondRow = row1
                }
                // At the bottom edge y.upper equals y.lower, so the top row serves both and the
                // blend reduces to that row.
                val selected = if (row1 == firstRow) first else second
                val factor = y.fraction[pixel]
                for (channel in 0 until 3) {
                    val source = channel * SIZE
                    // CHW layout: channel * 9216 + output row * 96 + column.
                    val target = channel * CHANNEL_STRIDE + pixel * SIZE
                    for (column in 0 until SIZE) {
                        val value = first[source + column] * (1.0 - factor) +
                            selected[source + column] * factor
                        // Scales the value to 0..1, then standardizes it by the channel's MEAN and
                        // STD.
                        normalized[target + column] =
                            ((value / 255.0 - MEAN[channel]) / STD[channel]).toFloat()
                    }
                }
            }
            output.put(normalized)
        }

        /**
         * Blends the bytes at columns x.lower and x.upper of one source row, reading four bytes
         * per pixel, using the first three and masking each to 0..255.
         */
        private fun interpolateRow(row: Int, x: Axis, output: DoubleArray) {
            val base = row * width
            for (column in 0 until SIZE) {
                val left = (base + x.lower[column]) * 4
                val right = (base + x.upper[column]) * 4
                val factor = x.fraction[column]
                for (channel in 0..2) {
                    output[channel * SIZE + column] =
                        (rgba[left + channel].toInt() and 0xff) * (1.0 - factor) +
                        (rgba[right + channel].toInt() and 0xff) * factor
                }
            }
        }
    }

    /**
     * Returns the pooled CPU session with 8 threads, creating it on a miss; a creation result
     * without ok fails with its message, and the pool must hold the session afterwards. Pooled
     * sessions are not closed here.
     */
    private fun session(model: String): OrtSession =
        M0Ort.pooled(model, "cpu", 8) ?: run {
            M0Ort.createSession(context, model, "cpu", 8).also {
                check(it.optBoolean("ok")) { "Dedicated reader model: ${it.optString("message")}" }
            }
            checkNotNull(M0Ort.pooled(model, "cpu", 8))
        }

    /**
     * Reads a JSON array asset as strings, keeping their order.
     */
    private fun loadStringArray(path: String): List<String> =
        context.assets.open(path).use { JSONArray(it.bufferedReader().readText()) }.let { array ->
            List(array.length()) { array.getString(it) }
        }

    /**
     * For each sample point: the lower and upper source pixel and the weight of upper.
     */
    private data class Axis(
        val lower: IntArray,
        val upper: IntArray,
        val fraction: DoubleArray
    )

    // Bilinear sample positions for SIZE points across one cell, clamped to the image.
    private fun axis(left: Double, pitch: Double, length: Int): Axis {
        /**
         * For left 100 and pitch 48, sample 0 lands at 100.25 and sample 95 at 147.75.
         */
        val pixels = DoubleArray(SIZE) { index ->
            left + (left + pitch - left) * ((index + .5) / SIZE)
        }.map { it.coerceIn(0.0, length - 1.0) }
        /**
         * toInt floors because the points were clamped to be non-negative; a point clamped to
         * length - 1 gets lower and upper both length - 1 and fraction 0.
         */
        return Axis(
            IntArray(SIZE) { pixels[it].toInt() },
            IntArray(SIZE) { min(pixels[it].toInt() + 1, length - 1) },
            DoubleArray(SIZE) { pixels[it] - pixels[it].toInt() }
        )
    }

    companion object {
        private const val TAG = "M0NativeGridReader"
        private const val MODEL = "paired_response_primary_v14.onnx"
        private const val SECONDARY_MODEL = "paired_response_secondary_v17.onnx"
        private const val PRIMARY_CODES = "lane/models/paired_response_primary_codes.json"
        private const val SECONDARY_CODES = "lane/models/paired_response_secondary_codes.json"
        private const val BLANK = "__BLANK__"
        private const val INPUT = "cells"
        /**
         * Cells are sampled at 96 by 96, so CELL is 27,648 floats.
         */
        private const val SIZE = 96
        private const val CHANNEL_STRIDE = SIZE * SIZE
        private const val CELL = CHANNEL_STRIDE * 3
        private const val BATCH = 32
        /**
         * The same cut-off decides first-pass acceptance, whether a decoded code is kept and
         * whether a blank is resolved.
         */
        private const val COLOR_CONFIDENCE = .8
        /**
         * Width of the band around a zero margin and around 0.8 confidence within which
         * accelerated results are recomputed on the CPU.
         */
        private const val DECISION_GUARD = .001
        /**
         * Per-channel mean, with STD below, applied after scaling bytes to 0..1.
         */
        private val MEAN = doubleArrayOf(.485, .456, .406)
        private val STD = doubleArrayOf(.229, .224, .225)
    }
}
