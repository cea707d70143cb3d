// RefusingLicenseServer: a stand-in for the licence server (an outside server that can't be had here),
// compiled with the tests. It always refuses.
package com.example.meintv

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The licence server's stand-in, on 127.0.0.1: it refuses every request. */
object RefusingLicenseServer {
    val requests = AtomicInteger()
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val url = "https://127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true) {
            while (true) socket.accept().use {
                requests.incrementAndGet()
                it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }
    }
}
