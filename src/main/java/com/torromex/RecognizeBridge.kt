/*
 * Exposes native image handling to a WebView's JavaScript. Each bridge method starts its work off
 * the UI thread and sends back one JSON string by evaluating a named JS function. The main cloud
 * path reads the picked image's bytes through the content resolver and posts an uploadMeta request
 * to the gateway for upload credentials. It then PUTs the bytes to the returned storage URL and
 * posts a recognize request with the returned fileId plus any extra fields. An optional on-device
 * delegate, set from outside, can take over recognition and also gates the timing marks, while the
 * other entry points fetch page text, download images into the cache directory, read the clipboard
 * and submit feedback records through the shared postJson, failJson and evalCallback helpers.
 */
package com.torromex

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * 图片识别桥：Uri -> 读字节 -> uploadMeta 取 COS 上传签名 -> 直传 COS -> recognize 取结果。
 * WebView 经 @JavascriptInterface 调用，耗时操作在后台线程执行，
 * 结果以 JSON 字符串经 JS 回调名回传。
 */
class RecognizeBridge(private val activity: Activity) {

    /**
     * Sent as User-Agent only by httpGetText and downloadImage; gateway calls in postJson send
     * their own fixed agent string.
     */
    private val browserUA =
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36"

    /**
     * Every diagnostic message, including normal progress such as timings, goes out at error level
     * under TAG.
     */
    private fun log(msg: String) = Log.e(TAG, msg)

    /**
     * Volatile because it is assigned from outside and read on JavaScript bridge threads. While it
     * is null, isOnDeviceReady is false, markRecognitionTiming does nothing, recognitionTiming
     * returns "{}" and uploadAndRecognizeOnDevice goes straight to the cloud path.
     */
    @Volatile
    var onDeviceDelegate: OnDeviceDelegate? = null

    /**
     * Reports only whether BASE_URL is non-blank; it does not contact the gateway.
     */
    @android.webkit.JavascriptInterface
    fun isReady(): Boolean = isConfigured()

    /** uriStr: 用户所选图片的 Uri；callback: JS 回调名，
     *  传入一段 JSON 字符串（失败时含 ok/reason/message） */
    @android.webkit.JavascriptInterface
    fun uploadAndRecognize(uriStr: String, callback: String) {
        // A new thread per call keeps file reading and network I/O off the UI and bridge threads,
        // so the JS call returns at once.
        Thread {
            val json = try {
                log("start uri=$uriStr")
                // runPipeline already turns expected failures into ok:false JSON; only thrown
                // exceptions (HTTP errors from postJson, JSON parse errors, I/O errors) reach the
                // catch below.
                runPipeline(uriStr)
            } catch (e: Exception) {
                log("pipeline exception: ${e.javaClass.simpleName}: ${e.message}")
                JSONObject().apply {
                    put("ok", false)
                    // Every thrown exception is reported as network_error, including a malformed
                    // meta response or an unreadable URI, so the JS side cannot tell these apart
                    // by reason.
                    put("reason", "network_error")
                    put("message", e.message ?: e.javaClass.simpleName)
                }.toString()
            }
            // Hops to the UI thread, and evalCallback then posts again to the decor view, so the
            // script runs on a later pass of the UI loop.
            activity.runOnUiThread { evalCallback(callback, json) }
        }.start()
    }

    @android.webkit.JavascriptInterface
    fun isOnDeviceReady(): Boolean = onDeviceDelegate != null

    /** 有端侧委托时，对下列已知 key 记录识别流程打点，其余 key 忽略 */
    @android.webkit.JavascriptInterface
    fun markRecognitionTiming(key: String) {
        // Without a delegate, timing marks are ignored entirely, which matches recognitionTiming
        // returning "{}".
        if (onDeviceDelegate == null) return
        // Only the listed keys fall through to the mark call; any other key returns early, e.g.
        // "foo" records nothing.
        when (key) {
            "bridgeCall",
            "reviewActive",
            "albumJs",
            "alignmentActive", "alignmentDrawn", "resultJs",
            "gatePassed",
            "resultParsed",
            "gridApplied",
            "albumCachedJs",
            "reviewFrame",
            "alignmentConfirm",
            -> {}
            else -> return
        }
        RecognitionFlowTiming.mark(key)
    }

    /** 返回识别流程打点快照 JSON；无端侧委托时回 "{}" */
    @android.webkit.JavascriptInterface
    fun recognitionTiming(): String =
        if (onDeviceDelegate != null) RecognitionFlowTiming.snapshot() else "{}"

    /** 端侧识别：交给委托处理，委托未接管时回退 uploadAndRecognize */
    @android.webkit.JavascriptInterface
    fun uploadAndRecognizeOnDevice(uriStr: String, progressCb: String, callback: String) {
        // Reads the volatile field once, so the null check and the call below use the same
        // delegate even if the field changes meanwhile.
        val delegate = onDeviceDelegate
        if (delegate != null) {
            try {
                // The delegate runs synchronously on the calling bridge thread. Returning true
                // means it owns delivering the result to callback, so nothing else is sent from
                // here.
                if (delegate.recognize(uriStr, progressCb, callback)) return
                log("端侧委托未接管，落回云端链路")
            } catch (t: Throwable) {
                // Error 同样捕获，保证回调一定发出
                log("onDevice delegate exception: ${t.javaClass.simpleName}: ${t.message}")
                // Failure reason on_device_failed carries the throwable's class and message. The
                // cloud path is tried only after a false return, never after an exception.
                val fail = failJson("on_device_failed", "${t.javaClass.simpleName}: ${t.message}")
                activity.runOnUiThread { evalCallback(callback, fail) }
                return
            }
        }
        // The fallback drops progressCb; the cloud path reports only the final result to callback.
        uploadAndRecognize(uriStr, callback)
    }

    /** 走同一条主管线，geomJson 作为 geomOverride 传给云端 recognize */
    @android.webkit.JavascriptInterface
    fun uploadAndRecognizeAdj(uriStr: String, geomJson: String, callback: String) {
        Thread {
            val json = try {
                log("adj start uri=$uriStr geom=$geomJson")
                // geomJson is parsed inside the try, so malformed geometry ends as network_error
                // with the parse message and nothing is uploaded.
                val extra = JSONObject().apply { put("geomOverride", JSONObject(geomJson)) }
                // The extra object holds only geomOverride, which is copied into the recognize
                // request next to action and fileID.
                runPipeline(uriStr, extra)
            } catch (e: Exception) {
                log("adj pipeline exception: ${e.javaClass.simpleName}: ${e.message}")
                JSONObject().apply {
                    put("ok", false); put("reason", "network_error")
                    put("message", e.message ?: e.javaClass.simpleName)
                }.toString()
            }
            activity.runOnUiThread { evalCallback(callback, json) }
        }.start()
    }

    /** 词条识别：复用主管线，extra={legendOnly,geom,legendBox,keepForTraining} */
    @android.webkit.JavascriptInterface
    fun uploadAndRecognizeLegend(uriStr: String, geomJson: String, legendBoxJson: String, keepForTraining: Boolean, callback: String) {
        Thread {
            val json = try {
                log("legend start uri=$uriStr")
                // All four fields are built inside the try; an invalid geomJson or legendBoxJson
                // ends the call with network_error before any file is read.
                val extra = JSONObject().apply {
                    put("legendOnly", true)
                    put("geom", JSONObject(geomJson))
                    put("legendBox", JSONObject(legendBoxJson))
                    put("keepForTraining", keepForTraining)
                }
                runPipeline(uriStr, extra)
            } catch (e: Exception) {
                log("legend pipeline exception: ${e.javaClass.simpleName}: ${e.message}")
                JSONObject().apply {
                    put("ok", false); put("reason", "network_error")
                    put("message", e.message ?: e.javaClass.simpleName)
                }.toString()
            }
            activity.runOnUiThread { evalCallback(callback, json) }
        }.start()
    }

    /** 反馈回写（submitFeedback）：uri 非空且 rec 尚无 fileID 时先 uploadMeta + 直传 COS 拿 fileId，
     *  图片上传失败仍写记录。成功回传服务端响应（附 fileID），失败 {ok:false,reason,message} */
    @android.webkit.JavascriptInterface
    fun uploadFeedback(uriStr: String, recJson: String, token: String, callback: String) {
        Thread {
            val json = try {
                val rec = JSONObject(recJson)
                // rec 还没有 fileID 时先上传图片拿 fileId
                if (uriStr.isNotBlank() && rec.optString("fileID").isEmpty()) try {
                    val uri = Uri.parse(uriStr)
                    // Reads the whole stream into memory in 64 KB chunks; a null stream or zero
                    // bytes skips the upload without logging.
                    val data = activity.contentResolver.openInputStream(uri)?.use { s ->
                        val bo = ByteArrayOutputStream()
                        val tmp = ByteArray(65536)
                        while (true) { val n = s.read(tmp); if (n < 0) break; bo.write(tmp, 0, n) }
                        bo.toByteArray()
                    }
                    if (data != null && data.isNotEmpty()) {
                        val ext = guessExt(uri)
                        // kind=feedback is the only field that differs from the uploadMeta request
                        // runPipeline sends.
                        val metaReq = JSONObject().apply { put("action", "uploadMeta"); put("ext", ext); put("kind", "feedback") }
                        val metaResp = JSONObject(postJson(BASE_URL, metaReq.toString()))
                        if (metaResp.optBoolean("ok")) {
                            val meta = metaResp.getJSONObject("meta")
                            val code = uploadToCos(
                                meta.getString("url"), meta.getString("authorization"),
                                meta.optString("token"), meta.optString("cosFileId"), data, mimeOf(ext),
                            )
                            // fileID is set only on a 2xx PUT; on any other status rec keeps its
                            // empty value, which is normalised below.
                            if (code in 200..299) rec.put("fileID", meta.getString("fileId"))
                            else log("feedback cos PUT code=$code（图传失败仍写记录，几何+diff 有对拍价值）")
                        } else {
                            log("feedback uploadMeta fail: ${metaResp.optString("reason")}（仍写记录）")
                        }
                    }
                } catch (e: Exception) {
                    log("feedback image exception: ${e.javaClass.simpleName}: ${e.message}（仍写记录）")
                }
                // Turns a missing or empty fileID into JSON null so the server always receives the
                // key, e.g. a failed upload sends "fileID": null.
                if (rec.optString("fileID").isNullOrEmpty()) rec.put("fileID", JSONObject.NULL)
                val submit = JSONObject().apply { put("action", "submitFeedback"); put("token", token); put("rec", rec) }
                val resp = postJson(BASE_URL, submit.toString())
                log("feedback submit resp=$resp")
                // 响应可解析时附上 fileID 回传；否则原样回传
                val parsed = try { JSONObject(resp) } catch (_: Exception) { null }
                // Only a real fileID is echoed back; when it is JSON null the response is returned
                // without adding the field.
                if (parsed != null && !rec.isNull("fileID")) parsed.put("fileID", rec.optString("fileID"))
                parsed?.toString() ?: resp
            } catch (e: Exception) {
                log("feedback exception: ${e.javaClass.simpleName}: ${e.message}")
                failJson("network_error", e.message ?: e.javaClass.simpleName)
            }
            activity.runOnUiThread { evalCallback(callback, json) }
        }.start()
    }

    /**
     * 读系统剪贴板纯文本；读取异常时回 ok:false。callback(JSON={ok,text})
     */
    @android.webkit.JavascriptInterface
    fun getClipboardText(callback: String) {
        // Runs directly on the UI thread with no worker. An empty clipboard or a clip with no item
        // gives ok:true with empty text; only an exception gives ok:false.
        activity.runOnUiThread {
            val text = try {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // coerceToText yields a text form even for clip items that are not plain text.
                cm.primaryClip?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
            } catch (e: Exception) {
                log("clipboard exception: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
            val json = JSONObject().apply {
                put("ok", text != null)
                put("text", text ?: "")
            }.toString()
            evalCallback(callback, json)
        }
    }

    /** 原生 HTTP GET 拉取网页文本（不受 WebView CORS 限制）。
     *  callback(JSON={ok,code,finalUrl,text})，text 超过 6000000 字符截断；失败回 ok:false */
    @android.webkit.JavascriptInterface
    fun httpGetText(url: String, callback: String) {
        Thread {
            val json = try {
                // Redirects are followed, so finalUrl below reports the address the content
                // finally came from, which may differ from url.
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 20000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", browserUA)
                    setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
                    setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
                }
                try {
                    val code = conn.responseCode
                    // Non-2xx bodies are still read from errorStream and returned, with ok false
                    // but code and text filled in.
                    val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                    log("httpGetText code=$code len=${body.length}")
                    JSONObject().apply {
                        put("ok", code in 200..299)
                        put("code", code)
                        put("finalUrl", conn.url.toString())
                        // Truncates by character count, e.g. a 7,000,000-character body is cut to
                        // its first 6,000,000 characters; the whole body is still read into memory
                        // first.
                        put("text", if (body.length > 6_000_000) body.substring(0, 6_000_000) else body)
                    }
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                log("httpGetText exception: ${e.javaClass.simpleName}: ${e.message}")
                // failJson's output is parsed again so that both branches yield a JSONObject,
                // which is serialised the same way below.
                JSONObject(failJson("network_error", e.message ?: e.javaClass.simpleName))
            }
            activity.runOnUiThread { evalCallback(callback, json.toString()) }
        }.start()
    }

    /** 用浏览器 UA 下载图片（上限 20MB）→ 写缓存目录 xhs/ → 回 file URI。
     *  callback(JSON={ok,uri,bytes})，失败回 ok:false 不崩 */
    @android.webkit.JavascriptInterface
    fun downloadImage(url: String, callback: String) {
        Thread {
            val json = try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 60000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", browserUA)
                }
                try {
                    val code = conn.responseCode
                    // Any non-2xx status throws and is reported as download_failed with the
                    // message "HTTP <code>".
                    if (code !in 200..299) throw RuntimeException("HTTP $code")
                    val data = conn.inputStream.use { s ->
                        val bo = ByteArrayOutputStream()
                        val tmp = ByteArray(65536)
                        while (true) {
                            val n = s.read(tmp)
                            if (n < 0) break
                            bo.write(tmp, 0, n)
                            // Size is checked after each chunk, so reading stops once the total
                            // passes 20 × 1024 × 1024 = 20,971,520 bytes. The buffer can hold up
                            // to one 64 KB chunk more than that before the throw.
                            if (bo.size() > 20 * 1024 * 1024) throw RuntimeException("图片超过 20MB")
                        }
                        bo.toByteArray()
                    }
                    if (data.isEmpty()) throw RuntimeException("图片为空")
                    // The extension comes from the Content-Type header, not the URL; anything
                    // without png or webp in it, including a missing header, is saved as jpg.
                    val ext = when {
                        conn.contentType?.contains("png") == true -> "png"
                        conn.contentType?.contains("webp") == true -> "webp"
                        else -> "jpg"
                    }
                    val dir = java.io.File(activity.cacheDir, "xhs").apply { mkdirs() }
                    // The name uses the current millisecond timestamp; nothing in this class
                    // removes files from this directory.
                    val file = java.io.File(dir, "xhs_${System.currentTimeMillis()}.$ext")
                    file.writeBytes(data)
                    log("downloadImage ok bytes=${data.size} ext=$ext")
                    JSONObject().apply {
                        put("ok", true)
                        put("uri", Uri.fromFile(file).toString())
                        put("bytes", data.size)
                    }
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                log("downloadImage exception: ${e.javaClass.simpleName}: ${e.message}")
                JSONObject(failJson("download_failed", e.message ?: e.javaClass.simpleName))
            }
            activity.runOnUiThread { evalCallback(callback, json.toString()) }
        }.start()
    }

    /**
     * @param extra 合并进 recognize 请求体的额外字段；null 时只发基本字段
     */
    private fun runPipeline(uriStr: String, extra: JSONObject? = null): String {
        // Checked before the URI is touched, so an unconfigured build answers not_configured
        // without reading the file or using the network.
        if (!isConfigured()) {
            return failJson("not_configured", "云端识别尚未配置，请先部署 appGateway 并设置 BASE_URL")
        }
        val uri = Uri.parse(uriStr)
        // Reads the whole image into memory in 64 KB chunks. A null stream returns read_failed,
        // while an exception from openInputStream propagates to the caller's catch.
        val data = activity.contentResolver.openInputStream(uri)?.use { s ->
            val bo = ByteArrayOutputStream()
            val tmp = ByteArray(65536)
            while (true) {
                val n = s.read(tmp)
                if (n < 0) break
                bo.write(tmp, 0, n)
            }
            bo.toByteArray()
        } ?: return failJson("read_failed", "无法读取所选图片")
        if (data.isEmpty()) return failJson("read_failed", "图片为空")

        // fp is the first 12 hex characters of the SHA-256 (48 bits) and is only echoed back to JS
        // as localFp next to localBytes.
        val fp = sha256(data).substring(0, 12)
        val ext = guessExt(uri)
        log("read ok bytes=${data.size} fp=$fp ext=$ext")

        // 1. 取上传签名
        val t0 = System.currentTimeMillis()
        val metaReq = JSONObject().apply { put("action", "uploadMeta"); put("ext", ext) }
        // postJson throws on non-2xx, so the check below only sees 2xx bodies; a 2xx with ok false
        // returns upload_meta_failed with reason and message joined by a space.
        val metaResp = postJson(BASE_URL, metaReq.toString())
        log("uploadMeta ${System.currentTimeMillis() - t0}ms")
        val metaJson = JSONObject(metaResp)
        if (!metaJson.optBoolean("ok")) {
            return failJson("upload_meta_failed", metaJson.optString("reason") + " " + metaJson.optString("message"))
        }
        val meta = metaJson.getJSONObject("meta")
        // getString throws if fileId or url is missing, which ends in the caller's network_error.
        val fileId = meta.getString("fileId")
        val cosUrl = meta.getString("url")

        // 2. 直传 COS
        val t1 = System.currentTimeMillis()
        // Missing token and cosFileId become empty strings through optString. uploadToCos then
        // omits the token header but always sends the file id header.
        val code = uploadToCos(
            cosUrl,
            meta.getString("authorization"),
            meta.optString("token"),
            meta.optString("cosFileId"),
            data,
            mimeOf(ext),
        )
        log("cos PUT ${System.currentTimeMillis() - t1}ms code=$code")
        if (code !in 200..299) {
            return failJson("cos_upload_failed", "COS 上传返回 HTTP $code")
        }

        // 3. 云端识别
        val t2 = System.currentTimeMillis()
        val recog = JSONObject().apply {
            put("action", "recognize")
            put("fileID", fileId)
            if (extra != null) {
                // Extra keys are put after action and fileID, so an extra holding either of those
                // keys would replace it.
                for (key in extra.keys()) put(key, extra.get(key))
            }
        }
        // 识别接口读超时放宽到 90s
        val resp = postJson(BASE_URL, recog.toString(), 90000)
        log("recognize ${System.currentTimeMillis() - t2}ms respLen=${resp.length}")
        // A 2xx body that is not JSON returns bad_response instead of throwing.
        val respJson = try { JSONObject(resp) } catch (e: Exception) {
            return failJson("bad_response", "识别响应解析失败")
        }
        // localBytes and localFp are added to the server's object and overwrite any fields of the
        // same name it sent.
        respJson.put("localBytes", data.size)
        respJson.put("localFp", fp)
        return respJson.toString()
    }

    /**
     * Returns the full body on 2xx. Otherwise it throws a RuntimeException carrying at most 200
     * characters of the error body, and callers rely on that throw to reach their catch.
     */
    private fun postJson(url: String, body: String, readTimeoutMs: Int = 30000): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("User-Agent", "TorroMexApp")
            // The body is written and the stream closed before responseCode is read, which is when
            // the response is awaited.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream may be null, which gives empty text here.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw RuntimeException("HTTP $code: ${text.take(200)}")
            return text
        } finally {
            conn.disconnect()
        }
    }

    /** 把图片字节 PUT 到 COS 上传地址，带上签名头，返回 HTTP 状态码 */
    private fun uploadToCos(
        url: String,
        authorization: String,
        token: String,
        cosFileId: String,
        data: ByteArray,
        mime: String,
    ): Int {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "PUT"
            conn.connectTimeout = 15000
            conn.readTimeout = 120000
            conn.doOutput = true
            // Fixed-length streaming sends Content-Length up front, so the connection does not
            // buffer the body a second time.
            conn.setFixedLengthStreamingMode(data.size)
            // The same signature value goes into both the Signature and the authorization headers.
            conn.setRequestProperty("Signature", authorization)
            conn.setRequestProperty("authorization", authorization)
            if (token.isNotEmpty()) conn.setRequestProperty("x-cos-security-token", token)
            conn.setRequestProperty("x-cos-meta-fileid", cosFileId)
            conn.setRequestProperty("Content-Type", mime)
            conn.outputStream.use { it.write(data) }
            val code = conn.responseCode
            // On failure the error body is read and thrown away, and any read error is ignored;
            // callers only get the status code.
            if (code !in 200..299) {
                try { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } } catch (_: Exception) {}
            }
            return code
        } finally {
            conn.disconnect()
        }
    }

    private fun evalCallback(callback: String, json: String) {
        // Callback names with anything other than letters, digits, underscore or dot are dropped
        // without running any script, so the caller never gets a result. For example,
        // "app.onResult" passes and "f()" does not.
        if (!callback.matches(Regex("^[A-Za-z0-9_.]+$"))) return
        // The lookup is deferred to the decor view's queue; if no WebView with id webView is
        // found, nothing is evaluated.
        activity.window.decorView.post {
            val wv = activity.findViewById<WebView>(R.id.webView) ?: return@post
            // JSONObject.quote turns the JSON text into a JS string literal, so the callback
            // receives a string it must parse itself, not an object.
            wv.evaluateJavascript("$callback(${JSONObject.quote(json)})", null)
        }
    }

    /**
     * Shape of every failure result built here: ok false, a machine-readable reason and a readable
     * message.
     */
    private fun failJson(reason: String, message: String): String =
        JSONObject().apply { put("ok", false); put("reason", reason); put("message", message) }.toString()

    /**
     * Lowercase hex, two characters per byte, 64 characters in total for SHA-256.
     */
    private fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * The last path segment's extension wins when it is png, jpg, jpeg or webp, e.g. "IMG_1.JPEG"
     * gives "jpeg". Otherwise the resolver's MIME type decides, and the default is jpg.
     */
    private fun guessExt(uri: Uri): String {
        val path = uri.lastPathSegment ?: ""
        val dot = path.lastIndexOf('.')
        if (dot >= 0) {
            val e = path.substring(dot + 1).lowercase(Locale.ROOT)
            if (e in listOf("png", "jpg", "jpeg", "webp")) return e
        }
        val t = activity.contentResolver.getType(uri) ?: ""
        return when {
            t.contains("png") -> "png"
            t.contains("webp") -> "webp"
            else -> "jpg"
        }
    }

    /**
     * jpg, jpeg and any other value all map to image/jpeg.
     */
    private fun mimeOf(ext: String) = when (ext) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    /** 端侧识别委托，由外部注入 */
    interface OnDeviceDelegate {
        /** 接管返回 true；false 表示未接管，回退云端链路 */
        fun recognize(uri: String, progressCb: String, resultCb: String): Boolean
    }

    companion object {
        /**
         * Used whenever the torromex.gateway system property is unset.
         */
        private const val DEFAULT_BASE_URL = "https://api.gateway.example/app"
        /** 网关地址的设置：系统属性 torromex.gateway，缺省为 DEFAULT_BASE_URL。 */
        private val BASE_URL: String get() = System.getProperty("torromex.gateway") ?: DEFAULT_BASE_URL
        private const val TAG = "RecognizeBridge"

        /**
         * The getter reads the system property again on each access, so changing it at runtime
         * changes both the request target and this check. With the non-blank default, this is true
         * unless the property is set to a blank value.
         */
        fun isConfigured(): Boolean = !BASE_URL.isBlank()
    }
}
