/*
 * Wraps a single shared OkHttpClient to post JSON strings. post returns at once, and the result
 * arrives later through the callback.
 */
package core.util.net

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends JSON bodies as HTTPS POSTs with OkHttp; the answer goes to the caller's callback, on
 * OkHttp's worker thread.
 */
class HttpClient {
    companion object {
        /**
         * Lives in the companion, so every HttpClient instance shares one connection pool and
         * dispatcher.
         */
        private val client = OkHttpClient()
        private val jsonType = "application/json; charset=utf-8".toMediaType()
    }

    fun post(url: String, json: String, callback: Callback) {
        val request = Request.Builder().url(url).post(json.toRequestBody(jsonType)).build()
        client.newCall(request).enqueue(callback)
    }
}
