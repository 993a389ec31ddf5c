package com.dranebex.core.providers

import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

/**
 * Talks JSON:API to the chat service at baseUrl: each request carries the app's API key and, once
 * there is one, the customer's tracking token; each answer is parsed with KusServiceLocator.moshi.
 */
internal class KusHttpClient(baseUrl: String, private val apiKey: String) {
    /**
     * Trimmed so that baseUrl + path never holds a double slash when the path starts with "/",
     * e.g. "…/api/" + "/kb/config".
     */
    private val baseUrl = baseUrl.trimEnd('/')
    private val client = OkHttpClient()

    /**
     * Volatile because it is set on one thread and read on the IO threads that build requests.
     */
    @Volatile
    var trackingToken: String? = null

    suspend fun <T> call(method: String, path: String, type: Type, body: Map<String, Any?>? = null): KusResult<T> =
        withContext(Dispatchers.IO) {
            try {
                // execute blocks, hence Dispatchers.IO; use closes the response on every path,
                // including the throws below.
                client.newCall(request(method, path, body)).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    // The body is read before the status check so the error message carries the
                    // service's answer.
                    if (!response.isSuccessful) {
                        throw IOException("$method $path answered ${response.code}: $text")
                    }
                    // fromJson gives null for a JSON null document, which counts as a failure too.
                    val data = KusServiceLocator.moshi.adapter<T>(type).fromJson(text)
                        ?: throw IOException("$method $path answered a document of another type")
                    KusResult.Success(data)
                }
            } catch (e: Exception) {
                // Status, network and parsing errors all end here as KusResult.Error.
                KusLog.kusLogError("Chat service call $method $path failed", e)
                KusResult.Error(e)
            }
        }

    /**
     * Sends an error to the service's log without waiting for the answer.
     */
    fun postLog(tag: String, message: String, e: Throwable?) {
        val body = mapOf("tag" to tag, "message" to message, "error" to e?.toString())
        // enqueue returns at once and runs on OkHttp's threads. A failed post is only logged
        // locally and is not posted again.
        client.newCall(request("POST", "/chat/log", body)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                KusLog.kusLogError("Sending the log to the chat service failed", e)
            }

            // The body is never read, but the response must still be closed to free its
            // connection.
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    private fun request(method: String, path: String, body: Map<String, Any?>?): Request {
        // A null body gives a request without a body, as GET needs.
        val json = body?.let { KusServiceLocator.moshi.adapter(Any::class.java).toJson(it) }
        // The tracking token header is added only once a token is set.
        return Request.Builder()
            .url(baseUrl + path)
            .header("Authorization", "Bearer $apiKey")
            .apply { trackingToken?.let { header(TRACKING_TOKEN_HEADER, it) } }
            .method(method, json?.toRequestBody("application/vnd.api+json".toMediaType()))
            .build()
    }

    companion object {
        const val TRACKING_TOKEN_HEADER = "X-Dranebex-Tracking-Token"
    }
}
