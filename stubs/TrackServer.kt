// Stand-in for the ad tracking server, which is not here: an HTTP server on 127.0.0.1 at a free
// port that keeps each POSTed body in arrival order and answers 200.
package com.kakao.ad.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class TrackServer {

    private val bodies = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            bodies.add(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/"

    // The next body in arrival order, or null when none comes within 10 seconds.
    fun next(): String? = bodies.poll(10, TimeUnit.SECONDS)

    fun stop() = server.stop(0)
}
