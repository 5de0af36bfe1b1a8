/*
 * Checks the name, resolves it through bridge.m0File, writes the text, then reports path, byte and
 * char counts, and a pull hint.
 */
package com.torromex.m0

import java.io.File

import org.json.JSONObject

/** 把 UTF-8 正文落到 m0/ 导出区；拒收 report- 前缀，免与全量报告撞名。 */
internal class SaveTextTask(
  private val name: String,
  private val bridge: M0Bridge,
  private val text: String,
) : () -> JSONObject {
  override fun invoke(): JSONObject {
    // Allows 1 to 64 characters from letters, digits, underscore, dot or hyphen, starting with a
    // letter or digit.
    if (!name.matches(Regex("^[A-Za-z0-9][A-Za-z0-9_.\\-]{0,63}$"))) return bridge.fail("bad_name", "非法文件名：$name")
    if (name.startsWith("report-")) return bridge.fail("bad_name", "不得用 report- 前缀（会与全量报告撞名，坑：旧报告跨刀污染）：$name")
    val f = bridge.m0File(name) ?: return bridge.fail("path_denied", "只允许写入 m0/ 内：$name")
    f.parentFile?.mkdirs()
    f.writeText(text)
    // bytes comes from the written file, so multibyte text exceeds chars.
    return JSONObject().put("name", name).put("path", f.absolutePath).put("bytes", f.length()).put("chars", text.length).put("pullHint", bridge.pullHint(name))
  }
}
