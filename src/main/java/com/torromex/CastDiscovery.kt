package com.torromex

import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket

/**
 * UDP 局域网投屏发现。
 * 一端周期性多播 CAST:url，另一端监听该多播并回调发现的 URL。
 */
object CastDiscovery {
    private const val PORT = 8911
    private const val DEFAULT_GROUP = "239.255.255.250"
    /** 组播地址的设置：系统属性 torromex.cast.group，缺省 DEFAULT_GROUP（运行与测试可指向本机）。 */
    private val MULTICAST_ADDR: String get() = System.getProperty("torromex.cast.group") ?: DEFAULT_GROUP
    /**
     * A single socket and flag are shared by both modes, so starting either one stops the other.
     * Each start opens a new session; a thread whose session has ended stops, and a socket it
     * opens after that is closed at once instead of replacing the current one.
     */
    @Volatile private var socket: MulticastSocket? = null
    @Volatile private var running = false
    @Volatile private var session = 0

    /** Installs a socket opened for session [mine]; false (and the socket closed) once it has ended. */
    @Synchronized
    private fun own(mine: Int, s: MulticastSocket): Boolean {
        if (mine != session) { s.close(); return false }
        socket = s
        return true
    }

    /** 周期性广播投屏 URL。 */
    fun startBroadcast(url: String) {
        stop()
        running = true
        val mine = session
        Thread {
            try {
                val addr = InetAddress.getByName(MULTICAST_ADDR)
                // A TTL of 4 lets packets cross a few routers but keeps them close to the local
                // network.
                val s = MulticastSocket().apply { timeToLive = 4 }
                if (!own(mine, s)) return@Thread
                val data = "CAST:$url".toByteArray()
                while (running && mine == session) {
                    try {
                        val packet = DatagramPacket(data, data.size, addr, PORT)
                        s.send(packet)
                        Log.d("CastDiscovery", "Broadcasting: CAST:$url")
                    } catch (e: Exception) {
                        if (running && mine == session) Log.w("CastDiscovery", "广播失败: ${e.message}")
                    }
                    Thread.sleep(2000) // 每 2 秒广播一次
                }
            } catch (e: Exception) {
                Log.e("CastDiscovery", "广播启动失败: ${e.message}")
            }
        }.start()
    }

    /** 监听投屏广播。收到 URL 时回调。 */
    fun startListening(onDiscovered: (String) -> Unit) {
        stop()
        running = true
        val mine = session
        Thread {
            try {
                val addr = InetAddress.getByName(MULTICAST_ADDR)
                // Only a multicast address is a group to join; any other address is received on the port.
                val s = MulticastSocket(PORT).also { if (addr.isMulticastAddress) it.joinGroup(addr) }
                if (!own(mine, s)) return@Thread
                val buf = ByteArray(512)
                while (running && mine == session) {
                    try {
                        val packet = DatagramPacket(buf, buf.size)
                        s.receive(packet)
                        // Packets longer than the 512-byte buffer are truncated, which cuts off
                        // long URLs.
                        val msg = String(packet.data, 0, packet.length)
                        if (msg.startsWith("CAST:")) {
                            // The 5 characters skipped are the "CAST:" prefix, leaving only the
                            // URL.
                            val url = msg.substring(5)
                            Log.d("CastDiscovery", "发现投屏: $url")
                            // The callback runs on the listener thread and is called again for
                            // every repeated broadcast, so it must handle duplicates itself.
                            onDiscovered(url)
                        }
                    } catch (e: Exception) {
                        if (running && mine == session) Log.w("CastDiscovery", "监听异常: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e("CastDiscovery", "监听启动失败: ${e.message}")
            }
        }.start()
    }

    @Synchronized
    fun stop() {
        session++
        running = false
        // Closing the socket unblocks a receive in progress. running is cleared first, so the
        // exception that follows is not logged.
        try { socket?.leaveGroup(InetAddress.getByName(MULTICAST_ADDR)) } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }
}
