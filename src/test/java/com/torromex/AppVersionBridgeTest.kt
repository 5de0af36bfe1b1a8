/*
 * Checks that AppVersionBridge, given the Robolectric application, returns JSON with the version
 * name, numeric version code and package name the test expects.
 */
package com.torromex

import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppVersionBridgeTest {
    @Test
    fun versionInfoComesFromTheManifest() {
        val info = JSONObject(AppVersionBridge(RuntimeEnvironment.getApplication()).getVersionInfo())
        assertEquals("1.0.0 (1)", info.getString("versionName"))
        assertEquals(1L, info.getLong("versionCode"))
        assertEquals("com.torromex", info.getString("packageName"))
    }
}
