/*
 * Delegates closing to M0OrtShim with the incoming task JSON, unchanged.
 */
package com.torromex.m0

import org.json.JSONObject

internal class CloseTask(private val task: JSONObject) : () -> JSONObject {
  override fun invoke(): JSONObject = M0OrtShim.close(task)
}
