package com.torromex

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CastDiscovery with its group address set to this machine. */
@RunWith(RobolectricTestRunner::class)
class CastDiscoveryTest {
    private val found = LinkedBlockingQueue<String>()

    @Before
    fun local() { System.setProperty("torromex.cast.group", "127.0.0.1") }

    @After
    fun done() {
        CastDiscovery.stop()
        System.clearProperty("torromex.cast.group")
    }

    /**
     * Sends one datagram from a throwaway socket to port 8911 on loopback.
     */
    private fun send(text: String) = DatagramSocket().use {
        val data = text.toByteArray()
        it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), 8911))
    }

    /** Sends until the listener answers, since it binds the port on its own thread. */
    private fun discover(text: String): String? {
        // Up to 50 tries of 100 ms each, about five seconds.
        repeat(50) {
            send(text)
            found.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    /**
     * Timeouts come back as null, so a test can assert that nothing was sent.
     */
    private fun receive(socket: DatagramSocket): String? = try {
        val p = DatagramPacket(ByteArray(512), 512)
        socket.receive(p)
        String(p.data, 0, p.length)
    } catch (_: SocketTimeoutException) { null }

    @Test
    fun listenerReportsCastUrlsOnly() {
        CastDiscovery.startListening { found.add(it) }
        // The CAST: prefix is removed before the callback.
        assertEquals("http://10.0.0.5:8080/", discover("CAST:http://10.0.0.5:8080/"))
        send("HELLO")
        send("CAST:second")
        // HELLO is not reported, so the next queued item is the second cast.
        assertEquals("second", found.poll(2, TimeUnit.SECONDS))
        CastDiscovery.stop()
        Thread.sleep(100)
        // the port is free again once the listener's socket is closed
        DatagramSocket(8911).close()
    }

    @Test
    fun restartedListenerEndsTheOldOneAndAStopBeforeItsSocketFreesThePort() {
        var oldThread: Thread? = null
        CastDiscovery.startListening { oldThread = Thread.currentThread(); found.add(it) }
        assertEquals("one", discover("CAST:one"))
        CastDiscovery.startListening { found.add(it) }
        assertEquals("two", discover("CAST:two"))
        // the replaced listener's thread has ended, so it reports nothing more
        oldThread!!.join(2000)
        assertFalse(oldThread!!.isAlive)
        // A listener stopped at once, possibly before it has bound its socket, must still leave
        // the port free.
        CastDiscovery.startListening { found.add(it) }
        CastDiscovery.stop()
        Thread.sleep(300)
        DatagramSocket(8911).close()
    }

    @Test
    fun broadcasterRepeatsUntilStoppedAndEachModeStopsTheOther() {
        // The test binds 8911 itself so it receives what the broadcaster sends to the redirected
        // group address.
        DatagramSocket(8911).use { socket ->
            socket.soTimeout = 3000
            CastDiscovery.startBroadcast("http://cast/1")
            // Two receipts, each within three seconds, show that the message repeats.
            assertEquals("CAST:http://cast/1", receive(socket))
            assertEquals("CAST:http://cast/1", receive(socket))
            CastDiscovery.stop()
            socket.soTimeout = 2500
            // No message arrives within 2.5 seconds after stop.
            assertNull(receive(socket))
        }
        CastDiscovery.startBroadcast("http://cast/2")
        // Starting a listener ends the broadcaster started just before.
        CastDiscovery.startListening { found.add(it) }
        assertEquals("own", discover("CAST:own"))
        // the broadcaster it replaced sends nothing more
        assertNull(found.poll(2500, TimeUnit.MILLISECONDS))
    }
}
