package com.torromex.m0

import org.json.JSONObject

/**
 * 按指定字符数造十六进制载荷，量 org.json 组包耗时——无网无推理。
 */
internal class BenchEgressTask(private val chars: Int, private val bridge: M0Bridge) : () -> JSONObject {
  override fun invoke(): JSONObject {
    val ts = System.nanoTime()
    val target = chars.coerceAtLeast(0)
    val sb = StringBuilder(target)
    val seg = "0123456789abcdef"
    // A negative count appends nothing; the substring trims the final 16-char segment, e.g. 20
    // chars gives 0-f plus 0123.
    while (sb.length < target) sb.append(seg)
    val payload = sb.substring(0, target)
    return JSONObject().put("chars", payload.length).put("buildMs", bridge.ms(ts)).put("payload", payload)
  }
}
