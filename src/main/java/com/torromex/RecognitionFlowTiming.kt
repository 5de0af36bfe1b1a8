/*
 * Keeps one wall-clock time per key in first-mark order; a repeated mark replaces the time but not
 * the key's place in the JSON.
 */
package com.torromex

import org.json.JSONObject

/**
 * 识别流程打点：mark(key) 记下该点最近一次到达的时刻（墙钟毫秒），
 * snapshot() 以 JSON 对象字符串返回全部打点。UI、桥与工作线程都会打点，故加锁。
 */
object RecognitionFlowTiming {
    private val marks = LinkedHashMap<String, Long>()

    @Synchronized
    fun mark(key: String) {
        marks[key] = System.currentTimeMillis()
    }

    @Synchronized
    fun snapshot(): String = JSONObject(marks).toString()
}
