/*
 * Stand-in for the cloud gateway ("appGateway") and its object store, which cannot be had here.
 * JDK only (com.sun.net.httpserver), on 127.0.0.1. Written from RecognizeBridge's calls:
 *   POST <base>  {"action":"uploadMeta"}      -> {ok, meta:{url, authorization, token, cosFileId, fileId}}
 *   PUT  /cos/<cosFileId>                    -> stores the bytes under fileId (authorization must match)
 *   POST <base>  {"action":"recognize"}       -> {ok, fileID, bytes, sha256, width, height, request}
 *                                              (what it knows of the stored image; it does not read the grid)
 *   POST <base>  {"action":"submitFeedback"}  -> {ok, id, hasFileID}
 *   GET  /files/<name>                        -> a file from the folder it was given
 * Errors are the gateway's: HTTP 200 with {ok:false, reason, message}; the object store answers 403/404.
 */
package com.torromex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONObject

class GatewayStub(private val files: File, port: Int = 0) {
    private class Upload(val fileId: String, val authorization: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pending = ConcurrentHashMap<String, Upload>()
    private val stored = ConcurrentHashMap<String, ByteArray>()
    val feedback = ConcurrentHashMap<String, JSONObject>()
    val requests = AtomicInteger()

    /** When false, uploadMeta is refused as a gateway with uploads closed would refuse it. */
    @Volatile var acceptUploads = true

    val origin: String get() = "http://127.0.0.1:${server.address.port}"
    val baseUrl: String get() = "$origin/app"

    init {
        server.createContext("/app") { ex -> answer(ex) { api(ex) } }
        server.createContext("/cos/") { ex -> answer(ex) { put(ex) } }
        server.createContext("/files/") { ex -> answer(ex) { file(ex) } }
    }

    /** Starts serving and points RecognizeBridge at this gateway. */
    fun start(): GatewayStub = apply {
        server.start()
        System.setProperty(GATEWAY_PROPERTY, baseUrl)
    }

    fun stop() {
        server.stop(0)
        System.clearProperty(GATEWAY_PROPERTY)
    }

    private class Reply(val code: Int, val type: String, val body: ByteArray)

    private fun json(o: JSONObject) = Reply(200, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun error(reason: String, message: String) =
        json(JSONObject().put("ok", false).put("reason", reason).put("message", message))

    private fun answer(ex: HttpExchange, handle: () -> Reply) {
        requests.incrementAndGet()
        val r = try { handle() } catch (e: Exception) {
            Reply(500, "text/plain", "${e.javaClass.simpleName}: ${e.message}".toByteArray())
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun api(ex: HttpExchange): Reply {
        if (ex.requestMethod != "POST") return Reply(405, "text/plain", "POST only".toByteArray())
        val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        return when (req.optString("action")) {
            "uploadMeta" -> uploadMeta(req)
            "recognize" -> recognize(req)
            "submitFeedback" -> submitFeedback(req)
            else -> error("unknown_action", "unknown action: ${req.optString("action")}")
        }
    }

    private fun uploadMeta(req: JSONObject): Reply {
        if (!acceptUploads) return error("uploads_closed", "the gateway accepts no uploads now")
        val id = UUID.randomUUID().toString()
        val ext = req.optString("ext", "jpg")
        val upload = Upload("cloud://uploads/$id.$ext", UUID.randomUUID().toString())
        pending["cos-$id"] = upload
        return json(JSONObject().put("ok", true).put("meta", JSONObject()
            .put("url", "$origin/cos/cos-$id").put("authorization", upload.authorization)
            .put("token", "sts-$id").put("cosFileId", "cos-$id").put("fileId", upload.fileId)))
    }

    private fun put(ex: HttpExchange): Reply {
        if (ex.requestMethod != "PUT") return Reply(405, "text/plain", "PUT only".toByteArray())
        val key = ex.requestURI.path.removePrefix("/cos/")
        val upload = pending[key] ?: return Reply(404, "text/plain", "NoSuchUpload".toByteArray())
        if (ex.requestHeaders.getFirst("authorization") != upload.authorization) {
            return Reply(403, "text/plain", "SignatureDoesNotMatch".toByteArray())
        }
        stored[upload.fileId] = ex.requestBody.readBytes()
        pending.remove(key)
        return Reply(200, "text/plain", ByteArray(0))
    }

    private fun recognize(req: JSONObject): Reply {
        val fileId = req.optString("fileID")
        val bytes = stored[fileId] ?: return error("file_not_found", "no such fileID: $fileId")
        val image = ImageIO.read(bytes.inputStream())
        val extra = JSONObject()
        for (k in req.keys()) if (k != "action" && k != "fileID") extra.put(k, req.get(k))
        return json(JSONObject().put("ok", true).put("fileID", fileId).put("bytes", bytes.size)
            .put("sha256", sha256(bytes)).put("width", image?.width ?: 0).put("height", image?.height ?: 0)
            .put("request", extra))
    }

    private fun submitFeedback(req: JSONObject): Reply {
        val rec = req.optJSONObject("rec") ?: return error("bad_request", "rec missing")
        val fileId = if (rec.isNull("fileID")) null else rec.optString("fileID")
        if (fileId != null && !stored.containsKey(fileId)) return error("file_not_found", "no such fileID: $fileId")
        val id = "fb-${feedback.size + 1}"
        feedback[id] = req
        return json(JSONObject().put("ok", true).put("id", id).put("hasFileID", fileId != null))
    }

    private fun file(ex: HttpExchange): Reply {
        val name = ex.requestURI.path.removePrefix("/files/")
        val f = File(files, name)
        if (name.contains("..") || !f.isFile) return Reply(404, "text/html", "<h1>404 Not Found</h1>".toByteArray())
        val type = when (f.extension) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "html" -> "text/html; charset=utf-8"
            else -> "application/octet-stream"
        }
        return Reply(200, type, f.readBytes())
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    companion object {
        /** The system property RecognizeBridge reads its gateway address from. */
        const val GATEWAY_PROPERTY = "torromex.gateway"
    }
}
