/*
 * Starts MainActivity through its full lifecycle with Robolectric and checks that the start page
 * URL was loaded. The bridges under RecognizeBridge, AlbumBridge and M0 must be the very objects
 * held in the activity's fields, AppVersionBridge must have the right type, and the recognize
 * bridge must report on-device readiness.
 */
package com.torromex

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersBridgesAndLoadsStartPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals(MainActivity.START_URL, webView.lastLoadedUrl)
        assertSame(activity.recognizeBridge, webView.getJavascriptInterface("RecognizeBridge"))
        assertSame(activity.albumBridge, webView.getJavascriptInterface("AlbumBridge"))
        assertSame(activity.m0Bridge, webView.getJavascriptInterface("M0"))
        assertTrue(webView.getJavascriptInterface("AppVersionBridge") is AppVersionBridge)
        assertTrue(activity.recognizeBridge.isOnDeviceReady())
    }
}
