package tr.zendalor.browser

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

/**
 * Minimal loopback HTTP PROXY server on 127.0.0.1:8888 that forwards every
 * request through the local SOCKS5 proxy at 127.0.0.1:1081.
 *
 * It handles both HTTPS (CONNECT) and plain HTTP (absolute-URI) requests.
 */
object HttpToSocksBridge {

    /** Port the bridge listens on. */
    private const val LISTEN_PORT = 8888

    /** Upstream SOCKS5 proxy port. */
    private const val SOCKS_PORT = 1081

    @Volatile private var running = false
    @Volatile private var server: ServerSocket? = null
    @Volatile private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        val t = Thread({
            val ss = ServerSocket()
            try {
                ss.reuseAddress = true
                ss.bind(InetSocketAddress("127.0.0.1", LISTEN_PORT), 128)
                // Published so that stop() can close the socket and make the blocked accept()
                // throw, which ends the loop. After a stop() that came first, running is false: the
                // loop does not start and the finally closes the socket.
                server = ss
                while (running) {
                    val client = ss.accept()
                    val ct = Thread({ handle(client) }, "bridge-conn")
                    ct.isDaemon = true
                    ct.start()
                }
            } catch (_: Exception) {
                // Server closed or failed to bind; nothing to do.
            } finally {
                ss.close()
                // Reset on every exit, including a failed bind, so a later start() can try again.
                running = false
            }
        }, "bridge")
        t.isDaemon = true
        thread = t
        t.start()
    }

    fun stop() {
        running = false
        // Closing the socket is what wakes the accept() in the bridge thread. The port is free
        // only once that thread has left accept(), so stop() waits for it: a later start() can
        // bind again.
        try { server?.close() } catch (_: Exception) {}
        thread?.join()
        server = null
    }

    /**
     * Handle one client connection: parse the HTTP request line, connect out
     * through SOCKS5, then either tunnel (CONNECT) or forward the request
     * (plain absolute-URI HTTP) and bridge the two sockets.
     */
    private fun handle(client: Socket) {
        var remote: Socket? = null
        try {
            // Thirty seconds for headers only; the tunnel phase must be able to sit idle.
            client.soTimeout = 30_000 // bound header parsing
            val cin = client.getInputStream()

            // Read request headers through the blank line.
            val headers = readHeaders(cin) ?: run {
                client.close()
                return
            }
            client.soTimeout = 0 // remove the timeout for the tunnel phase

            val headerStr = String(headers, Charsets.US_ASCII)
            val firstLine = headerStr.substringBefore("\r\n")
            val parts = firstLine.split(" ")
            if (parts.size < 3) {
                writeRaw(client, "HTTP/1.1 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                client.close()
                return
            }
            val method = parts[0]
            val target = parts[1]

            if (method.equals("CONNECT", ignoreCase = true)) {
                // target is "host:port" (IPv6 may be "[addr]:port").
                val (host, port) = splitHostPort(target)
                remote = socksConnect(host, port) ?: run {
                    writeRaw(client, "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                    client.close()
                    return
                }
                // Tell the client the tunnel is established, then pipe raw bytes.
                writeRaw(client, "HTTP/1.1 200 Connection Established\r\n\r\n")
            } else {
                // Plain HTTP proxy request with absolute URI: http://host[:port]/path
                val uri = try {
                    java.net.URI(target)
                } catch (_: Exception) {
                    writeRaw(client, "HTTP/1.1 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                    client.close()
                    return
                }
                val host = uri.host ?: run {
                    writeRaw(client, "HTTP/1.1 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                    client.close()
                    return
                }
                val port = if (uri.port > 0) uri.port else 80
                remote = socksConnect(host, port) ?: run {
                    writeRaw(client, "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                    client.close()
                    return
                }
                // Forward the request to the origin in origin-form (path).
                val path = (uri.rawPath.takeUnless { it.isNullOrEmpty() } ?: "/") +
                    (if (uri.rawQuery == null) "" else "?${uri.rawQuery}")
                val newRequestLine = "$method $path ${parts[2]}"
                // Rewrite the request line; keep remaining headers as captured, except the
                // connection ones: only this first request is rewritten, so the origin is asked to
                // close after its response and the client sends the next one on a new connection.
                val rest = headerStr.substringAfter("\r\n").split("\r\n").filterNot {
                    it.substringBefore(':').trim().lowercase() in setOf("connection", "proxy-connection")
                }.joinToString("\r\n")
                val out = remote.getOutputStream()
                out.write((newRequestLine + "\r\nConnection: close\r\n" + rest).toByteArray(Charsets.US_ASCII))
                out.flush()
            }

            // Bidirectional raw byte pump until either side closes.
            val clientIn = client.getInputStream()
            val remoteIn = remote.getInputStream()
            val remoteOut = remote.getOutputStream()

            // Close both sockets once, after both directions have finished.
            val pending = AtomicInteger(2)
            val closeBoth = {
                try { client.close() } catch (_: Exception) {}
                try { remote.close() } catch (_: Exception) {}
            }
            val done = {
                if (pending.decrementAndGet() == 0) closeBoth()
            }

            val t1 = Thread({
                try {
                    pipe(clientIn, remoteOut)
                } catch (_: Exception) {
                } finally {
                    // Client EOF (or error): half-close upstream so the origin
                    // sends the full response, then we wait for that half.
                    try { remote.shutdownOutput() } catch (_: Exception) {}
                    done()
                }
            }, "bridge-up")
            t1.isDaemon = true
            t1.start()

            val t2 = Thread({
                try {
                    pipe(remoteIn, client.getOutputStream())
                } catch (_: Exception) {
                } finally {
                    // Upstream finished: half-close (finish) the client's
                    // response, then wait for the client->upstream pump.
                    try { client.shutdownOutput() } catch (_: Exception) {}
                    done()
                }
            }, "bridge-down")
            t2.isDaemon = true
            t2.start()
        } catch (_: Exception) {
            // Covers failures before the pumps start; after that, the pump threads own both
            // sockets.
            try { client.close() } catch (_: Exception) {}
            if (remote != null) try { remote.close() } catch (_: Exception) {}
        }
    }

    /** Copy bytes from [input] to [output] until EOF or error. */
    private fun pipe(input: java.io.InputStream, output: java.io.OutputStream) {
        val buf = ByteArray(16384)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // Zero-length reads are skipped rather than treated as EOF.
            if (n > 0) {
                output.write(buf, 0, n)
                // Flushing each chunk keeps interactive traffic such as TLS records from waiting
                // in a buffer.
                output.flush()
            }
        }
    }

    private fun writeRaw(sock: Socket, s: String) {
        try {
            sock.getOutputStream().write(s.toByteArray(Charsets.US_ASCII))
            sock.getOutputStream().flush()
        } catch (_: Exception) {}
    }

    /** Read the request headers up to the blank line. Returns the header bytes
     *  (including the trailing CRLFCRLF) or null on mid-EOF or when the
     *  headers exceed the size limit. */
    private fun readHeaders(input: java.io.InputStream): ByteArray? {
        val buf = java.io.ByteArrayOutputStream()
        val endMarker = intArrayOf(13, 10, 13, 10) // \r\n\r\n
        var matched = 0
        val maxHeader = 64 * 1024
        var total = 0
        // Reading one byte at a time never consumes bytes past the blank line, so request bodies
        // and TLS data stay in the stream for the pump.
        while (total < maxHeader) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            total++
            if (b == endMarker[matched]) {
                matched++
                if (matched == endMarker.size) return buf.toByteArray()
            } else {
                // A CR that breaks a partial match may itself start a new one; "\r\n\r\r\n\r\n"
                // still ends at its last byte.
                matched = if (b == endMarker[0]) 1 else 0
            }
        }
        // Reached only after 64 KiB without a blank line.
        return null
    }

    private fun splitHostPort(s: String): Pair<String, Int> {
        return if (s.startsWith("[")) {
            // IPv6 literal: [addr]:port
            val end = s.indexOf(']')
            // "[::1]:8443" gives "::1" and 8443; a target with no ']' or nothing after it throws,
            // and handle's catch then closes the client.
            val host = s.substring(1, end)
            val portStr = s.substring(end + 2) // skip "]:"
            host to (portStr.toIntOrNull() ?: 443)
        } else {
            // lastIndexOf keeps any earlier colons in the host; a missing or non-numeric port
            // becomes 443.
            val colon = s.lastIndexOf(':')
            if (colon < 0) s to 443
            else s.substring(0, colon) to (s.substring(colon + 1).toIntOrNull() ?: 443)
        }
    }

    /** Read exactly [n] bytes into a byte array. */
    private fun readFully(input: java.io.InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(buf, off, n - off)
            if (r < 0) throw java.io.IOException("eof")
            off += r
        }
        return buf
    }

    /**
     * SOCKS5 CONNECT through 127.0.0.1:1081. Returns the connected socket
     * after the SOCKS handshake, or null on any failure. Uses the domain-name
     * address type (ATYP 0x03) so DNS is resolved by the SOCKS proxy, not us.
     */
    private fun socksConnect(host: String, port: Int): Socket? {
        var socket: Socket? = null
        try {
            socket = Socket()
            socket.connect(InetSocketAddress("127.0.0.1", SOCKS_PORT), 6_000)
            // The handshake reads time out after six seconds; the timeout is removed below before
            // the socket becomes a tunnel.
            socket.soTimeout = 6_000
            val out = socket.getOutputStream()
            val inp = socket.getInputStream()

            // SOCKS5 greeting: 0x05 0x01 0x00 (no auth)
            out.write(byteArrayOf(0x05, 0x01, 0x00))
            out.flush()
            val greetReply = readFully(inp, 2) // 0x05 <method>
            // The second byte is the method the proxy chose; anything other than 0x00 (no
            // authentication) ends the attempt.
            if (greetReply[0].toInt() != 0x05 || greetReply[1].toInt() != 0x00) {
                throw java.io.IOException("socks auth rejected")
            }

            // CONNECT request: 0x05 0x01 0x00 0x03 <len> <host> <portHi> <portLo>
            val hostBytes = host.toByteArray(Charsets.US_ASCII)
            // The domain length travels in one byte, so the limit is 255.
            if (hostBytes.size <= 255) {
                val req = java.io.ByteArrayOutputStream()
                req.write(0x05)
                req.write(0x01) // CONNECT
                req.write(0x00) // RSV
                req.write(0x03) // ATYP domain
                req.write(hostBytes.size)
                req.write(hostBytes)
                // Port in network byte order; 443 is sent as 0x01 0xBB.
                req.write((port shr 8) and 0xFF)
                req.write(port and 0xFF)
                out.write(req.toByteArray())
                out.flush()
            } else {
                throw java.io.IOException("host too long")
            }

            val rep = readFully(inp, 4) // VER REP RSV ATYP
            if (rep[0].toInt() != 0x05) throw java.io.IOException("bad socks reply")
            if (rep[1].toInt() != 0x00) throw java.io.IOException("socks connect failed: ${rep[1]}")

            // Skip BND.ADDR + BND.PORT based on ATYP.
            when (rep[3].toInt()) {
                0x01 -> readFully(inp, 4 + 2)          // IPv4 + port
                0x04 -> readFully(inp, 16 + 2)         // IPv6 + port
                0x03 -> {
                    // Masking reads the length as unsigned, so 200 is not taken as -56.
                    val len = readFully(inp, 1)[0].toInt() and 0xFF
                    readFully(inp, len + 2)            // domain + port
                }
                else -> throw java.io.IOException("bad atyp")
            }

            socket.soTimeout = 0
            socket.tcpNoDelay = true
            return socket
        } catch (_: Exception) {
            try { socket?.close() } catch (_: Exception) {}
            return null
        }
    }
}
