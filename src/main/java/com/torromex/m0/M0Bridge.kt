/*
 * Exposes a JavaScript bridge to a WebView page: JS calls the annotated methods with strings or
 * JSON payloads, the work runs on one single-thread executor, and results go back by evaluating
 * either a named JS callback or a fixed window resolve function on the UI thread. Every entry
 * point first checks that pageUrl starts with the local asset prefix. The tasks cover device and
 * asset probes, ONNX Runtime session setup and inference for a cell-grid classifier and for text
 * detection and recognition lanes, and chunked file transfer into the cache m0 directory. The lane
 * calls need a working RGBA image whose width and height are already in workingW and workingH;
 * their error messages expect writeRgba to have run first.
 */
package com.torromex.m0

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONObject

class M0Bridge(internal val activity: Activity, private val webView: WebView) {

  /**
   * Width and height of the working RGBA image; zero means unknown, and workingBytes and visionOcr
   * reject any non-positive value before reading pixels.
   */
  @Volatile internal var workingW: Int = 0
  @Volatile internal var workingH: Int = 0
  /**
   * Cached pixels for the working image, filled by workingBytes from working.rgba and reused only
   * while its size covers workingW * workingH * 4 bytes.
   */
  @Volatile internal var workingRgba: ByteArray? = null

  /**
   * Origin gate for allowed(), matched by prefix; runTask also compares it exactly with the lane
   * host page to narrow the task kinds that page may run.
   */
  @Volatile var pageUrl: String = ""

  /**
   * One worker thread, so tasks run strictly one after another; cancel(true) on timeout only
   * interrupts, so work that ignores interrupts keeps the thread busy and later tasks wait behind
   * it.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Created on first use, which is inside a visionOcr task on the executor thread.
   */
  private val vision by lazy { VisionFactory() }
  /**
   * Per-request ingest progress keyed by requestId; an entry is removed on the last chunk or on
   * any error.
   */
  private val ingest = HashMap<String, IngestState>()
  /**
   * Per-file upload progress keyed by shim file name; an entry is removed on completion, on a
   * sequence or base64 error, or on any exception.
   */
  private val shimWrite = HashMap<String, ShimWriteState>()

  /**
   * Every message goes out at error priority under TAG.
   */
  private fun log(msg: String) = Log.e(TAG, msg)

  /**
   * Nanoseconds to milliseconds with one decimal: ns / 1e5 gives tenths of a millisecond, which
   * are rounded and divided by 10; 1,234,567 ns gives 12.34567, rounded to 12, so 1.2 ms.
   */
  private fun ms1(ns: Long): Double = Math.round(ns / 1e5) / 10.0

  @JavascriptInterface
  fun probe(withAssetMd5: Boolean, callback: String) {
    // Runs the five probes on the executor; the asset MD5s are optional because they mean reading
    // every listed asset in full.
    submit(callback, "probe") {
      JSONObject().apply {
        put("ort", probeOrt())
        put("device", probeDevice())
        put("webview", probeWebView())
        put("app", probeApp())
        put("assets", probeAssets(withAssetMd5))
      }
    }
  }

  private fun probeOrt(): JSONObject = JSONObject().apply {
    val t0 = System.nanoTime()
    try {
      // Any Throwable here, including a native loading error, is reported as available false with
      // the error text instead of failing the whole probe.
      val env = OrtEnvironment.getEnvironment()
      put("available", true)
      put("version", env.version)
      val providers = OrtEnvironment.getAvailableProviders().map { it.name }
      put("providers", JSONArray(providers))
      // envMs covers fetching the environment and listing the providers.
      put("envMs", ms(t0))
    } catch (t: Throwable) {
      put("available", false)
      put("error", "${t.javaClass.simpleName}: ${t.message}")
    }
  }

  /**
   * Memory sizes are converted to whole megabytes by integer division, so anything under 1 MB
   * becomes 0.
   */
  private fun probeDevice(): JSONObject = JSONObject().apply {
    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    put("brand", Build.BRAND)
    put("model", Build.MODEL)
    put("device", Build.DEVICE)
    put("sdkInt", Build.VERSION.SDK_INT)
    put("release", Build.VERSION.RELEASE)
    put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
    put("memClassMB", am.memoryClass)
    put("largeMemClassMB", am.largeMemoryClass)
    put("totalMemMB", mi.totalMem / (1024 * 1024))
    put("availMemMB", mi.availMem / (1024 * 1024))
    put("lowMemory", mi.lowMemory)
  }

  private fun probeWebView(): JSONObject = JSONObject().apply {
    put("defaultUA", WebSettings.getDefaultUserAgent(activity))
    // Tries the candidate packages in list order and records only the first one installed; a
    // missing package throws and is skipped, and when none is found only defaultUA is reported.
    for (p in WEBVIEW_PACKAGES) {
      try {
        val info = activity.packageManager.getPackageInfo(p, 0)
        put("implPackage", p)
        put("implVersion", info.versionName)
        break
      } catch (_: Exception) {
      }
    }
  }

  private fun probeApp(): JSONObject = JSONObject().apply {
    put("applicationId", activity.packageName)
    val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
    put("versionName", pi.versionName)
    // versionCode is the deprecated int form of the version.
    @Suppress("DEPRECATION")
    put("versionCode", pi.versionCode)
    put("debuggable", (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
  }

  private fun probeAssets(withMd5: Boolean): JSONObject = JSONObject().apply {
    put("laneModels", listAssets("lane/models", withMd5))
    put("laneRoot", listAssets("lane", withMd5))
    put("ortDir", listAssets("lane/ort", withMd5))
    // True when the m0 asset directory lists at least one entry.
    val pageExists = (activity.assets.list("m0")?.isNotEmpty() == true)
    put("m0PagePresent", pageExists)
  }

  /**
   * AssetManager.list gives child names for a directory and an empty array for a file, so entries
   * that have children are skipped and only leaf files are read; each one is streamed in 64 KiB
   * blocks to count its bytes and optionally hash it. A null listing yields an empty array with no
   * summary object.
   */
  private fun listAssets(dir: String, withMd5: Boolean): JSONArray = JSONArray().apply {
    val names = activity.assets.list(dir) ?: return@apply
    var total = 0L
    var files = 0
    for (n in names.sorted()) {
      val path = "$dir/$n"
      val sub = activity.assets.list(path)
      if (sub != null && sub.isNotEmpty()) continue
      // A fresh digest for each file, so each md5 covers just that file.
      val md = if (withMd5) MessageDigest.getInstance("MD5") else null
      var bytes = 0L
      activity.assets.open(path).use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
          val nRead = input.read(buf)
          if (nRead < 0) break
          bytes += nRead
          md?.update(buf, 0, nRead)
        }
      }
      total += bytes
      files++
      put(JSONObject().apply {
        put("name", n)
        put("bytes", bytes)
        if (md != null) put("md5", hex(md.digest()))
      })
    }
    // The summary object is appended as the last array element, after the per-file entries.
    put(JSONObject().apply {
      put("_total", total)
      put("_count", files)
    })
  }

  @JavascriptInterface
  fun runTask(taskJson: String, callback: String) {
    // Checked here as well as in submit because parse failures and unknown kinds are posted
    // directly without going through submit.
    if (!allowed()) { post(callback, deny().toString()); return }
    val t = try { JSONObject(taskJson) } catch (e: Exception) {
      post(callback, fail("bad_task", "任务 JSON 解析失败：${e.message}").toString())
      return
    }
    // An empty or absent id becomes null here and is written back as an empty string.
    val taskId = t.optString("id").ifEmpty { null }
    val kind = t.optString("kind")
    // The lane host page may only run the recognition tasks.
    val laneHost = pageUrl == "file:///android_asset/m0/lane-host.html"
    // On the lane host page only kinds in LANE_TASKS pass; any other kind is refused before
    // dispatch.
    if (laneHost && kind !in LANE_TASKS) {
      post(callback, fail("unsupported_task", "The recognition page does not expose this task").toString()); return
    }
    // Each kind runs on the executor through submit, which adds kind, id, nativeMs and a default
    // ok; only unknown kinds are answered here directly.
    when (kind) {
      "ping" -> submit(callback, kind, taskId) {
        JSONObject().apply {
          put("runtimeTotalMb", Runtime.getRuntime().totalMemory() / (1024 * 1024))
          put("runtimeFreeMb", Runtime.getRuntime().freeMemory() / (1024 * 1024))
        }
      }
      "crop" -> submit(callback, kind, taskId) { cellCrop(t) }
      "boxes" -> submit(callback, kind, taskId) { cellBoxes(t) }
      "grid" -> submit(callback, kind, taskId) { readGrid(t) }
      "session" -> submit(callback, kind, taskId) { ortSession(t) }
      "synth" -> submit(callback, kind, taskId) { ortSynth(t) }
      "sessions" -> submit(callback, kind, taskId) { ortSessionMatrix(t) }
      "recTensor" -> submit(callback, kind, taskId) {
        // recRange returns null for a missing or invalid range, and the task then fails with
        // REC_RANGE_MSG instead of running unbounded.
        val r = recRange(t) ?: return@submit fail("bad_task", REC_RANGE_MSG)
        // withPullHints attaches one adb pull command for each listed output file name.
        withPullHints(M0RecRun.tensorSha(recDir(), r[0], r[1]), "rec-tensor-sha.txt")
      }
      "detTensor" -> submit(callback, kind, taskId) {
        val r = detRange(t) ?: return@submit fail("bad_task", DET_RANGE_MSG)
        withPullHints(M0DetRun.detTensor(detDir(), r[0], r[1]), "det-tensor-sha-device.txt")
      }
      "recInfer" -> submit(callback, kind, taskId) {
        val r = recRange(t) ?: return@submit fail("bad_task", REC_RANGE_MSG)
        withPullHints(
          M0RecRun.infer(
            activity, recDir(),
            t.optString("ep", "cpu"), t.optInt("threads", 4), t.optInt("chunk", LANE_REC_CHUNK),
            r[0], r[1], t.optDouble("softBudgetMs", 150000.0),
          ),
          "rec-stream.bin", "rec-mem.jsonl", "rec-logits-sample8-device.bin",
        )
      }
      "recCtc" -> submit(callback, kind, taskId) {
        M0OrtShim.recCtc(activity, t)
      }
      "recDecodeLogits" -> submit(callback, kind, taskId) {
        withPullHints(M0RecRun.decodeLogits(activity, recDir()), "rec-decode-sample8.json")
      }
      "recDecodeStream" -> submit(callback, kind, taskId) {
        val r = recRange(t) ?: return@submit fail("bad_task", REC_RANGE_MSG)
        withPullHints(M0RecRun.decodeStream(activity, recDir(), r[0], r[1]), "rec-decode.jsonl")
      }
      "recRaw8" -> submit(callback, kind, taskId) {
        withPullHints(M0RecRun.raw8(recDir()), "rec-tensor-raw8.bin")
      }
      "recMem" -> submit(callback, kind, taskId) {
        withPullHints(M0RecRun.memSummary(activity, recDir()), "rec-mem.json")
      }
      "detInfer" -> submit(callback, kind, taskId) {
        // detRegions rejects a missing, empty or blank-entry region list, so no default set of
        // regions is ever run.
        val regions = detRegions(t) ?: return@submit fail("bad_task", DET_REGIONS_MSG)
        val r = M0DetRun.detInfer(
          activity, detDir(), t.optString("ep", "cpu"), t.optInt("threads", 4),
          regions, t.optBoolean("allowOverrun", false), t.optDouble("softBudgetMs", 150000.0),
        )
        // The pull hints follow from the regions the run reports as done, plus the memory log.
        withPullHints(r, *regionFiles(r))
      }
      "detMem" -> submit(callback, kind, taskId) {
        withPullHints(M0DetRun.detMem(activity, detDir()), "det-mem-device.json", "det-mem-device.jsonl")
      }
      "detPostFromB" -> submit(callback, kind, taskId) {
        val r = M0DetRun.detPostFromB(detDir())
        // Pull hints are gathered from the maskFile and boxesFile values of each reported item.
        withPullHints(r, *itemFiles(r, "maskFile", "boxesFile"))
      }
      "ortCreate" -> submit(callback, kind, taskId) {
        M0OrtShim.create(activity, t)
      }
      "ortRun" -> submit(callback, kind, taskId) {
        M0OrtShim.run(activity, t)
      }
      "ortClose" -> submit(callback, kind, taskId, CloseTask(t))
      "shimStats" -> submit(callback, kind, taskId, StatsTask(t))
      "closeSessions" -> submit(callback, kind, taskId, ClosePoolTask)
      "memSample" -> submit(callback, kind, taskId) { memSnapshot() }
      else -> post(callback, fail("unknown_kind", "本基座未实现的任务类型：$kind").put("id", taskId ?: "").toString())
    }
  }

  /**
   * Requires a model name; ep defaults to cpu, threads to 4 and cache to true before
   * M0Ort.createSession.
   */
  private fun ortSession(t: JSONObject): JSONObject {
    val model = t.optString("model")
    if (model.isEmpty()) return fail("bad_task", "缺少 model 字段")
    val ep = t.optString("ep", "cpu")
    val threads = t.optInt("threads", 4)
    val cache = t.optBoolean("cache", true)
    return M0Ort.createSession(activity, model, ep, threads, cache)
  }

  /**
   * Creates one session per listed execution provider, defaulting to cpu, xnnpack and nnapi, and
   * asks M0Ort to cache only the one equal to keepEp. Each attempt's result is kept in order, the
   * ep names whose result has ok true are collected, and the pool size and keys are reported after
   * the loop.
   */
  private fun ortSessionMatrix(t: JSONObject): JSONObject {
    val model = t.optString("model")
    if (model.isEmpty()) return fail("bad_task", "缺少 model 字段")
    val threads = t.optInt("threads", 4)
    val keepEp = t.optString("keepEp", "cpu")
    val epsJa = t.optJSONArray("eps")
    val epNames = if (epsJa != null) {
      (0 until epsJa.length()).map { epsJa.getString(it) }
    } else {
      listOf("cpu", "xnnpack", "nnapi")
    }
    val attempts = JSONArray()
    val ok = JSONArray()
    val tStart = System.nanoTime()
    for (ep in epNames) {
      val cache = (ep == keepEp)
      val r = M0Ort.createSession(activity, model, ep, threads, cache)
      attempts.put(r)
      if (r.optBoolean("ok")) ok.put(ep)
    }
    return JSONObject().apply {
      put("model", model)
      put("threads", threads)
      put("keepEp", keepEp)
      put("attempts", attempts)
      put("okEps", ok)
      put("okCount", ok.length())
      put("poolSize", M0Ort.poolSize())
      put("poolKeys", JSONArray(M0Ort.poolKeys()))
      put("matrixMs", ms(tStart))
    }
  }

  /**
   * batch must lie in 1..512, while fullFor is clamped into 0..batch rather than rejected; with
   * batch 4 and fullFor 10, fullFor becomes 4.
   */
  private fun ortSynth(t: JSONObject): JSONObject {
    val model = t.optString("model", "cellcnn_v10c.onnx")
    val ep = t.optString("ep", "cpu")
    val threads = t.optInt("threads", 4)
    val batch = t.optInt("batch", 4)
    if (batch !in 1..512) return fail("bad_task", "batch 必须在 1..512，实际 $batch")
    val fullFor = t.optInt("fullFor", 4).coerceIn(0, batch)
    return M0Ort.runSynth(activity, model, ep, threads, batch, fullFor)
  }

  /**
   * Computes every grid cell rectangle twice, once rounding and once truncating the fractional
   * edges, clamps both to the image, and counts cells where the two disagree or where the rounded
   * box is empty. With originX 10.6 and pitchX 20.3, cell 0 rounds to x 11..31 but truncates to
   * 10..30, so it counts as a difference. Absent width or height default to Int.MAX_VALUE, which
   * leaves that edge unclamped.
   */
  private fun cellBoxes(t: JSONObject): JSONObject {
    val originX = t.getDouble("originX")
    val originY = t.getDouble("originY")
    val pitchX = t.getDouble("pitchX")
    val pitchY = t.getDouble("pitchY")
    val cols = t.getInt("cols")
    val rows = t.getInt("rows")
    val bw = t.optInt("width", Int.MAX_VALUE)
    val bh = t.optInt("height", Int.MAX_VALUE)
    val sampleN = t.optInt("limit", 8)

    val t0 = System.nanoTime()
    val rounds = JSONArray()
    var nCells = 0
    var diffTrunc = 0
    var outOfBound = 0
    for (r in 0 until rows) {
      for (c in 0 until cols) {
        val lx = originX + c * pitchX
        val ly = originY + r * pitchY
        val rx = originX + (c + 1) * pitchX
        val ry = originY + (r + 1) * pitchY
        // Left and top edges are clamped at 0, right and bottom edges at the given width and
        // height.
        val x0 = Math.max(0, Math.round(lx).toInt())
        val y0 = Math.max(0, Math.round(ly).toInt())
        val x1 = Math.min(bw, Math.round(rx).toInt())
        val y1 = Math.min(bh, Math.round(ry).toInt())
        val xT0 = Math.max(0, lx.toInt())
        val yT0 = Math.max(0, ly.toInt())
        val xT1 = Math.min(bw, rx.toInt())
        val yT1 = Math.min(bh, ry.toInt())
        // A cell counts as out of bounds when clamping leaves it with zero or negative width or
        // height.
        if (x1 <= x0 || y1 <= y0) outOfBound++
        if (x0 != xT0 || y0 != yT0 || x1 != xT1 || y1 != yT1) diffTrunc++
        if (nCells < sampleN) {
          // Cells are visited row by row, so the sample holds the first limit cells as [col, row,
          // x0, y0, x1, y1, width, height].
          rounds.put(JSONArray(listOf(c, r, x0, y0, x1, y1, x1 - x0, y1 - y0)))
        }
        nCells++
      }
    }
    return JSONObject().apply {
      put("cells", nCells)
      put("roundVsTruncDiff", diffTrunc)
      put("roundVsTruncDiffPct", if (nCells > 0) diffTrunc * 100.0 / nCells else 0.0)
      put("outOfBoundCells", outOfBound)
      put("sample", rounds)
      put("computeMs", ms(t0))
    }
  }

  @JavascriptInterface
  fun writeRgba(uriStr: String, callback: String) {
    // Named block argument, since the task object takes the place of the trailing lambda.
    submit(callback, "writeRgba", block = WriteRgbaTask(uriStr, this))
  }

  @JavascriptInterface
  fun visionOcr(payloadJson: String) {
    // A payload that cannot be parsed has no readable id, so the failure is resolved with id 0.
    val req = try { JSONObject(payloadJson) } catch (e: Throwable) {
      postVision(0, fail("bad_payload", "visionOcr 负载解析失败: ${e.message}"))
      return
    }
    val id = req.optInt("id", 0)
    if (!allowed()) { postVision(id, deny()); return }
    val t0 = System.nanoTime()
    // Reads working.rgba from disk on every call instead of using workingBytes, checks it holds at
    // least w * h * 4 bytes, and hands box, image size and scale to the recognizer.
    val fut = executor.submit(Callable {
      val box = req.optJSONArray("box") ?: throw IllegalArgumentException("缺 box")
      if (box.length() != 4) throw IllegalArgumentException("box 须 4 元，实际 ${box.length()}")
      val rect = IntArray(4) { box.getInt(it) }
      val scale = req.optDouble("scale", 3.0)
      val w = workingW
      val h = workingH
      if (w <= 0 || h <= 0) throw IllegalStateException("working.rgba 宽高未知（writeRgba 未先跑？）")
      val f = File(m0Dir(), "working.rgba")
      if (!f.exists()) throw IllegalStateException("working.rgba 不存在（writeRgba 未先跑？）")
      val bytes = f.readBytes()
      // RGBA is four bytes per pixel; a 1000 x 2000 image needs 8,000,000 bytes.
      val need = w * h * 4
      if (bytes.size < need) throw IllegalStateException("working.rgba 字节不足 ${bytes.size} < $need")
      vision.recognize(bytes, w, h, rect, scale)
    })
    val r = try {
      // Blocks this bridge call until the executor finishes the task or TASK_TIMEOUT_MS passes.
      val tokens = fut.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      JSONObject().apply {
        put("ok", true)
        put("tokens", tokens)
        put("nativeMs", ms(t0))
      }
    } catch (e: TimeoutException) {
      fut.cancel(true)
      log("visionOcr timeout > ${TASK_TIMEOUT_MS}ms")
      fail("timeout", "visionOcr 超过 ${TASK_TIMEOUT_MS}ms 未完成")
    } catch (e: Throwable) {
      // Errors thrown inside the Callable arrive wrapped in ExecutionException; the cause is
      // unwrapped so the reported class and message are the real ones.
      val cause = (e as? ExecutionException)?.cause ?: e
      log("visionOcr exception: ${cause.javaClass.simpleName}: ${cause.message}")
      fail("vision_error", "${cause.javaClass.simpleName}: ${cause.message}")
    }
    postVision(id, r)
  }

  private fun postVision(id: Int, payload: JSONObject) {
    // The payload is spliced in as a JS object literal via its JSON text, and the call is posted
    // so it runs on the UI thread, where evaluateJavascript must be called.
    webView.post { webView.evaluateJavascript("window.__ppLaneVisionResolve($id, $payload)", null) }
  }

  // Cached working image, falling back to the working.rgba file written by writeRgba.
  private fun workingBytes(): ByteArray {
    val w = workingW
    val h = workingH
    if (w <= 0 || h <= 0) throw IllegalStateException("working.rgba 宽高未知（writeRgba 未先跑？）")
    val need = w * h * 4
    val cached = workingRgba
    // Reuses the cache only while it covers the current image size; a smaller array from an
    // earlier image falls through to the file.
    if (cached != null && cached.size >= need) return cached
    val f = File(m0Dir(), "working.rgba")
    if (!f.isFile) throw IllegalStateException("working.rgba 不存在（writeRgba 未先跑？）")
    val bytes = f.readBytes()
    if (bytes.size < need) throw IllegalStateException("working.rgba 字节不足 ${bytes.size} < $need")
    // Cached so later lane calls skip the file read.
    workingRgba = bytes
    return bytes
  }

  /**
   * Returns whatever M0Ort.pooledAny gives for the model name; only when that is null does it
   * create a cached cpu session with 4 threads and look it up again, throwing if creation reports
   * failure or the pool still has nothing.
   */
  private fun laneSession(model: String): OrtSession {
    M0Ort.pooledAny(model)?.let { return it }
    val r = M0Ort.createSession(activity, model, "cpu", 4, true)
    if (!r.optBoolean("ok")) {
      throw IllegalStateException("$model 建 session 失败：${r.optString("reason")} ${r.optString("message")}")
    }
    return M0Ort.pooledAny(model) ?: throw IllegalStateException("$model 建 session 后仍从池里取不到")
  }

  @JavascriptInterface
  fun laneDet(payloadJson: String) {
    val req = try { JSONObject(payloadJson) } catch (e: Throwable) {
      postDet(0, fail("bad_payload", "laneDet 负载解析失败: ${e.message}"))
      return
    }
    val id = req.optInt("id", 0)
    if (!allowed()) { postDet(id, deny()); return }
    val t0 = System.nanoTime()
    // Validates box and the side T, builds a detection region and net size from them, checks box,
    // net and an estimated native memory peak, then fills one input tensor [1, 3, netH, netW],
    // runs the detection session and turns its float output into boxes.
    val fut = executor.submit(Callable {
      val box = req.optJSONArray("box") ?: throw IllegalArgumentException("缺 box")
      if (box.length() != 4) throw IllegalArgumentException("box 须 4 元，实际 ${box.length()}")
      val side = req.optInt("T", 0)
      if (side < 1) throw IllegalArgumentException("T 必须 ≥1，实际 $side")
      val rgba = workingBytes()
      val w = workingW
      val h = workingH
      // box is read as four ints in x0, y0, x1, y1 order under the fixed region name laneDet.
      val region = M0Det.Region("laneDet", box.getInt(0), box.getInt(1), box.getInt(2), box.getInt(3), side)
      M0Det.assertBox(region, w, h)
      val net = M0Det.netOf(region.sw, region.sh, side)
      M0Det.assertNet(net, region.name)
      // The budget check is given the currently allocated native heap; its estimated peak is
      // returned to the page as estPeak.
      val budget = M0Det.checkMemBudget(Debug.getNativeHeapAllocatedSize(), net, region.name, true)
      val sess = laneSession("ppocrv6_det_infer.onnx")
      val env = M0Ort.env()
      val inputNames = sess.inputNames
      // The feed map below uses a single input name, so any other input count is refused.
      if (inputNames.size != 1) {
        throw IllegalStateException("det 应为单输入，实际 ${inputNames.size} 个：$inputNames")
      }
      // Three four-byte floats per net.px, allocated as a direct little-endian buffer that the
      // tensor wraps.
      val input = M0Rec.directLe((net.px * 3 * 4).toInt())
      val rowScratch = M0Rec.heapLe(net.w * 4)
      val tPre = System.nanoTime()
      M0Det.preDataInto(rgba, w, 4, region, net, input, rowScratch)
      val preNs = System.nanoTime() - tPre
      val boxes = JSONArray()
      var runNs = 0L
      var copyNs = 0L
      var postNs = 0L
      // use closes the input tensor and, inside, the run result once the boxes are extracted.
      M0Ort.floatTensor(env, input.asFloatBuffer(), longArrayOf(1L, 3L, net.h.toLong(), net.w.toLong())).use { tensor ->
        val tRun = System.nanoTime()
        sess.run(mapOf(inputNames.first() to tensor)).use { result ->
          runNs = System.nanoTime() - tRun
          val out = result.get(0) as OnnxTensor
          val info = out.info
          if (info.type != OnnxJavaType.FLOAT) throw IllegalStateException("det 输出 dtype 不是 FLOAT：${info.type}")
          // The element count is the product of the output shape; [1, 1, 736, 736] gives 541,696,
          // which M0Det.assertOutputCount checks against the net.
          M0Det.assertOutputCount(info.shape.fold(1L) { acc, d -> acc * d }, net, region.name)
          val tCopy = System.nanoTime()
          // Output floats are read little-endian; copyNs times only fetching the output byte
          // buffer and setting its order.
          val outBuf = out.byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
          copyNs = System.nanoTime() - tCopy
          val tPost = System.nanoTime()
          // Boxes from M0Det.post are sent as [x0, y0, x1, y1] arrays in the order it returns
          // them.
          for (b in M0Det.post(outBuf, net, region.sw, region.sh)) {
            boxes.put(JSONArray(listOf(b.x0, b.y0, b.x1, b.y1)))
          }
          postNs = System.nanoTime() - tPost
        }
      }
      log("[LANESTAT] det pre=${ms1(preNs)} run=${ms1(runNs)} copy=${ms1(copyNs)} post=${ms1(postNs)} boxes=${boxes.length()} net=${net.h}x${net.w}")
      JSONObject().apply {
        put("ok", true)
        put("boxes", boxes)
        put("netH", net.h)
        put("netW", net.w)
        put("estPeak", budget.estPeak)
      }
    })
    // laneAwait waits for the task and maps timeouts and exceptions to failure objects.
    postDet(id, laneAwait(fut, t0, "laneDet"))
  }

  @JavascriptInterface
  fun laneRead(payloadJson: String) {
    val req = try { JSONObject(payloadJson) } catch (e: Throwable) {
      postRead(0, fail("bad_payload", "laneRead 负载解析失败: ${e.message}"))
      return
    }
    val id = req.optInt("id", 0)
    if (!allowed()) { postRead(id, deny()); return }
    val t0 = System.nanoTime()
    // Validates the options, then packs the boxes into batches of at most batchSize crops,
    // preprocesses each crop at scale 0, 2 or 3 into one reused direct buffer, runs the
    // recognition session on each batch and CTC-decodes the output; the decoded entries are
    // appended to one flat results array in box order.
    val fut = executor.submit(Callable {
      val boxesJa = req.optJSONArray("boxes") ?: throw IllegalArgumentException("缺 boxes")
      val n = boxesJa.length()
      val handle = req.optString("handle")
      val bilinear2x = req.optBoolean("bilinear2x")
      val scales = req.optJSONArray("scales")
      // A scales array needs a bound handle, no bilinear2x, and exactly one scale per box.
      if (scales != null) {
        require(!bilinear2x && handle.isNotEmpty() && scales.length() == n) {
          "Mixed-scale OCR requires the original FP32 session and one scale per crop"
        }
      }
      if (bilinear2x) require(handle.isNotEmpty()) { "2x rec 需要绑定原有 FP32 会话" }
      // Full tensor width: 160 for the iOS-native rec model without a handle, else 320.
      val fullWidth = if (handle.isEmpty() && req.optBoolean("iosNativeRec")) 160 else 320
      // Allowed widths are fullWidth itself or 96, 128 or 256 when smaller: 160, 96 or 128 for the
      // 160 model, and 320, 96, 128 or 256 otherwise.
      val textWidth = req.optInt("textWidth", fullWidth)
      require(textWidth == fullWidth || (textWidth < fullWidth && (textWidth == 96 || textWidth == 128 || textWidth == 256))) {
        "Invalid compact OCR width"
      }
      val batchSize = req.optInt("batchSize", 32)
      // With per-crop scales, width must be 320 and batches at most 32.
      require(scales == null || (textWidth == 320 && batchSize <= 32)) {
        "Mixed-scale OCR uses the full-width tensor and original batch size"
      }
      // batchSize lies in 1..48, and anything above 32 needs a handle without bilinear2x.
      require(batchSize in 1..48 && (batchSize <= 32 || (handle.isNotEmpty() && !bilinear2x))) {
        "Invalid OCR batch size for this session"
      }
      // 3 channels × 48 rows × textWidth columns per crop.
      val floatsPerCrop = textWidth * 144
      val results = JSONArray()
      var runNs = 0L
      var preNs = 0L
      var decNs = 0L
      var batches = 0
      // With no boxes nothing is loaded or run, and the reply has empty results and zero batches.
      if (n > 0) {
        val rgba = workingBytes()
        val w = workingW
        val h = workingH
        // A handle must already be in the session pool; without one the default recognition model
        // is taken from or added to the pool.
        val sess = if (handle.isNotEmpty()) {
          M0Ort.pooledByHandle(handle)
            ?: throw IllegalStateException("laneRead handle 未命中 session 池（不存在或已释放）：$handle")
        } else {
          laneSession("ppocrv6_rec_infer.onnx")
        }
        val env = M0Ort.env()
        val inputNames = sess.inputNames
        if (inputNames.size != 1) {
          throw IllegalStateException("rec 应为单输入，实际 ${inputNames.size} 个：$inputNames")
        }
        val inputName = inputNames.first()
        // Sized for the largest batch and reused; 70 boxes at batchSize 32 give a 32-crop buffer
        // and batches of 32, 32 and 6.
        val input = M0Rec.directLe(minOf(batchSize, n) * floatsPerCrop * 4)
        val inputFloats = input.asFloatBuffer()
        var start = 0
        while (start < n) {
          val count = minOf(batchSize, n - start)
          inputFloats.clear()
          val tPre = System.nanoTime()
          for (k in 0 until count) {
            val idx = start + k
            val b = boxesJa.optJSONArray(idx) ?: throw IllegalArgumentException("boxes[$idx] 不是数组")
            if (b.length() != 4) throw IllegalArgumentException("boxes[$idx] 须 4 元")
            val x0 = b.getInt(0)
            val y0 = b.getInt(1)
            val x1 = b.getInt(2)
            val y1 = b.getInt(3)
            // Box corners are inclusive and must lie inside the image, so x1 may be at most w - 1;
            // width and height are then x1 - x0 + 1 and y1 - y0 + 1.
            if (x0 < 0 || y0 < 0 || x1 <= x0 || y1 <= y0 || x1 >= w || y1 >= h) {
              throw IllegalArgumentException("boxes[$idx] 越界或为空：$x0,$y0,$x1,$y1（图 ${w}x$h）")
            }
            val bw = x1 - x0 + 1
            val bh = y1 - y0 + 1
            // The resized width is computed against fullWidth and must fit within textWidth, so a
            // narrow tensor is refused rather than cutting off text.
            val rw = M0Rec.rwOf(bw, bh, fullWidth)
            require(rw <= textWidth) { "Compact OCR width would crop glyphs" }
            val box = M0Rec.Box(idx, "lane", x0, y0, x1, y1, bw, bh, rw)
            // Per-box scales take priority, then bilinear2x as scale 2, otherwise the plain path
            // at scale 0; any other value is rejected below.
            val scale = when {
              scales != null -> scales.getInt(idx)
              bilinear2x -> 2
              else -> 0
            }
            when (scale) {
              // Each crop is written at its own offset of k * floatsPerCrop floats in the shared
              // buffer.
              0 -> M0Rec.preData(rgba, w, 4, box, input, k * floatsPerCrop, textWidth)
              2 -> M0Rec.preDataBilinear2x(rgba, w, box, input, k * floatsPerCrop, textWidth)
              3 -> M0Rec.preDataBilinear3x(rgba, w, box, input, k * floatsPerCrop)
              else -> throw IllegalArgumentException("Unsupported OCR crop scale")
            }
          }
          preNs += System.nanoTime() - tPre
          // clear resets position and limit, the limit is then cut to this batch's floats, and
          // slice yields a view of exactly count * floatsPerCrop floats to match the tensor shape
          // [count, 3, 48, textWidth].
          inputFloats.clear()
          inputFloats.limit(count * floatsPerCrop)
          val slice = inputFloats.slice()
          M0Ort.floatTensor(env, slice, longArrayOf(count.toLong(), 3L, 48L, textWidth.toLong())).use { tensor ->
            val tRun = System.nanoTime()
            sess.run(mapOf(inputName to tensor)).use { result ->
              runNs += System.nanoTime() - tRun
              val tDec = System.nanoTime()
              // Decoding runs while the result is still open, before use closes it.
              val decoded = M0OrtShim.ctcDecodeBatch(activity, result, count)
              for (j in 0 until decoded.length()) results.put(decoded.getJSONObject(j))
              decNs += System.nanoTime() - tDec
            }
          }
          batches++
          start += count
        }
      }
      log("[LANESTAT] rec pre=${ms1(preNs)} run=${ms1(runNs)} dec=${ms1(decNs)} boxes=$n batches=$batches width=$textWidth zeroCopy=true coord=${handle.isNotEmpty()} bilinear2x=$bilinear2x")
      JSONObject().apply {
        put("ok", true)
        put("results", results)
        put("boxes", n)
        put("batches", batches)
      }
    })
    postRead(id, laneAwait(fut, t0, "laneRead"))
  }

  /**
   * Waits up to TASK_TIMEOUT_MS for a lane task, adds nativeMs to a successful result, and turns a
   * timeout into a timeout failure after cancelling the task, or any other error into a lane_error
   * failure using the unwrapped cause.
   */
  private fun laneAwait(future: Future<JSONObject>, t0: Long, kind: String): JSONObject = try {
    future.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS).apply { put("nativeMs", ms(t0)) }
  } catch (e: TimeoutException) {
    future.cancel(true)
    log("$kind timeout > ${TASK_TIMEOUT_MS}ms")
    fail("timeout", "$kind 超过 ${TASK_TIMEOUT_MS}ms 未完成")
  } catch (e: Throwable) {
    val cause = (e as? ExecutionException)?.cause ?: e
    log("$kind exception: ${cause.javaClass.simpleName}: ${cause.message}")
    fail("lane_error", "${cause.javaClass.simpleName}: ${cause.message}")
  }

  private fun postDet(id: Int, payload: JSONObject) {
    webView.post { webView.evaluateJavascript("window.__ppLaneDetResolve($id, $payload)", null) }
  }

  private fun postRead(id: Int, payload: JSONObject) {
    webView.post { webView.evaluateJavascript("window.__ppLaneReadResolve($id, $payload)", null) }
  }

  @JavascriptInterface
  fun readFileBack(path: String, callback: String) {
    submit(callback, "readFileBack") {
      // Takes a full path from the page; after canonicalization it must lie strictly inside
      // cache/m0, and the separator suffix refuses the directory itself and siblings such as m0x.
      val base = File(activity.cacheDir, M0_DIR).canonicalPath
      val f = File(path)
      val canon = try { f.canonicalPath } catch (e: Exception) {
        return@submit fail("path_denied", "路径无法规范化：${e.message}")
      }
      if (!canon.startsWith(base + File.separator)) {
        return@submit fail("path_denied", "只允许读取 m0/ 内的文件：$canon")
      }
      if (!f.isFile) return@submit fail("not_found", "文件不存在：$canon")
      val t0 = System.nanoTime()
      // Streams the file in 256 KiB blocks through SHA-256 and reports only the first 12 hex
      // characters.
      val md = MessageDigest.getInstance("SHA-256")
      var bytes = 0L
      FileInputStream(f).use { input ->
        val buf = ByteArray(256 * 1024)
        while (true) {
          val nRead = input.read(buf)
          if (nRead < 0) break
          bytes += nRead
          md.update(buf, 0, nRead)
        }
      }
      JSONObject().apply {
        put("path", canon)
        put("bytes", bytes)
        put("sha256Prefix12", hex(md.digest()).substring(0, 12))
        put("readMs", ms(t0))
        // Throughput with the elapsed seconds floored at 1e-9; 10 MiB in 500 ms gives 20 MB per
        // second, and an empty file gives 0.
        put("mbPerSec", if (bytes > 0L) bytes / 1048576.0 / (ms(t0) / 1000.0).coerceAtLeast(1e-9) else 0.0)
      }
    }
  }

  @JavascriptInterface
  fun ingestChunk(requestId: String, seq: Int, payload: String, isLast: Boolean): String {
    // Runs synchronously on the calling bridge thread and returns its JSON as a string instead of
    // using a callback.
    if (!allowed()) return deny().toString()
    return try {
      // The first chunk of a request starts its clock; seq is echoed back but never checked
      // against earlier chunks.
      val st = ingest.getOrPut(requestId) { IngestState().apply { firstNs = System.nanoTime() } }
      val bytes = payload.toByteArray(Charsets.UTF_8)
      st.dig.update(bytes)
      // chars counts UTF-16 units while bytes counts UTF-8 bytes, so a chunk "é" adds 1 char and 2
      // bytes.
      st.chars += payload.length
      st.bytes += bytes.size
      st.chunks += 1
      st.lastNs = System.nanoTime()
      val r = JSONObject().apply {
        put("ok", true)
        put("id", requestId)
        put("seq", seq)
        put("chunkChars", payload.length)
        put("chunkBytes", bytes.size)
        put("totalChars", st.chars)
        put("totalBytes", st.bytes)
        put("chunks", st.chunks)
      }
      // The last chunk adds elapsed time since the first chunk, throughput and the MD5 of all
      // UTF-8 bytes, then drops the state.
      if (isLast) {
        val elapsed = ms(st.firstNs)
        r.put("ms", elapsed)
        r.put("mbPerSec", if (elapsed > 0.0) st.bytes / 1048576.0 / (elapsed / 1000.0) else 0.0)
        r.put("md5", hex(st.dig.digest()))
        ingest.remove(requestId)
      }
      r.toString()
    } catch (e: Throwable) {
      ingest.remove(requestId)
      fail("ingest_error", "${e.javaClass.simpleName}: ${e.message}").toString()
    }
  }

  @JavascriptInterface
  fun benchEgress(requestId: String, chars: Int, callback: String) {
    // The requestId is passed to submit as the reply id.
    submit(callback, "benchEgress", requestId, BenchEgressTask(chars, this))
  }

  @JavascriptInterface
  fun shimWriteChunk(name: String, seq: Int, b64: String, isLast: Boolean): String {
    if (!allowed()) return deny().toString()
    // Names must match SHIM_FILE_NAME, whose character set has no slash, before m0File resolves
    // them.
    if (!SHIM_FILE_NAME.matches(name)) return fail("path_denied", "非法垫片文件名：$name").toString()
    return try {
      val f = m0File(name) ?: return fail("path_denied", "只允许写入 m0/ 内：$name").toString()
      // seq 0 always starts over, dropping any unfinished transfer of the same name.
      if (seq == 0) shimWrite.remove(name)
      val st = shimWrite.getOrPut(name) { ShimWriteState() }
      // Chunks must arrive as 0, 1, 2 and so on; after 0, 1 and 2, a seq of 4 fails expecting 3
      // and drops the state, so the next accepted chunk must again be 0.
      if (seq != st.nextSeq) {
        shimWrite.remove(name)
        return fail("chunk_seq", "seq 不连续：期望 ${st.nextSeq} 收到 $seq（$name）").toString()
      }
      val bytes = try { Base64.decode(b64, Base64.NO_WRAP) } catch (e: IllegalArgumentException) {
        shimWrite.remove(name)
        return fail("bad_b64", "块 base64 解码失败：${e.message}").toString()
      }
      f.parentFile?.mkdirs()
      // seq 0 truncates the file, and later chunks append to it.
      FileOutputStream(f, seq != 0).use { it.write(bytes) }
      st.dig.update(bytes)
      st.totalBytes += bytes.size
      st.chunks += 1
      st.nextSeq += 1
      val r = JSONObject().apply {
        put("ok", true)
        put("name", name)
        put("seq", seq)
        put("totalBytes", st.totalBytes)
      }
      // The last chunk reports the total size, the SHA-256 of all decoded bytes and the chunk
      // count, then clears the state.
      if (isLast) {
        r.put("bytes", st.totalBytes)
        r.put("sha256", hex(st.dig.digest()))
        r.put("chunks", st.chunks)
        shimWrite.remove(name)
      }
      r.toString()
    } catch (e: Throwable) {
      shimWrite.remove(name)
      fail("shim_write_error", "${e.javaClass.simpleName}: ${e.message}").toString()
    }
  }

  @JavascriptInterface
  fun readFileB64(name: String, offset: Int, len: Int): String {
    if (!allowed()) return deny().toString()
    if (!SHIM_FILE_NAME.matches(name)) return fail("path_denied", "非法垫片文件名：$name").toString()
    return try {
      val f = m0File(name) ?: return fail("path_denied", "只允许读取 m0/ 内：$name").toString()
      if (!f.isFile) return fail("not_found", "文件不存在：$name").toString()
      // len is clamped to 0..SHIM_READ_MAX and a negative offset becomes 0; the read length is
      // capped by the bytes left, so a 3,000,000-byte file read at 2,500,000 with len 1,048,576
      // returns 500,000 bytes and eof true.
      val want = len.coerceIn(0, SHIM_READ_MAX)
      val fileBytes = f.length()
      val off = offset.toLong().coerceAtLeast(0L)
      RandomAccessFile(f, "r").use { raf ->
        val n = minOf(want.toLong(), (fileBytes - off).coerceAtLeast(0L)).toInt()
        val buf = ByteArray(n)
        if (n > 0) {
          raf.seek(off)
          raf.readFully(buf)
        }
        JSONObject().apply {
          put("ok", true)
          put("name", name)
          put("offset", off)
          put("len", n)
          put("fileBytes", fileBytes)
          put("eof", off + n >= fileBytes)
          put("b64", Base64.encodeToString(buf, Base64.NO_WRAP))
        }.toString()
      }
    } catch (e: Throwable) {
      fail("shim_read_error", "${e.javaClass.simpleName}: ${e.message}").toString()
    }
  }

  @JavascriptInterface
  fun shimDeleteFile(name: String): String {
    if (!allowed()) return deny().toString()
    if (!SHIM_FILE_NAME.matches(name)) return fail("path_denied", "非法垫片文件名：$name").toString()
    return try {
      val f = m0File(name) ?: return fail("path_denied", "只允许删除 m0/ 内：$name").toString()
      JSONObject().apply {
        put("ok", true)
        put("name", name)
        // deleted is false when the file was already absent or could not be removed.
        put("deleted", if (f.exists()) f.delete() else false)
      }.toString()
    } catch (e: Throwable) {
      fail("shim_delete_error", "${e.javaClass.simpleName}: ${e.message}").toString()
    }
  }

  @JavascriptInterface
  fun saveReport(json: String, callback: String) {
    submit(callback, "saveReport") {
      // Each report gets a new file named by the current epoch milliseconds, and the reply
      // includes an adb command to pull it.
      val dir = File(activity.cacheDir, M0_DIR).apply { mkdirs() }
      val out = File(dir, "report-${System.currentTimeMillis()}.json")
      out.writeText(json)
      JSONObject().apply {
        put("path", out.absolutePath); put("bytes", out.length())
        put("pkg", activity.packageName)
        put("pullHint", "adb shell run-as ${activity.packageName} cat cache/m0/${out.name} > ${out.name}")
      }
    }
  }

  @JavascriptInterface
  fun saveText(name: String, text: String, callback: String) {
    // Named block argument, as in writeRgba.
    submit(callback, "saveText", block = SaveTextTask(name, this, text))
  }

  /**
   * Reads the required grid keys with getInt and getDouble, which throw on absent keys; inside
   * submit that becomes a task_error.
   */
  private fun geometry(t: JSONObject) = M0CellScaler.Geometry(
    t.getInt("cols"), t.getInt("rows"),
    t.getDouble("originX"), t.getDouble("originY"),
    t.getDouble("pitchX"), t.getDouble("pitchY"),
    t.getInt("width"), t.getInt("height"),
  )

  // Resolves name inside cache/m0; null when it is empty or escapes that directory.
  internal fun m0File(name: String): File? {
    if (name.isEmpty()) return null
    val dir = File(activity.cacheDir, M0_DIR)
    val base = try { dir.canonicalPath } catch (e: Exception) { return null }
    val target = File(dir, name)
    val targetPath = try { target.canonicalPath } catch (e: Exception) { return null }
    // The separator suffix means names such as "." or "../m0x/a" resolve outside the allowed
    // prefix and return null.
    return if (targetPath.startsWith("$base${File.separator}")) target else null
  }

  /**
   * adb command that copies the named file out of cache/m0 through run-as with this package name.
   */
  internal fun pullHint(name: String) =
      "adb shell run-as ${activity.packageName} cat cache/m0/$name > $name"

  private fun m0Dir() = File(activity.cacheDir, M0_DIR)

  /**
   * Recognition and detection artifacts both live in the same cache m0 directory.
   */
  private fun recDir() = m0Dir()

  private fun detDir() = m0Dir()

  /**
   * Returns [start, max] only when startBox is present and integer-valued and maxBoxes is at least
   * 1; negative starts pass through. {"startBox": -1, "maxBoxes": 50} gives [-1, 50], while
   * maxBoxes 0 gives null.
   */
  private fun recRange(t: JSONObject): IntArray? {
    if (!t.has("startBox")) return null
    val start = t.optInt("startBox", Int.MIN_VALUE)
    val max = t.optInt("maxBoxes", -1)
    return if (start != Int.MIN_VALUE && max >= 1) intArrayOf(start, max) else null
  }

  /**
   * Same rule as recRange with the keys startIdx and maxRegions.
   */
  private fun detRange(t: JSONObject): IntArray? {
    if (!t.has("startIdx")) return null
    val start = t.optInt("startIdx", Int.MIN_VALUE)
    val max = t.optInt("maxRegions", -1)
    return if (start != Int.MIN_VALUE && max >= 1) intArrayOf(start, max) else null
  }

  // No fallback to all regions: a missing, empty or blank-entry list rejects the task,
  // so that probing single regions one at a time cannot silently turn into a full run.
  private fun detRegions(t: JSONObject): List<String>? {
    val ja = t.optJSONArray("regions") ?: return null
    if (ja.length() == 0) return null
    val out = ArrayList<String>(ja.length())
    for (i in 0 until ja.length()) {
      val s = ja.optString(i)
      if (s.isEmpty()) return null
      out.add(s)
    }
    return out
  }

  /**
   * Collects the non-empty values of the given keys from each object in the items array, skipping
   * non-object entries; no items array gives an empty array.
   */
  private fun itemFiles(r: JSONObject, vararg keys: String): Array<String> {
    val items = r.optJSONArray("items") ?: return arrayOf()
    val out = ArrayList<String>(items.length() * keys.size)
    for (i in 0 until items.length()) {
      val item = items.optJSONObject(i) ?: continue
      for (k in keys) {
        val v = item.optString(k)
        if (v.isNotEmpty()) out.add(v)
      }
    }
    return out.toTypedArray()
  }

  /**
   * Three per-region file names for every non-empty done region name, then the detection memory
   * log as the last entry in every case.
   */
  private fun regionFiles(r: JSONObject): Array<String> {
    val out = ArrayList<String>()
    val done = r.optJSONArray("doneRegions")
    if (done != null) {
      for (i in 0 until done.length()) {
        val name = done.optString(i)
        if (name.isEmpty()) continue
        out.add(M0DetRun.probDevName(name))
        out.add(M0DetRun.maskDevName(name))
        out.add(M0DetRun.boxesDevName(name))
      }
    }
    out.add("det-mem-device.jsonl")
    return out.toTypedArray()
  }

  /**
   * Adds pullHints to the same object and returns it, so callers keep the task's other fields.
   */
  private fun withPullHints(r: JSONObject, vararg names: String): JSONObject = r.apply {
    put("pullHints", JSONArray(names.map { pullHint(it) }))
  }

  /**
   * Loads the RGBA image, scales every grid cell into a fixed-size output, and writes one
   * 12-character hash per cell to crop-sha.txt, so the file has exactly one line per cell. A
   * digest over those hash strings and the first hashes are returned for quick comparison.
   */
  private fun cellCrop(t: JSONObject): JSONObject {
    val currentName = t.optString("path", BASELINE_RGBA)
    val rgba = m0File(currentName)
      ?: return fail("path_denied", "只允许读 m0/ 内的文件：$currentName")
    if (!rgba.isFile) return fail("not_found", "文件不存在：$currentName（先 adb push 到 /sdcard/ 再 run-as cp 进 m0/）")

    val geom = geometry(t)
    val shaSample = t.optInt("sample", 8).coerceIn(0, 64)

    val tTotal = System.nanoTime()
    val tLoad = System.nanoTime()
    val rgbaBytes = try { M0CellScaler.loadRgba(rgba, geom.width, geom.height) } catch (e: OutOfMemoryError) {
      return fail("oom", "整图载入 OOM：${e.message}")
    } catch (e: Throwable) {
      return fail("read_failed", "${e.javaClass.simpleName}: ${e.message}")
    }
    val loadMs = ms(tLoad)

    // First pass only finds the tallest cell so the accumulator below can be allocated once for
    // all cells.
    val total = geom.total
    val tmpBox = IntArray(4)
    var maxH = 0
    for (i in 0 until total) {
      geom.boxOf(i, tmpBox)
      val h = tmpBox[3] - tmpBox[1]
      if (h > maxH) maxH = h
    }
    // When no cell has positive height, every cell is out of bounds and the geometry does not fit
    // the image.
    if (maxH <= 0) {
      return fail("bad_task", "全部 $total 格都是出界格，几何与图尺寸不匹配")
    }
    // Sized from the tallest cell height times 3 * 96 so one buffer serves every cell; a tallest
    // cell of 40 rows gives 11,520 doubles.
    val acc = DoubleArray(maxH * 3 * 96)
    val pix = DoubleArray(M0CellScaler.CELL_BYTES)
    val out = ByteArray(M0CellScaler.CELL_BYTES)

    val dump = File(m0Dir(), CROP_SHA_NAME)
    val dig = MessageDigest.getInstance("SHA-256")
    val shaHead = JSONArray()
    var outOfBound = 0

    val tScale = System.nanoTime()
    try {
      dump.bufferedWriter().use { w ->
        for (i in 0 until total) {
          geom.boxOf(i, tmpBox)
          if (tmpBox[2] <= tmpBox[0] || tmpBox[3] <= tmpBox[1]) {
            outOfBound++
            M0CellScaler.zeroCell(out)
          } else {
            val sx = M0CellScaler.axis(tmpBox[2] - tmpBox[0])
            val sy = M0CellScaler.axis(tmpBox[3] - tmpBox[1])
            M0CellScaler.scaleCell(rgbaBytes, geom.width, tmpBox[0], tmpBox[1], tmpBox[2], tmpBox[3], sx, sy, acc, pix, out)
          }
          val sha = M0CellScaler.sha12(out, out.size)
          w.write(sha); w.newLine()
          // The lines digest covers the hash strings only, without the newlines.
          dig.update(sha.toByteArray(Charsets.US_ASCII))
          if (i < shaSample) shaHead.put(sha)
        }
      }
    } catch (e: Throwable) {
      return fail("write_failed", "${e.javaClass.simpleName}: ${e.message}")
    }
    val scaleMs = ms(tScale)

    return JSONObject().apply {
      put("cells", total)
      put("outOfBoundCells", outOfBound)
      put("rgbaBytes", rgbaBytes.size)
      put("kernel", M0CellScaler.kernelSpec())
      put("shaPath", dump.absolutePath)
      put("shaBytes", dump.length())
      put("shaLinesDigest12", hex(dig.digest()).substring(0, 12))
      put("firstSha", shaHead)
      put("loadMs", loadMs)
      put("scaleMs", scaleMs)
      put("msPerCell", if (total > 0) scaleMs / total else 0.0)
      put("totalMs", ms(tTotal))
      put("pullHint", pullHint(CROP_SHA_NAME))
    }
  }

  /**
   * Scales each grid cell like cellCrop, feeds batches of up to batchCap cells to a single-input
   * classifier as [n, 3, 96, 96], and writes one line per cell with its top class, second class
   * and softmax confidence to grid-argmax.txt. The session is taken from the pool for this model,
   * ep and threads or created and cached there first; sessionCreatedHere records which happened.
   */
  private fun readGrid(t: JSONObject): JSONObject {
    val currentName = t.optString("path", BASELINE_RGBA)
    val rgba = m0File(currentName)
      ?: return fail("path_denied", "只允许读 m0/ 内的文件：$currentName")
    if (!rgba.isFile) return fail("not_found", "文件不存在：$currentName（先 adb push 到 /sdcard/ 再 run-as cp 进 m0/）")

    val geom = geometry(t)
    val modelName = t.optString("model", "cellcnn_v10c.onnx")
    val ep = t.optString("ep", "cpu")
    val threads = t.optInt("threads", 4)
    val batchCap = t.optInt("batch", 256)
    if (batchCap !in 1..512) return fail("bad_task", "batch 必须在 1..512，实际 $batchCap")
    val shaSample = t.optInt("sample", 8).coerceIn(0, 64)

    var sessionCreatedHere = false
    val sess = M0Ort.pooled(modelName, ep, threads)
      ?: run {
        val r = M0Ort.createSession(activity, modelName, ep, threads, true)
        // A failed creation result is returned as the task result, so its reason and message reach
        // the page.
        if (!r.optBoolean("ok")) return r
        val created = M0Ort.pooled(modelName, ep, threads)
          ?: return r
        sessionCreatedHere = true
        created
      }
    val env = M0Ort.env()
    val inputName = sess.inputNames.let { names ->
      if (names.size != 1) return fail("unexpected_inputs", "只支持单输入模型，实际 ${names.size} 个：$names")
      names.first()
    }

    val tTotal = System.nanoTime()
    val tLoad = System.nanoTime()
    val rgbaBytes = try { M0CellScaler.loadRgba(rgba, geom.width, geom.height) } catch (e: OutOfMemoryError) {
      return fail("oom", "整图载入 OOM：${e.message}")
    } catch (e: Throwable) {
      return fail("read_failed", "${e.javaClass.simpleName}: ${e.message}")
    }
    val loadMs = ms(tLoad)

    val total = geom.total
    val tmpBox = IntArray(4)
    var maxH = 0
    for (i in 0 until total) {
      geom.boxOf(i, tmpBox)
      val h = tmpBox[3] - tmpBox[1]
      if (h > maxH) maxH = h
    }
    if (maxH <= 0) return fail("bad_task", "全部 $total 格都是出界格，几何与图尺寸不匹配")

    val acc = DoubleArray(maxH * 3 * 96)
    val pix = DoubleArray(M0CellScaler.CELL_BYTES)
    val out = ByteArray(M0CellScaler.CELL_BYTES)

    // One direct buffer for a full batch, reused for every batch including the shorter last one.
    val tensorBufBytes = M0CellScaler.tensorByteCount(batchCap)
    val tensorBuf = try {
      ByteBuffer.allocateDirect(tensorBufBytes).order(ByteOrder.nativeOrder())
    } catch (e: OutOfMemoryError) {
      return fail("oom", "分配 $batchCap 格输入张量（${tensorBufBytes} B）OOM：${e.message}")
    }
    val tensorFloat = tensorBuf.asFloatBuffer()

    val dump = File(m0Dir(), GRID_NAME)
    val dig = MessageDigest.getInstance("SHA-256")
    val firstRows = JSONArray()
    var outOfBound = 0
    var nBatches = 0
    var prepMsTot = 0.0
    var runMsTot = 0.0
    var classes = 0
    var ci = 0

    try {
      dump.bufferedWriter().use { w ->
        while (ci < total) {
          val n = minOf(batchCap, total - ci)
          val tPrep0 = System.nanoTime()
          tensorFloat.clear()
          for (k in 0 until n) {
            geom.boxOf(ci + k, tmpBox)
            if (tmpBox[2] <= tmpBox[0] || tmpBox[3] <= tmpBox[1]) {
              outOfBound++; M0CellScaler.zeroCell(out)
            } else {
              val sx = M0CellScaler.axis(tmpBox[2] - tmpBox[0])
              val sy = M0CellScaler.axis(tmpBox[3] - tmpBox[1])
              M0CellScaler.scaleCell(rgbaBytes, geom.width, tmpBox[0], tmpBox[1], tmpBox[2], tmpBox[3], sx, sy, acc, pix, out)
            }
            // Each cell's normalized floats start at k * CELL_BYTES, one float per output byte.
            M0CellScaler.normalizeInto(out, tensorFloat, k * M0CellScaler.CELL_BYTES)
          }
          prepMsTot += ms(tPrep0)
          tensorFloat.clear()
          // The limit trims the view to this batch, so with 1000 cells and batch 256 the batches
          // are 256, 256, 256 and 232 and each tensor matches its shape.
          tensorFloat.limit(n * M0CellScaler.CELL_BYTES)
          val slice = tensorFloat.slice()

          val shape = longArrayOf(n.toLong(), 3, 96, 96)
          val tRun0 = System.nanoTime()
          M0Ort.floatTensor(env, slice, shape).use { input ->
            sess.run(mapOf(inputName to input)).use {
              val outT = it.get(0) as OnnxTensor
              val oShape = outT.info.shape
              // The output must be [batch, classes] with the same batch size that was sent.
              if (oShape.size != 2) throw IllegalArgumentException("预期输出 [B,classes]，实际 ${oShape.toList()}")
              if (oShape[0].toInt() != n) throw IllegalArgumentException("输出批大小 ${oShape[0]} != 请求 $n")
              classes = oShape[1].toInt()
              val fb = outT.floatBuffer
              for (k in 0 until n) {
                val base = k * classes
                // First pass finds the top logit; the strict comparison keeps the lowest index on
                // ties.
                var argIdx = 0
                var argVal = Float.NEGATIVE_INFINITY
                for (c in 0 until classes) {
                  val v = fb.get(base + c)
                  if (v > argVal) { argVal = v; argIdx = c }
                }
                var top2Idx = -1
                var top2Val = Float.NEGATIVE_INFINITY
                var sumE = 0.0
                for (c in 0 until classes) {
                  val v = fb.get(base + c)
                  // conf is the softmax probability of the top class, computed as 1 / sum(exp(v -
                  // max)); logits [2, 1, 0] give a sum of about 1.503 and conf about 0.665.
                  // StrictMath.exp returns the same bits on every device, so the hex lines can be
                  // compared exactly.
                  sumE += StrictMath.exp((v - argVal).toDouble())
                  // With a single class no second index exists, top2 stays -1 and secondLogitHex
                  // is written empty.
                  if (c != argIdx && v > top2Val) { top2Val = v; top2Idx = c }
                }
                val conf = 1.0 / sumE
                // Line format is global cell index, top class, second class, then the confidence
                // as raw hex bits.
                val line = "${ci + k} $argIdx $top2Idx ${f64Hex(conf)}"
                w.write(line); w.newLine()
                dig.update(line.toByteArray(Charsets.US_ASCII))
                // firstRows covers only cells whose global index is below the sample count.
                if (ci + k < shaSample) {
                  firstRows.put(JSONObject().apply {
                    put("i", ci + k); put("argmax", argIdx); put("top2", top2Idx)
                    put("confHex", f64Hex(conf)); put("maxLogitHex", f32Hex(argVal))
                    put("secondLogitHex", if (top2Idx >= 0) f32Hex(top2Val) else "")
                  })
                }
              }
            }
          }
          runMsTot += ms(tRun0)
          ci += n
          nBatches++
        }
      }
    } catch (e: OutOfMemoryError) {
      // Failures report how many batches and cells finished before the error.
      return fail("oom", "推理循环 OOM（已跑 $nBatches 批 / $ci 格）：${e.message}")
    } catch (e: Throwable) {
      return fail("run_error", "${e.javaClass.simpleName}（已跑 $nBatches 批 / $ci 格）：${e.message}")
    }

    val totalMs = ms(tTotal)
    return JSONObject().apply {
      put("cells", total); put("outOfBoundCells", outOfBound)
      put("model", modelName); put("ep", ep); put("threads", threads)
      put("batch", batchCap); put("batches", nBatches); put("classes", classes)
      put("inputName", inputName)
      put("sessionCreatedHere", sessionCreatedHere)
      put("kernel", M0CellScaler.kernelSpec())
      put("gridPath", dump.absolutePath); put("gridBytes", dump.length())
      put("gridLinesDigest12", hex(dig.digest()).substring(0, 12))
      put("firstRows", firstRows)
      put("loadMs", loadMs); put("prepMs", prepMsTot); put("runMs", runMsTot)
      put("totalMs", totalMs)
      put("msPerCellRun", if (total > 0) runMsTot / total else 0.0)
      put("msPerCellTotal", if (total > 0) totalMs / total else 0.0)
      put("pullHint", pullHint(GRID_NAME))
    }
  }

  /**
   * Raw IEEE bit patterns in fixed-width hex so values compare exactly; 1.0 prints as
   * 3ff0000000000000 and 1.0f as 3f800000.
   */
  private fun f64Hex(v: Double) = "%016x".format(v.toRawBits())
  private fun f32Hex(v: Float) = "%08x".format(v.toRawBits())

  /**
   * Java heap figures are in bytes, native heap from Debug in bytes, PSS in kilobytes, and device
   * available memory in megabytes.
   */
  private fun memSnapshot(): JSONObject {
    val rt = Runtime.getRuntime()
    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    // pssKb stays -1 when process memory info cannot be read or comes back empty.
    var pssKb = -1L
    try {
      val pmi = am.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))
      if (pmi.isNotEmpty()) pssKb = pmi[0].totalPss.toLong()
    } catch (_: Exception) {
    }
    return JSONObject().apply {
      put("javaUsed", rt.totalMemory() - rt.freeMemory())
      put("javaTotal", rt.totalMemory())
      put("javaMax", rt.maxMemory())
      put("nativeHeapAlloc", Debug.getNativeHeapAllocatedSize())
      put("nativeHeapFree", Debug.getNativeHeapFreeSize())
      put("nativeHeapSize", Debug.getNativeHeapSize())
      put("pssKb", pssKb)
      put("deviceAvailMb", mi.availMem / (1024 * 1024))
      put("deviceLowMemory", mi.lowMemory)
      put("ortPoolSize", M0Ort.poolSize())
    }
  }

  /**
   * Runs block on the executor and waits for it on the calling bridge thread up to
   * TASK_TIMEOUT_MS. A result without ok is marked ok true, so failure objects returned by block
   * keep ok false; timeouts and exceptions become failures. kind, id and nativeMs are added before
   * posting, and nativeMs starts before queuing, so it includes time spent waiting behind earlier
   * tasks.
   */
  private fun submit(callback: String, kind: String, id: String? = null, block: () -> JSONObject) {
    if (!allowed()) {
      post(callback, deny().toString())
      return
    }
    val t0 = System.nanoTime()
    val fut = executor.submit(Callable { block() })
    val r = try {
      fut.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS).apply { if (!has("ok")) put("ok", true) }
    } catch (te: TimeoutException) {
      fut.cancel(true)
      log("$kind timeout > ${TASK_TIMEOUT_MS}ms")
      fail("timeout", "原生侧超过 ${TASK_TIMEOUT_MS}ms 未完成")
    } catch (t: Throwable) {
      // The cause of an ExecutionException is reported, falling back to the exception itself when
      // it has none.
      val cause = if (t is ExecutionException) t.cause ?: t else t
      log("$kind exception: ${cause.javaClass.simpleName}: ${cause.message}")
      fail("task_error", "${cause.javaClass.simpleName}: ${cause.message}")
    }
    r.put("kind", kind)
    r.put("id", id ?: "")
    r.put("nativeMs", ms(t0))
    post(callback, r.toString())
  }

  /**
   * Only a prefix check against pageUrl, which must hold the loaded page's URL for this gate to
   * mean anything.
   */
  private fun allowed(): Boolean = pageUrl.startsWith(ALLOWED_URL_PREFIX)

  private fun deny(): JSONObject = fail(
    "origin_denied",
    "桥仅对受控本地识别页开放（$ALLOWED_URL_PREFIX），当前页面：$pageUrl",
  )

  private fun post(callback: String, json: String) {
    // Callback names are limited to letters, digits, underscores and dots because they are spliced
    // into the script as code; failing names are logged and the reply is dropped.
    if (!CALLBACK_NAME.matches(callback)) {
      log("非法回调名，已丢弃：$callback")
      return
    }
    // The reply goes in as a quoted JS string, so the callback receives JSON text to parse, and
    // the post moves the call onto the UI thread.
    webView.post { webView.evaluateJavascript("$callback(${JSONObject.quote(json)})", null) }
  }

  internal fun fail(reason: String, message: String): JSONObject = JSONObject().apply {
    put("ok", false)
    put("reason", reason)
    put("message", message)
  }

  /**
   * Full-precision milliseconds, unlike ms1's one-decimal rounding.
   */
  internal fun ms(startNs: Long): Double = (System.nanoTime() - startNs).toDouble() / 1e6

  /**
   * Joins the per-byte strings produced by HexByteFormatter with no separator.
   */
  internal fun hex(b: ByteArray): String = b.joinToString("", transform = HexByteFormatter)

  /**
   * Running totals for one ingest request; dig accumulates the UTF-8 bytes of every chunk into one
   * MD5.
   */
  private class IngestState {
    var chars = 0L
    var bytes = 0L
    var chunks = 0
    var firstNs = 0L
    var lastNs = 0L
    val dig: MessageDigest = MessageDigest.getInstance("MD5")
  }

  /**
   * Upload progress for one shim file; nextSeq is the only sequence number the next chunk may
   * carry.
   */
  private class ShimWriteState {
    var nextSeq = 0
    var totalBytes = 0L
    var chunks = 0
    val dig: MessageDigest = MessageDigest.getInstance("SHA-256")
  }

  companion object {
    private const val TAG = "M0Bridge"
    private const val ALLOWED_URL_PREFIX = "file:///android_asset/m0/"
    private const val M0_DIR = "m0"
    private const val LANE_DIR = "lane"
    private const val LANE_REC_CHUNK = 32
    /**
     * 1 MiB, the largest slice readFileB64 returns per call.
     */
    private const val SHIM_READ_MAX = 1 shl 20
    private const val BASELINE_RGBA = "baseline.rgba"
    private const val CROP_SHA_NAME = "crop-sha.txt"
    private const val GRID_NAME = "grid-argmax.txt"
    /**
     * 180 seconds, the wait limit for submit, visionOcr and laneAwait.
     */
    private const val TASK_TIMEOUT_MS = 180_000L
    private const val REC_RANGE_MSG =
      "分段参数非法：必须给 startBox（≥0；传负值表示从现有产物自动续跑）与 maxBoxes（≥1）。rec 全量推理远超原生侧 180 s 硬超时，故必须分段续跑（见 M0RecRun 文件头注）"
    private const val DET_RANGE_MSG =
      "分档参数非法：必须给 startIdx（≥0；传负值表示从 A1 现有行数自动续跑）与 maxRegions（≥1）。乙刀只有 8 个 region、单档 1~30 s，本不需分段（D2 §6.1），保留这两个参数是为了探边档能**逐级单独跑**（D2 §8 第 8 步：每级之间 closeSessions 并确认 native 回落）"
    private const val DET_REGIONS_MSG =
      "regions 非法：必须给非空字符串数组（例：[\"full@736\"]），元素不得为空串。⛔ 不兜底成「全部 8 个 region」：兜底会让「探边档单独跑 + 每级 closeSessions」这条静默失效，门 4 判据 D 的 probe 配对随之全错，而且**不报错**（见 detRegions 的注）"

    /**
     * The only kinds runTask accepts from the lane host page.
     */
    private val LANE_TASKS = setOf(
      "ortCreate", "ortRun", "recCtc", "ortClose", "shimStats", "memSample", "closeSessions",
    )
    /**
     * Names such as shim-in-a.b-c.f32: shim-in- or shim-out-, 1 to 96 letters, digits,
     * underscores, dots or hyphens, then .f32, with no path separators.
     */
    private val SHIM_FILE_NAME = Regex("^shim-(in|out)-[A-Za-z0-9_.\\-]{1,96}\\.f32$")
    /**
     * Allows dotted names such as app.onResult and nothing that could end or extend the script
     * expression.
     */
    private val CALLBACK_NAME = Regex("^[A-Za-z0-9_.]+$")
    /**
     * Candidate WebView implementation packages, tried in this order by probeWebView.
     */
    private val WEBVIEW_PACKAGES = listOf(
      "com.google.android.webview",
      "com.android.webview",
      "com.vivo.webview",
      "com.huawei.webview",
    )
  }
}
