/*
 * Binds to a free port, logs every request as its URI plus body, and answers by path alone, with
 * 404 and an empty body when no reply is set. encrypt is the counterpart of AppUtils.decrypt and
 * builds encrypted replies.
 */
package com.belmenia.app

import com.sun.net.httpserver.HttpServer
import common.AppUtils
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** An HTTP server on 127.0.0.1 that answers each path as the test says and records what it got. */
class TestServer : AutoCloseable {
    /**
     * A copy-on-write list, because the handler appends on the server's thread while the test
     * reads it.
     */
    val requests = CopyOnWriteArrayList<String>()
    val replies = mutableMapOf<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests += ex.requestURI.toString() + " " + ex.requestBody.readBytes().decodeToString()
            // Keys are paths without the query, so /vc/api/qiupians?uid=7 is answered by the
            // /vc/api/qiupians entry.
            val (code, body) = replies[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/** Encrypts as the app's server does. */
fun encrypt(text: String): String = Cipher.getInstance("AES/ECB/PKCS5Padding").run {
    init(Cipher.ENCRYPT_MODE, SecretKeySpec(AppUtils.KEY.toByteArray(), "AES"))
    Base64.getEncoder().encodeToString(doFinal(text.toByteArray()))
}
