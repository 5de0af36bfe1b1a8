/*
 * Builds the app's one screen around a WebView with JavaScript, DOM storage and file access on. It
 * exposes four bridge objects to page scripts, keeps M0Bridge told which URL is loading, attaches
 * M0LaneHost to the recognize bridge and loads the bundled start page. Permission results later
 * come back through the activity and are handed to the album bridge.
 */
package com.torromex

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torromex.m0.M0Bridge
import com.torromex.m0.M0LaneHost

/**
 * 启动页：主 WebView 载入起始页，注册各 JS 桥，并把端侧识别委托装到 RecognizeBridge 上。
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate before any use; tests compare these fields with the objects the WebView
     * registered.
     */
    lateinit var recognizeBridge: RecognizeBridge
    lateinit var albumBridge: AlbumBridge
    lateinit var m0Bridge: M0Bridge

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
        }
        recognizeBridge = RecognizeBridge(this)
        albumBridge = AlbumBridge(this)
        m0Bridge = M0Bridge(this, webView)
        webView.addJavascriptInterface(recognizeBridge, "RecognizeBridge")
        webView.addJavascriptInterface(albumBridge, "AlbumBridge")
        webView.addJavascriptInterface(AppVersionBridge(this), "AppVersionBridge")
        webView.addJavascriptInterface(m0Bridge, "M0")
        // M0Bridge 只对 m0 本地页开放：页面地址随每次加载更新
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Updated on every page start, including each navigation away from the m0 page.
                m0Bridge.pageUrl = url
            }
        }
        M0LaneHost.install(this, webView, recognizeBridge)
        webView.loadUrl(START_URL)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every request code is forwarded; per the tests, AlbumBridge ignores foreign codes and
        // answers the page only once per request.
        albumBridge.onPermissionResult(requestCode, grantResults)
    }

    companion object {
        const val START_URL = "file:///android_asset/index.html"
    }
}
