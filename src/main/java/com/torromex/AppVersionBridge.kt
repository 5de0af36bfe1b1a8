/*
 * Reports the installed package's version name, version code and package name to WebView
 * JavaScript as a JSON string read from PackageManager. Any failure returns versionName "unknown",
 * versionCode 0 and the error message instead of throwing.
 */
package com.torromex

import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * 原生 App 版本号桥：返回当前安装包的版本名、版本号和包名（JSON 字符串）。
 *
 *   getVersionInfo() -> '{"versionName":"<name> (<code>)","versionCode":<code>,
 *                         "packageName":"<package>"}'
 */
class AppVersionBridge(private val ctx: Context) {

    @JavascriptInterface
    fun getVersionInfo(): String {
        return try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val name = info.versionName ?: "unknown"
            // On API 28 and later the long version code is used; earlier systems widen the int
            // versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            // 显示格式 "versionName (versionCode)"；versionCode 不大于 0 时只显示 versionName。
            val display = if (code > 0) "$name ($code)" else name
            JSONObject().apply {
                // versionName holds the display form, e.g. "1.2.0 (37)", not the raw name.
                put("versionName", display)
                put("versionCode", code)
                put("packageName", ctx.packageName)
            }.toString()
        } catch (e: Exception) {
            // The error object has an error key and no packageName key.
            JSONObject().apply {
                put("versionName", "unknown")
                put("versionCode", 0)
                put("error", e.message ?: "未知错误")
            }.toString()
        }
    }
}
