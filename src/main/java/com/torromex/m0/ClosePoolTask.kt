/*
 * Closes every pooled M0Ort session and reports the resulting pool size.
 */
package com.torromex.m0

import org.json.JSONObject

internal object ClosePoolTask : () -> JSONObject {
  override fun invoke(): JSONObject =
    JSONObject().put("closed", M0Ort.closeAll()).put("poolSize", M0Ort.poolSize())
}
