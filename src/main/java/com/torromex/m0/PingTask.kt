/*
 * Answers a liveness check with a JSON object holding pong set to true.
 */
package com.torromex.m0

import org.json.JSONObject

internal object PingTask : () -> JSONObject {
  override fun invoke(): JSONObject = JSONObject().put("pong", true)
}
