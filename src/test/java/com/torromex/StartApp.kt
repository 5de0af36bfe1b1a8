package com.torromex

import com.torromex.stubs.GatewayStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): runs MainActivity in Robolectric, with the gateway stand-in from
 * stubs/, and prints what the start did. Not part of the test suite (run it by name).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The stub serves the working directory, and the finally block stops it even if the start
        // throws.
        val gateway = GatewayStub(File(".")).start()
        try {
            val app = Pages.start()
            val web = Pages.webView(app)
            println("start page loaded: ${web.lastLoadedUrl}")
            for (name in listOf("RecognizeBridge", "AlbumBridge", "AppVersionBridge", "M0")) {
                // A bridge that is not registered prints null as its class name.
                println("bridge registered: $name -> ${web.getJavascriptInterface(name)?.javaClass?.name}")
            }
            println("on-device delegate installed: ${app.recognizeBridge.isOnDeviceReady()}")
            println("cloud gateway: ${gateway.baseUrl} (RecognizeBridge.isReady=${app.recognizeBridge.isReady()})")
            println("version: ${AppVersionBridge(app).getVersionInfo()}")
        } finally {
            gateway.stop()
        }
    }
}
