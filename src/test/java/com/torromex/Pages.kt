package com.torromex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Test helpers: the started app, a page load played through the WebViewClient, and callback scripts. */
object Pages {
    const val M0_PAGE = "file:///android_asset/m0/index.html"

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun webView(activity: MainActivity): ShadowWebView = shadowOf(activity.findViewById<WebView>(R.id.webView))

    /** Plays the page load the way the WebView would: onPageStarted, then onPageFinished. */
    fun load(view: WebView, url: String) {
        val client = shadowOf(view).webViewClient
        // onPageStarted sets M0Bridge.pageUrl, so it must come first, as it does in a real load.
        client.onPageStarted(view, url, null)
        client.onPageFinished(view, url)
    }

    /** Starts the app with an m0 page loaded in the main WebView. */
    fun m0(): MainActivity = start().also { load(it.findViewById(R.id.webView)!!, M0_PAGE) }

    /**
     * Runs the main looper until the WebView evaluates a script that starts with `prefix`, then
     * returns that script. Fails after 30 s.
     */
    fun awaitScript(web: ShadowWebView, prefix: String, after: String? = web.lastEvaluatedJavascript): String {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = web.lastEvaluatedJavascript
            // Compared by identity, so a new script with the same text as `after` still counts.
            if (js != null && js !== after && js.startsWith(prefix)) return js
            // This is wall-clock time; the pause lets worker threads post back to the main looper.
            Thread.sleep(5)
        }
        throw AssertionError("no script starting with $prefix; last: ${web.lastEvaluatedJavascript?.take(300)}")
    }

    /** The JSON handed to `cb("...")` as a quoted string. */
    fun quotedArg(js: String): JSONObject {
        // The text between the first '(' and the last ')' is a JSON string literal, parsed by
        // wrapping it in an array.
        val inner = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))
        return JSONObject(JSONArray("[$inner]").getString(0))
    }

    /** Calls a callback-style entry point and returns the JSON its callback receives. */
    fun call(web: ShadowWebView, cb: String = "cb", block: (String) -> Unit): JSONObject {
        val before = web.lastEvaluatedJavascript
        block(cb)
        return quotedArg(awaitScript(web, "$cb(", before))
    }

    /** The object literal handed to a resolver script `window.__x(id, {...})`. */
    fun resolved(js: String): JSONObject = JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(')')))

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** The hex `alg` digest (SHA-256, MD5) of `b`, to check the digests the jobs report. */
    fun digest(alg: String, b: ByteArray) = hex(MessageDigest.getInstance(alg).digest(b))

    /** Writes a white image with what `draw` paints, as PNG (or JPEG), and returns its file:// uri. */
    fun image(file: File, w: Int, h: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, draw: (Canvas) -> Unit = {}): String {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); draw(this) }
        file.parentFile?.mkdirs()
        // Quality 95 affects JPEG only; PNG ignores it.
        file.outputStream().use { bmp.compress(format, 95, it) }
        return "file://" + file.absolutePath
    }
}
