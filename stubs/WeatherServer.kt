// Stand-in for the weather web service, which can't be reached from here: an HTTP server on
// 127.0.0.1 answering with the status and line it is given. The JVM's https requests go to it.
package com.example.daydreamclock

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

object WeatherServer {
    private var server: HttpServer? = null
    private var port = 0

    fun serve(status: Int, line: String) {
        if (port == 0) URL.setURLStreamHandlerFactory { if (it == "https") Route else null }
        stop()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server!!.createContext("/") { it.sendResponseHeaders(status, 0); it.responseBody.use { body -> body.write(line.toByteArray()) } }
        server!!.start()
        port = server!!.address.port
    }

    /** Takes the server down, so that a request fails. */
    fun stop() = server?.stop(0)

    private object Route : URLStreamHandler() {
        override fun openConnection(url: URL) = URL("http://127.0.0.1:$port${url.file}").openConnection()
    }
}
