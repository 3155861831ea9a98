// Stand-in for the licence API server, which can't be had here. It knows no licence codes, so it
// always refuses: every answer is computed from the request, and none is 200.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class LicenseApiStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL that the `license.api` property takes. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/activate") { ex ->
            val body = try {
                JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            } catch (_: Exception) {
                JSONObject()
            }
            val faults = JSONArray()
            for (field in listOf("code", "pubkey", "device_name")) {
                if (body.optString(field).isBlank()) faults.put(JSONObject().put("msg", "$field alanı boş"))
            }
            val pubkey = body.optString("pubkey")
            if (pubkey.isNotBlank() && !pubkey.startsWith("ssh-rsa ")) {
                faults.put(JSONObject().put("msg", "pubkey bir ssh-rsa satırı değil"))
            }
            if (faults.length() > 0) reply(ex, 422, faults)
            else reply(ex, 403, "${body.getString("code")} kodu geçersiz")
        }
        server.createContext("/v1/status/") { ex ->
            reply(ex, 404, "${ex.requestURI.path.substringAfterLast('/')} için lisans bulunamadı")
        }
        server.start()
    }

    private fun reply(ex: HttpExchange, status: Int, detail: Any) {
        val bytes = JSONObject().put("detail", detail).toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
