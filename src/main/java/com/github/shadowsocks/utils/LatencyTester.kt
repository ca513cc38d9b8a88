/*
 * Offers two reachability probes: a TCP connect to a port, and InetAddress.isReachable timed in
 * milliseconds.
 */
package com.github.shadowsocks.utils

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object LatencyTester {
    // true when a TCP connection to the port opens within the timeout
    fun ping(host: String, port: Int, timeoutSeconds: Int): Boolean = try {
        // Seconds become milliseconds, so 3 gives 3000. A timeout or refusal is an IOException and
        // yields false.
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutSeconds * 1000) }
        true
    } catch (_: IOException) {
        false
    }

    // Round-trip time in ms (at least 1), or -1 when the host does not answer
    fun ping(ip: String?, timeoutSeconds: Int = 3): Long {
        if (ip == null) return -1
        return try {
            val start = System.nanoTime()
            // Nanoseconds are rounded up to whole milliseconds, so 1 200 000 ns gives 2. An
            // unknown host throws UnknownHostException, an IOException, and gives -1.
            if (InetAddress.getByName(ip).isReachable(timeoutSeconds * 1000))
                (System.nanoTime() - start + 999_999) / 1_000_000 else -1
        } catch (_: IOException) {
            -1
        }
    }
}
