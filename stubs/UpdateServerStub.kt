// Stand-in for the update server that UpdateUtil.BASE_URL names, which these machines cannot
// reach: a small server on 127.0.0.1 for tests and local tries, not the real service. It answers
// GET /app/common/getCurrentVersion?catalog=...&pkgName=...&version=... from the entries its
// caller gives it.
package com.pellezo.update.drainage

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class UpdateServerStub(private val catalog: String = "SubscribeUrl") {

    /** The `data` answered for each package name. */
    val entries = mutableMapOf<String, JSONObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** What to set as UpdateUtil.instance.baseUrl. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}$PATH?catalog=$catalog"

    init {
        server.createContext(PATH) { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                val pair = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
                pair[0] to pair.getOrElse(1) { "" }
            }
            val entry = entries[query["pkgName"]]
            val answer = if (exchange.requestMethod == "GET" && query["catalog"] == catalog && entry != null) {
                JSONObject().put("status", "Success").put("data", entry)
            } else {
                JSONObject().put("status", "Fail").put("message", "no entry for this catalog and package")
            }
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        const val PATH = "/app/common/getCurrentVersion"
    }
}
