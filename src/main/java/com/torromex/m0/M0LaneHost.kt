/*
 * Wires an on-device recognition delegate into the RecognizeBridge and runs each recognition
 * through a hidden WebView host page. recognize queues a run on the UI thread. start builds the
 * 1×1 host on first use, polls until the page's self-probe reports ready, then launch posts a
 * request into the page with a timeout. The page answers through the HostCallback interface, and
 * onResult either passes the prepared data through or reads the grid on a background thread.
 * finish sends at most one result per run to a named callback on the main WebView; current,
 * reading, pageReady, pageLoad and lastProbe are shared across the UI, JavaScript-interface and
 * reader threads.
 */
package com.torromex.m0

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torromex.RecognitionFlowTiming
import com.torromex.RecognizeBridge
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * M0: 端侧识别委托的 Android 侧装配 —— 把 [Delegate] 装到 RecognizeBridge 上。
 * 识别期间真正承载页是隐藏 WebView（见 [Delegate]）；本对象只管装配。
 */
object M0LaneHost {

    /**
     * Assigns a newly built Delegate to the bridge, so each install call starts with no host
     * WebView, no readiness state and a run counter at zero.
     */
    @JvmStatic
    fun install(activity: Activity, mainWebView: WebView, bridge: RecognizeBridge) {
        bridge.onDeviceDelegate = Delegate(activity, mainWebView)
        log("端侧识别委托已装载（承载页 file:///android_asset/m0/lane-host.html）")
    }

    /**
     * Every message, including routine progress, is written at error level under the M0LaneHost
     * tag.
     */
    internal fun log(msg: String) = Log.e("M0LaneHost", msg)

    /**
     * 端侧识别委托。
     *
     * 隐藏 WebView 承载页跑完 prepare 后，回包经 addJavascriptInterface 回调到这里；
     * 读格在后台线程由 Kotlin 完成。
     *
     * 拒绝级并发：任一调用在途即拒。
     */
    class Delegate(
        private val activity: Activity,
        private val mainWebView: WebView,
    ) : RecognizeBridge.OnDeviceDelegate {

        // One recognition attempt. id comes from seq, startedNs feeds totalMs and the finish
        // duration, and nativeRead picks Kotlin grid reading over the page's own result. finished
        // is volatile because the reader thread checks it while the UI thread sets it.
        class Run(val id: Int, val uri: String, val progressCb: String?, val resultCb: String?, val nativeRead: Boolean) {
            val startedNs = System.nanoTime()
            @Volatile var finished = false
        }

        // The run that owns the host page, set in start and cleared in finish. It is volatile
        // because onEvent reads it on the JavaScript-interface thread.
        @Volatile private var current: Run? = null
        // The run whose background read is in flight. A timeout can finish that run and clear
        // current while this stays set until the reader thread hands back, so recognize keeps
        // answering host_busy until then.
        private var reading: Run? = null
        // Progress callback name from the most recent run that passed the whitelist, used when a
        // later run gives none.
        @Volatile private var lastProgressCb: String? = null
        // Incremented for every recognize call, rejected ones included, so run ids never repeat
        // within one Delegate.
        private var seq = 0
        private var bridge: M0Bridge? = null
        // Created lazily by ensureHost and then reused for every later run.
        var host: WebView? = null
        // Bumped on every page start, so a probe callback from an earlier load can tell it is
        // stale and drop its answer.
        var pageLoad = 0
        // Set only by the probe result after the host URL finishes loading, and reset to false on
        // any page start.
        var pageReady = false
        // Latest probe answer from the page, reset on each page start and attached as hostProbe to
        // every success and failure packet.
        @Volatile private var lastProbe = JSONObject()
        // Kotlin applies the infix and before the inequality, so this is true only when the app's
        // debuggable flag is set. It gates the legacy lane, web-contents debugging, the timing
        // extras and the release-only digest log.
        private val debugging = 0 != activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        // 单实例委托：拒绝级并发（在途即拒）。
        override fun recognize(uri: String, progressCb: String, resultCb: String): Boolean {
            // The method returns true for every call, including ones that will be rejected as
            // busy; the actual outcome always arrives later through resultCb.
            RecognitionFlowTiming.mark("nativeQueued")
            activity.runOnUiThread {
                // Outside debuggable builds this is always true. Only a debuggable build launched
                // with the legacy extra set lets the page do the reading itself.
                val nativeRead = !debugging || !activity.intent.getBooleanExtra(LEGACY_LANE_EXTRA, false)
                val run = Run(++seq, uri, progressCb, resultCb, nativeRead)
                // A new run is refused while another owns the page or while a background read has
                // not yet returned. The refused run never becomes current.
                if (current != null || reading != null) {
                    finish(run, failJson("host_busy", "上一趟端侧识别尚在收尾", null))
                } else {
                    start(run)
                }
            }
            return true // 已受理：稍后经 resultCb 回包（不同步返回业务结果）
        }

        // current is set before anything that can fail, so a recognize arriving meanwhile is
        // already rejected.
        private fun start(run: Run) {
            current = run
            RecognitionFlowTiming.mark("nativeStarted")
            log("第 ${run.id} 趟端侧识别开始 uri=${run.uri}")
            notifyProgressOf(run, "prep")
            try {
                val wv = ensureHost()
                notifyProgressOf(run, "pixels")
                // Once a previous run has left the page ready, later runs launch at once without
                // polling.
                if (pageReady) launch(run, wv) else probeUntilReady(run, wv, tries = 0)
            } catch (e: Throwable) {
                log("承载页准备失败: ${e.javaClass.simpleName}: ${e.message}")
                finish(run, failJson("host_unavailable", "${e.javaClass.simpleName}: ${e.message}", null))
            }
        }

        // ---- 承载页（隐藏 WebView，首次使用时建立）----

        @Suppress("SetJavaScriptEnabled", "DEPRECATION")
        private fun ensureHost(): WebView {
            // The same WebView, its interfaces and its loaded page are reused across runs.
            host?.let { return it }
            val wv = WebView(activity)
            wv.setBackgroundColor(Color.WHITE)
            wv.settings.apply {
                // Pages loaded from file URLs may read other file URLs, but universal access from
                // file URLs stays off.
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = false
                builtInZoomControls = false
            }
            // Remote inspection of WebView contents is enabled only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled(debugging)
            // The bridge is kept in a field so onResult can hand the same instance to the native
            // grid reader.
            val iface = M0Bridge(activity, wv).also { bridge = it }
            // Two interfaces are exposed. The page sees the forwarding methods as window.M0 and
            // the event sink as window.M0LaneHost.
            wv.addJavascriptInterface(LaneJavascriptBridge(iface), "M0")
            wv.addJavascriptInterface(HostCallback(), "M0LaneHost")
            wv.webViewClient = object : WebViewClient() {
                // Returning true blocks the load, so any main-frame navigation to a URL other than
                // HOST_URL is stopped, while subframe requests pass.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // 只许承载页本身：主框架跳去别处一律拦下
                    return request.isForMainFrame &&
                        request.url.toString() != HOST_URL
                }
                // Any page start invalidates readiness and the stored probe, so a reload forces a
                // fresh self-check before the next launch.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    iface.pageUrl = url
                    pageReady = false
                    pageLoad += 1
                    lastProbe = JSONObject()
                }
                override fun onPageFinished(view: WebView, url: String) {
                    // Finishes from a replaced WebView or from any other URL are ignored.
                    if (view !== host || url != HOST_URL) return
                    iface.pageUrl = url
                    // The load number is captured here and compared again when the asynchronous
                    // probe answers, so an answer from an older load cannot mark a newer one
                    // ready.
                    val loadId = pageLoad
                    log("承载页 onPageFinished $url")
                    // 页面自检：探针结果随回包 hostProbe 带回
                    view.evaluateJavascript(
                        "typeof window.__laneHostProbe === 'function' ? window.__laneHostProbe() : null"
                    ) { raw ->
                        if (view !== host || loadId != pageLoad || view.url != HOST_URL) return@evaluateJavascript
                        // A null result or anything that is not a JSON object throws and leaves an
                        // empty probe, which makes pageReady false.
                        val n = try { JSONObject(raw) } catch (e: Throwable) { JSONObject() }
                        lastProbe = n
                        // All four flags must be true. For example, {shim:true, driver:true,
                        // bridge:true, tensorFiles:false} stays not ready, and polling eventually
                        // ends with host_not_ready.
                        pageReady = n.optBoolean("shim") && n.optBoolean("driver")
                            && n.optBoolean("bridge") && n.optBoolean("tensorFiles")
                        log("承载页加载完成后自检 ready=$pageReady，桥=${n.optJSONArray("bridges")}")
                    }
                }
            }
            wv.webChromeClient = object : WebChromeClient() {
                // Page console output is forwarded to logcat with source and line, and returning
                // true marks the message as handled.
                override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                    Log.e("M0LaneHost", "[console.${cm.messageLevel()}] ${cm.message()} " +
                        "@${cm.sourceId()}:${cm.lineNumber()}")
                    return true
                }
            }
            // 1×1、近乎透明地挂在内容视图上
            (activity.findViewById<ViewGroup>(android.R.id.content))!!
                .addView(wv, ViewGroup.LayoutParams(1, 1))
            // With a 1×1 size and near-zero alpha, the view stays attached to the content view
            // while being almost invisible.
            wv.alpha = 0.01f
            // host is assigned before loadUrl so that the view check in onPageFinished accepts
            // this first load.
            host = wv
            wv.loadUrl(HOST_URL)
            return wv
        }

        // 每 PROBE_INTERVAL_MS 查一次承载页是否就位，最多 PROBE_TRIES 次
        private fun probeUntilReady(run: Run, wv: WebView, tries: Int) {
            // Polling stops silently once the run has already ended.
            if (run.finished) return
            if (pageReady) {
                launch(run, wv)
                return
            }
            // tries starts at 0, and each pass schedules the next after 200 ms. The 25th
            // reschedule reaches tries equal to 25 and fails, giving 25 × 200 ms = 5000 ms.
            if (tries >= PROBE_TRIES) {
                finish(run, failJson(
                    "host_not_ready",
                    "承载页 5000ms 内未就位（ort-shim / lane-driver / M0 桥三者之一缺失）",
                    null,
                ))
                return
            }
            // The WebView's postDelayed runs the retry on the UI thread, where pageReady is
            // written.
            wv.postDelayed({ probeUntilReady(run, wv, tries + 1) }, PROBE_INTERVAL_MS)
        }

        private fun launch(run: Run, wv: WebView) {
            val req = JSONObject()
            req.put("id", run.id)
            req.put("uri", run.uri)
            req.put("threads", 8)
            req.put("digest", false)
            // prepareOnly mirrors nativeRead, so the page stops after preparation whenever Kotlin
            // will read the grid.
            req.put("prepareOnly", run.nativeRead)
            // Both timing switches are honoured only in debuggable builds; otherwise they are
            // always false.
            req.put("readAllOpposingRails",
                debugging && activity.intent.getBooleanExtra("timing_read_all_rails", false))
            req.put("jsChipCrops",
                debugging && activity.intent.getBooleanExtra("timing_js_chip_crops", false))
            log("承载页就位，发起第 ${run.id} 趟：threads=8 digest=false prepareOnly=${run.nativeRead}")
            // 单趟超时：到点仍未收尾就按失败回包
            wv.postDelayed({
                if (!run.finished) {
                    log("第 ${run.id} 趟超过 1200000ms 未回结果")
                    finish(run, failJson("host_timeout", "端侧识别超过 1200 s 未回结果", null))
                }
            }, RUN_TIMEOUT_MS)
            RecognitionFlowTiming.mark("hiddenHostLaunch")
            // The request is quoted as a JavaScript string literal, so the page's run function
            // receives JSON text rather than an object.
            wv.evaluateJavascript("window.__laneHostRun(" + JSONObject.quote(req.toString()) + ");", null)
        }

        // ---- 承载页回调（onEvent 经 addJavascriptInterface 调入）----

        inner class HostCallback {
            /**
             * WebView calls this on its JavaScript-interface thread, not the UI thread, which is
             * why current is volatile and results hop threads.
             */
            @JavascriptInterface
            fun onEvent(json: String) {
                // Malformed events are logged, truncated to 200 characters, and then dropped.
                val evt = try { JSONObject(json) } catch (e: Throwable) {
                    log("onEvent 负载不是合法 JSON：${json.take(200)}"); return
                }
                val kind = evt.optString("kind")
                // A missing payload becomes an empty object, so each branch reads defaults instead
                // of failing.
                val p = evt.optJSONObject("payload") ?: JSONObject()
                when (kind) {
                    "log" -> log("[host] ${p.optString("msg")}")
                    "stage" -> {
                        val stage = p.optString("stage")
                        if (stage == "prep") RecognitionFlowTiming.mark("prepareStarted")
                        if (stage == "done") RecognitionFlowTiming.mark("prepareEnded")
                        // A stage may still arrive after the run has finished or current is null;
                        // notifyProgress then sends nothing.
                        if (stage.isNotEmpty()) current?.let { notifyProgressOf(it, stage) }
                    }
                    "result" -> {
                        RecognitionFlowTiming.mark("preparePacket")
                        // 注意：onEvent 在 @JavascriptInterface 线程上调；结果处理回主线程
                        activity.runOnUiThread { onResult(p) }
                    }
                    "bridgeMissing" -> log("⚠ 桥缺失：${p.optString("bridge")}（id=${p.opt("id")}）—— 该请求已丢弃，pipeline 会落回兜底路")
                    else -> log("未知事件 kind=$kind")
                }
            }
        }

        // Each annotated method forwards unchanged to the M0Bridge. Only methods carrying
        // @JavascriptInterface are reachable from the page.
        private class LaneJavascriptBridge(private val bridge: M0Bridge) {
            @JavascriptInterface fun writeRgba(uri: String, callback: String) = bridge.writeRgba(uri, callback)
            @JavascriptInterface fun runTask(task: String, callback: String) =
                bridge.runTask(task, callback)
            @JavascriptInterface fun shimWriteChunk(name: String, seq: Int, data: String, last: Boolean) =
                bridge.shimWriteChunk(name, seq, data, last)
            @JavascriptInterface fun readFileB64(name: String, offset: Int, len: Int) =
                bridge.readFileB64(name, offset, len)
            @JavascriptInterface fun shimDeleteFile(name: String) = bridge.shimDeleteFile(name)
            @JavascriptInterface fun visionOcr(payload: String) = bridge.visionOcr(payload)
            @JavascriptInterface fun laneDet(payload: String) = bridge.laneDet(payload)
            @JavascriptInterface fun laneRead(payload: String) = bridge.laneRead(payload)
        }

        private fun onResult(p: JSONObject) {
            RecognitionFlowTiming.mark("prepareOnUi")
            // When no run is active, for example after a timeout, the result is dropped.
            val run = current ?: return
            if (p.optInt("id", -1) != run.id) {
                log("结果 id=${p.optInt("id")} 与在跑的第 ${run.id} 趟不符，忽略（可能是超时后的迟到结果）")
                return
            }
            // A result repeated while its read is in progress, or after the run ended, is ignored.
            if (run.finished || reading === run) return // 已收尾或正在读格，忽略重复结果
            // A page-side failure is passed on with the page's reason and message, defaulting to
            // lane_failed, plus its diagnostics.
            if (!p.optBoolean("ok", false)) {
                finish(run, failJson(
                    p.optString("reason", "lane_failed"),
                    p.optString("message", "承载页未能准备网格和图例"),
                    p,
                ))
                return
            }
            val prepared = p.optJSONObject("prepare")
            if (prepared == null) {
                finish(run, failJson("no_prepare_payload", "承载页缺少 prepare 数据", p)); return
            }
            val iface = bridge
            if (iface == null) {
                finish(run, failJson("host_unavailable", "承载页桥未就位", p)); return
            }
            // 读格和推理离开 UI 线程。
            reading = run
            // "read" is sent without the lane: prefix, as notifyProgress leaves it unchanged.
            if (run.nativeRead) notifyProgressOf(run, "read")
            thread(name = "m0-native-grid") {
                val response = try {
                    // If the timeout has already fired, this throws, and the failure packet built
                    // below is discarded by finish.
                    if (run.finished) error("端侧识别已超时")
                    RecognitionFlowTiming.mark("nativeReadStarted")
                    // In the legacy path, put returns the same object, so the page's prepared data
                    // becomes the payload tagged with cellReader ort-lane.
                    val payload = if (run.nativeRead) {
                        readNative(run, p, prepared, iface)
                    } else {
                        prepared.put("cellReader", "ort-lane")
                    }
                    RecognitionFlowTiming.mark("nativeReadEnded")
                    // A missing ok counts as success. A failed read flagged readFailed also goes
                    // through successJson, which keeps its ok false. For example, {ok:false,
                    // readFailed:true} yields a success-shaped packet with ok false.
                    if (payload.optBoolean("ok", true) || payload.optBoolean("readFailed")) {
                        true to successJson(run, p, payload)
                    } else {
                        false to failJson(
                            payload.optString("reason", "native_read_failed"),
                            payload.optString("message", "Kotlin 原生读格失败"),
                            p,
                        )
                    }
                } catch (e: Exception) {
                    Log.e("M0LaneHost", "原生读格失败：第 ${run.id} 趟", e)
                    false to failJson("native_read_failed", e.message ?: e.javaClass.simpleName, p)
                } catch (e: OutOfMemoryError) {
                    Log.e("M0LaneHost", "原生读格内存不足：第 ${run.id} 趟", e)
                    false to failJson("native_read_oom", "原生读格内存不足", p)
                } finally {
                    RecognitionFlowTiming.mark("serialized")
                    if (run.nativeRead) M0Ort.closeAll()
                    RecognitionFlowTiming.mark("sessionsClosed")
                }
                // The result is applied on the UI thread. reading is cleared only if it still
                // points to this run, and finish ignores a run that already timed out.
                activity.runOnUiThread {
                    if (reading === run) reading = null
                    finish(run, response.second, response.first)
                }
            }
        }

        private fun readNative(
            run: Run, p: JSONObject, prepared: JSONObject, bridge: M0Bridge,
        ): JSONObject {
            val readStartedNs = System.nanoTime()
            // Precondition: the page honoured prepareOnly and did not send its own grid.
            check(
                prepared.optBoolean("prepareOnly") && !prepared.has("grid")
            ) { "准备阶段意外返回完整网格" }
            val raster = p.getJSONObject("rgba")
            val width = raster.getInt("w"); val height = raster.getInt("h")
            val working = File(activity.cacheDir, "m0/working.rgba")
            // The raster must be 4 bytes per pixel and match the prepared size. For example,
            // 1000×800 needs a 3,200,000-byte file. Long arithmetic keeps the product from
            // overflowing Int.
            check(
                width > 0 && height > 0 && width == prepared.optInt("imageW") &&
                    height == prepared.optInt("imageH") &&
                    width.toLong() * 4L * height.toLong() == working.length()
            ) { "准备结果和工作图尺寸不符" }
            log("第 ${run.id} 趟 prepareOnly 完成，开始 Kotlin 原生读格：" +
                "${prepared.optInt("cols")}×${prepared.optInt("rows")}")
            // The whole working raster is loaded into memory, and an allocation failure ends up in
            // the OutOfMemoryError branch.
            val rgba = working.readBytes()
            val payload = M0NativeGridReader(activity, bridge).read(
                prepared,
                rgba, width, height,
            ) { notifyProgressOf(run, it) }
            // A hard reader failure is returned unchanged and skips the consistency checks below.
            if (!payload.optBoolean("ok", true) && !payload.optBoolean("readFailed")) return payload
            val cols = payload.getInt("cols"); val rows = payload.getInt("rows")
            val total = cols.toLong() * rows
            // The grid must hold exactly cols×rows cells; for example, 40×30 needs 1200 entries.
            check(
                cols > 0 && rows > 0 && payload.getJSONArray("grid").length().toLong() == total
            ) { "原生读格回包网格长度不符" }
            val filled = payload.getInt("filled"); val blank = payload.getInt("blankN")
            val unread = payload.getInt("unreadN")
            // Every cell must be counted exactly once, for example 1000 filled + 150 blank + 50
            // unread = 1200.
            check(
                filled >= 0 && blank >= 0 && unread >= 0 &&
                    filled.toLong() + blank + unread == total
            ) { "原生读格回包计数不守恒" }
            // The raster fingerprint is compared only for a failed read with partially verified
            // geometry whose page-reported uri is this run's.
            if (payload.optBoolean("readFailed") &&
                payload.optBoolean("partialGeometryVerified") &&
                p.optString("uri") == run.uri) {
                // This takes the first 12 hex digits of the SHA-256 of the working raster bytes,
                // to compare with the page's sha256Prefix12.
                val actual = MessageDigest.getInstance("SHA-256")
                    .digest(rgba).joinToString("") { "%02x".format(it) }.take(12)
                payload.put(
                    "partialRasterMatches",
                    actual == raster.optString("sha256Prefix12")
                )
            }
            val nativeReadMs = msSince(readStartedNs)
            payload.put("nativeReadMs", nativeReadMs)
            payload.put("readerStage", "kotlin-native")
            // A reader name already set by the reader is kept; otherwise it defaults to
            // kotlin-native.
            if (payload.optString("cellReader").isEmpty()) payload.put("cellReader", "kotlin-native")
            log("第 ${run.id} 趟原生读格完成：${payload.optString("cellReader")} " +
                "route=${payload.optString("route")} filled=$filled blank=$blank unread=$unread " +
                "nativeMs=${"%.1f".format(nativeReadMs)}")
            return payload
        }

        private fun successJson(run: Run, p: JSONObject, out: JSONObject): String {
            // ok defaults to true only when absent; an explicit false from a failed read is
            // preserved.
            out.put("ok", out.optBoolean("ok", true))
            // This hashes the source content read through the content resolver, not the working
            // raster, and gives an empty string if it cannot be read.
            out.put("localFp", sha256Hex12(run.uri)) // 原图字节 SHA-256 前 12 位
            out.put("prepareMode", "local_lane")
            out.put("route", out.optString("route", "local_lane"))
            out.put("totalMs", msSince(run.startedNs))
            out.put("hostMs", p.optDouble("ms", 0.0))
            // nativeReadMs exists only on the native path, and nativeRead gates the read, so
            // getDouble is never reached for legacy payloads.
            out.put("stageMs", (p.optJSONObject("stageMs") ?: JSONObject()).also { stages ->
                if (run.nativeRead) stages.put("nativeRead", out.getDouble("nativeReadMs"))
            })
            out.put("bridgesPresent", p.optJSONArray("bridgesPresent"))
            // 最近一次承载页探针结果
            out.put("hostProbe", lastProbe)
            out.put("closeSessions", p.opt("closeSessions"))
            out.put("memAfterClose", p.opt("memAfterClose"))
            // Internal fields are stripped before the packet leaves.
            out.remove("fileID")
            out.remove("prepareOnly")
            val raster = p.getJSONObject("rgba")
            // Geometry is mapped back to source coordinates before the digests below are computed.
            restoreSourceGeometry(raster, out)
            // 几何已核验、原图指纹相符且网格可审，partial 才进入颜色校对；两个标记都不外传。
            val geometryVerified = out.remove("partialGeometryVerified") == true
            val rasterMatches = out.remove("partialRasterMatches") == true
            if (geometryVerified &&
                rasterMatches &&
                NativeGridResponse.canReviewPartial(out)
            ) {
                out.put("canReviewPartial", true)
                log("原图和网格已核验，保留待判格进入颜色校对")
            }
            // Only non-debuggable builds log these digests, and only for results that are ok or
            // reviewable as partial.
            if (!debugging && (out.optBoolean("ok") || out.optBoolean("canReviewPartial"))) {
                val grid = out.getJSONArray("grid").toString()
                    .toByteArray(Charsets.UTF_8)
                val gridDigest = MessageDigest.getInstance("SHA-256")
                    .digest(grid).joinToString("") { "%02x".format(it) }
                // 48 bytes hold six doubles of 8 bytes each, in fixed order, using ByteBuffer's
                // default big-endian layout.
                val geometry = ByteBuffer.allocate(48).apply {
                    listOf("cols", "rows", "originX", "originY", "pitchX", "pitchY").forEach {
                        putDouble(out.getDouble(it))
                    }
                }.array()
                val geometryDigest = MessageDigest.getInstance("SHA-256")
                    .digest(geometry).joinToString("") { "%02x".format(it) }
                log(
                    "Release offline result: geometrySha256=$geometryDigest " +
                        "gridSha256=$gridDigest"
                )
            }
            return out.toString()
        }

        private fun restoreSourceGeometry(raster: JSONObject, out: JSONObject) {
            val width = raster.getInt("w"); val height = raster.getInt("h")
            val sourceWidth = raster.getInt("sourceWidth")
            val sourceHeight = raster.getInt("sourceHeight")
            // Nothing changes when the working raster already has the source size.
            if (width == sourceWidth && height == sourceHeight) return
            // For example, a 2000×1500 working image from a 4000×3000 source gives scale 2.0, so
            // originX 12.5 becomes 25.0 and pitchX 30 becomes 60.
            val scaleX = sourceWidth.toDouble() / width
            val scaleY = sourceHeight.toDouble() / height
            listOf("originX", "pitchX").forEach { key -> out.put(key, out.getDouble(key) * scaleX) }
            listOf("originY", "pitchY").forEach { key -> out.put(key, out.getDouble(key) * scaleY) }
            // scale is reset to 1.0 because the coordinates now refer to the source image.
            out.put("imageW", sourceWidth); out.put("imageH", sourceHeight); out.put("scale", 1.0)
            log("大图坐标回映射 ${sourceWidth}×$sourceHeight： origin=" +
                "${"%.3f".format(out.getDouble("originX"))},${"%.3f".format(out.getDouble("originY"))} " +
                "pitch=${"%.3f".format(out.getDouble("pitchX"))},${"%.3f".format(out.getDouble("pitchY"))}")
        }

        fun failJson(reason: String, message: String, p: JSONObject?): String =
            JSONObject().apply {
                put("ok", false); put("reason", reason); put("message", message)
                put("route", "local_lane"); put("localFp", "") // 失败回包不带原图指纹
                // Diagnostics are copied when present. Android's JSONObject.put with a null value
                // removes the key, so missing fields are simply absent.
                if (p != null) {
                    put("stageMs", p.opt("stageMs"))
                    put("stages", p.opt("stages"))
                    put("bridgesPresent", p.opt("bridgesPresent"))
                    put("rgba", p.opt("rgba"))
                    put("shimStats", p.opt("shimStats"))
                    put("closeSessions", p.opt("closeSessions"))
                    put("memAfterClose", p.opt("memAfterClose"))
                }
                put("hostProbe", lastProbe)
            }.toString()

        fun finish(run: Run, json: String, ok: Boolean = false) {
            // The first caller ends the run, and every later finish for it, from timeout, reader
            // or page, does nothing.
            if (run.finished) return
            run.finished = true
            // current is cleared only by its own run, so finishing a busy-rejected run leaves the
            // active one untouched.
            if (current === run) current = null
            val secs = msSince(run.startedNs) / 1000.0
            log("第 ${run.id} 趟结束，耗时 ${"%.1f".format(secs)} s，ok=$ok，回包 ${json.length} 字符")
            // 结果回调：沿 recognize 入参给定的回调名 evaluateJavascript；
            // 回调名须过白名单 [A-Za-z0-9_.]+，防注入。
            val cb = run.resultCb
            // Rejection or failure with no callback name ends with only a log line.
            if (cb.isNullOrEmpty()) {
                log("⚠ 无结果回调名，回包只落 logcat")
                return
            }
            if (!CB_NAME.matches(cb)) {
                log("⛔ 结果回调名不合白名单，已拒发（防注入）：$cb")
                return
            }
            // Both the callback name and the packet are quoted as JavaScript string literals, and
            // the call is made only if window holds that name.
            val cbLit = JSONObject.quote(cb)
            mainWebView.post {
                RecognitionFlowTiming.mark("resultEvaluate")
                mainWebView.evaluateJavascript(
                    "if(window[$cbLit])window[$cbLit](${JSONObject.quote(json)});", null)
            }
        }

        /** 进度回调：用本趟的 progressCb，缺省时沿用上次用过的回调名；同样服从白名单 [A-Za-z0-9_.]+。 */
        private fun notifyProgressOf(run: Run, stage: String) {
            notifyProgress(run, run.progressCb, stage)
        }

        private fun notifyProgress(run: Run, progressCb: String?, stage: String) {
            // Progress is never sent once the run has finished.
            if (run.finished) return
            // The run's own name is used first, then the last accepted one; with neither, nothing
            // is sent.
            val cb = progressCb ?: lastProgressCb ?: return
            if (!CB_NAME.matches(cb)) { log("⛔ 进度回调名不合白名单，已拒发（防注入）：$cb"); return }
            // A name is remembered only after it passes the whitelist.
            lastProgressCb = cb
            // "prep" becomes "lane:prep", while "read" and names already starting with "lane:"
            // pass unchanged.
            val s = if (stage == "read" || stage.startsWith("lane:")) stage else "lane:$stage"
            val payload = JSONObject().put("stage", s).toString()
            val cbLit = JSONObject.quote(cb)
            mainWebView.post {
                mainWebView.evaluateJavascript(
                    "if(window[$cbLit])window[$cbLit](${JSONObject.quote(payload)});", null)
            }
        }

        /** 原图字节的 SHA-256 前 12 位十六进制；读不到或出错时返回空串。 */
        private fun sha256Hex12(uriStr: String): String { return try {
            val md = MessageDigest.getInstance("SHA-256")
            // The source is streamed in 64 KiB chunks until end of stream; a null stream returns
            // an empty string.
            activity.contentResolver.openInputStream(Uri.parse(uriStr))?.use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf); if (n <= 0) break
                    md.update(buf, 0, n)
                }
            } ?: return ""
            // Only the first 12 of the 64 hex digits are kept.
            md.digest().joinToString("") { "%02x".format(it) }.substring(0, 12)
        } catch (e: Throwable) {
            log("算原图指纹失败：${e.javaClass.simpleName}: ${e.message}"); ""
        } }

        // Converts elapsed nanoseconds into fractional milliseconds.
        private fun msSince(ns: Long): Double = (System.nanoTime() - ns) / 1e6

        // The pattern is anchored and needs at least one character, so empty names never match.
        companion object {
            // 回调名要拼进 evaluateJavascript，只许这些字符，防注入
            private val CB_NAME = Regex("^[A-Za-z0-9_.]+$")
        }
    }

    /**
     * This is read only in debuggable builds; elsewhere the native read lane is always used.
     */
    private const val LEGACY_LANE_EXTRA = "m0_legacy_lane"
    /**
     * The same URL is what gets loaded, the only main-frame navigation allowed, and the only
     * finish that triggers a probe.
     */
    private const val HOST_URL = "file:///android_asset/m0/lane-host.html"
    private const val PROBE_TRIES = 25      // 200 ms × 25 = 5 s 建页预算
    private const val PROBE_INTERVAL_MS = 200L
    private const val RUN_TIMEOUT_MS = 1_200_000L // 单趟回包超时：1200 s
}
