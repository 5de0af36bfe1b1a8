package com.torromex.m0

import org.json.JSONArray

/** JSONArray → 字符串列表；数组为 null 时返回空列表。 */
fun JSONArray?.strings(): List<String> {
    // A null receiver is allowed because this is an extension on the nullable type.
    if (this == null) {
        return emptyList()
    }
    val length = length()
    val list = ArrayList<String>(length)
    for (i in 0 until length) {
        // getString is used here, so an element that is not a string is converted rather than
        // skipped.
        list.add(getString(i))
    }
    return list
}
