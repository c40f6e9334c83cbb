// Stand-in for a Roku TV (a device, not rebuilt here): a small ECP server on 127.0.0.1 that answers
// POST /keypress/<Key> with 200 and prints each key it gets. Start: see README.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class RokuStub(port: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val keys = CopyOnWriteArrayList<String>()

    init {
        // Only /keypress/ paths are served; others, such as /query/device-info, get 404, where a
        // real Roku answers them.
        server.createContext("/keypress/") { exchange ->
            val post = exchange.requestMethod == "POST"
            if (post) exchange.requestURI.path.removePrefix("/keypress/").let { println(it); keys += it }
            exchange.sendResponseHeaders(if (post) 200 else 405, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = RokuStub(args.firstOrNull()?.toInt() ?: 8060)
            println("Roku stand-in on 127.0.0.1:${stub.port}")
            Thread.currentThread().join()
        }
    }
}
