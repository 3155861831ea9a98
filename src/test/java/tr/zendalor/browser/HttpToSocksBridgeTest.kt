package tr.zendalor.browser

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The bridge through a real SOCKS5 proxy: microsocks on 127.0.0.1:1081, started here. */
class HttpToSocksBridgeTest {
    companion object {
        private lateinit var socks: Process
        private lateinit var origin: HttpServer
        private val port get() = origin.address.port

        @BeforeClass @JvmStatic
        fun startAll() {
            // Needs microsocks on the PATH. inheritIO sends its output into the test log.
            socks = ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "1081").inheritIO().start()
            // awaitListening gives up silently after 10 s, so a proxy that never starts surfaces
            // later as failed requests.
            awaitListening(1081)
            // The origin answers with what reached it: method, request target and body.
            origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            origin.createContext("/") { ex ->
                val seen = "${ex.requestMethod} ${ex.requestURI} ${ex.requestBody.readBytes().toString(Charsets.UTF_8)}"
                val bytes = seen.toByteArray()
                // Sending the exact length lets the client know where the body ends.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            origin.start()
            HttpToSocksBridge.start()
            awaitListening(8888)
        }

        @AfterClass @JvmStatic
        fun stopAll() {
            HttpToSocksBridge.stop()
            origin.stop(0)
            socks.destroy()
            socks.waitFor()
        }

        /**
         * Probes a port by connecting and closing at once. Any failure counts as not listening.
         */
        private fun accepts(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

        private fun awaitListening(port: Int) {
            // Polls every 20 ms until the port accepts or 10 s pass.
            val end = System.currentTimeMillis() + 10_000
            while (!accepts(port) && System.currentTimeMillis() < end) Thread.sleep(20)
        }

        /** Sends [request] to the bridge and returns all that comes back. */
        private fun send(request: String): String = Socket("127.0.0.1", 8888).use {
            // The timeout keeps a test from hanging if the bridge never closes the connection.
            it.soTimeout = 10_000
            it.getOutputStream().write(request.toByteArray())
            // readBytes reads to end of stream, so send returns only after the bridge closes the
            // connection. ISO_8859_1 maps each byte to one char, so headers compare byte for byte.
            it.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
        }

        /**
         * Binds a free port and releases it at once, so a later connect to it is refused unless
         * something else takes the port meanwhile.
         */
        private fun deadPort() = ServerSocket(0, 1, null).use { it.localPort }
    }

    @Test
    fun plainHttpReachesOriginInOriginFormWithBody() {
        val get = send("GET http://127.0.0.1:$port/p?q=1 HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n")
        assertTrue(get, get.startsWith("HTTP/1.1 200") && get.endsWith("\r\n\r\nGET /p?q=1 "))
        val post = send(
            "POST http://127.0.0.1:$port/f HTTP/1.1\r\nHost: x\r\nContent-Length: 11\r\nConnection: close\r\n\r\nhello world"
        )
        // Content-Length 11 matches "hello world" exactly, so the whole body must be forwarded.
        assertTrue(post, post.endsWith("\r\n\r\nPOST /f hello world"))
        // Only the first request on a connection is rewritten, so a keep-alive one ends it.
        val kept = send("GET http://127.0.0.1:$port/k HTTP/1.1\r\nHost: x\r\nConnection: keep-alive\r\n\r\n")
        assertTrue(kept, kept.endsWith("GET /k "))
    }

    @Test
    fun connectTunnelsBothWays() = Socket("127.0.0.1", 8888).use {
        it.soTimeout = 10_000
        val out = it.getOutputStream()
        val inp = it.getInputStream()
        out.write("CONNECT 127.0.0.1:$port HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        val established = "HTTP/1.1 200 Connection Established\r\n\r\n"
        // readNBytes takes only the reply's length, leaving the tunnelled response in the stream.
        assertEquals(established, String(inp.readNBytes(established.length)))
        out.write("GET /t HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".toByteArray())
        val answer = inp.readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("GET /t "))
    }

    @Test
    fun badRequestsGet400AndRefusedTargetsGet502() {
        // A request line without a version, or an origin-form target with no absolute URL, gets
        // 400.
        assertTrue(send("GET /p\r\n\r\n").startsWith("HTTP/1.1 400 "))
        assertTrue(send("GET /p HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 "))
        val dead = deadPort()
        // If the proxy cannot reach the target, both plain requests and CONNECT get 502.
        assertTrue(send("GET http://127.0.0.1:$dead/ HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502 "))
        assertTrue(send("CONNECT 127.0.0.1:$dead HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502 "))
    }

    @Test
    fun stopClosesAndLaterStartServesAgain() {
        HttpToSocksBridge.stop()
        // After stop the listener must refuse connections at once. The restart below leaves the
        // bridge up for the other tests, whose order is not fixed.
        assertTrue(!accepts(8888))
        HttpToSocksBridge.start()
        awaitListening(8888)
        assertTrue(send("GET http://127.0.0.1:$port/again HTTP/1.1\r\nConnection: close\r\n\r\n").endsWith("GET /again "))
    }
}
