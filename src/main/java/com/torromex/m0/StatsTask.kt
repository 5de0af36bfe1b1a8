package com.torromex.m0

import org.json.JSONObject

/** 返回 M0OrtShim 的统计；task 带 reset 为真时先清零。 */
internal class StatsTask(private val task: JSONObject) : () -> JSONObject {
  override fun invoke(): JSONObject {
    // The reset happens before the stats are read, so a reset request returns freshly cleared
    // figures.
    if (task.optBoolean("reset", false)) M0OrtShim.resetStats()
    return M0OrtShim.statsJson()
  }
}
