/*
 * Sends one blocking HttpURLConnection request per call on Dispatchers.IO and returns the status
 * code with the whole body as text. get passes a null body to exchange. postJson and request pass
 * their body on, which turns the call into a POST. Each call opens and disconnects its own
 * connection, so calls share no state.
 */
package com.belmenia.app.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP 请求工具，每次请求都在 IO 线程上执行
 */
object NetworkUtils {

    class Response(val code: Int, val body: String) {
        /**
         * Only 2xx counts as success, so a 304 is read from the input stream but is not a success.
         */
        val isSuccess: Boolean get() = code in 200..299
        fun isOk() = isSuccess
    }

    suspend fun get(url: String): Response = exchange(url, null, emptyMap())

    suspend fun postJson(url: String, body: String, headers: Map<String, String>): Response =
        request(url, body, headers)

    suspend fun request(url: String, body: String, headers: Map<String, String>): Response =
        exchange(url, body, headers)

    // A null body is a GET, anything else a POST of that body.
    private suspend fun exchange(url: String, body: String?, headers: Map<String, String>): Response =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = conn.responseCode
                // From 400 up the body comes from errorStream, which can be null, and then the
                // body is empty; a 404 with no content gives Response(404, "").
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                Response(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                // Runs even when the request throws, and the exception still reaches the caller.
                conn.disconnect()
            }
        }
}
