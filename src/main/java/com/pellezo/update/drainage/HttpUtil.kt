/*
 * Wraps one OkHttpClient, built with 60-second connect, read and write timeouts, behind a lazily
 * created singleton, and sends GET or JSON POST requests through it. get and post each build a
 * Request and hand it to doAsync, which enqueues it, so every reply reaches the caller's Callback
 * later on an OkHttp thread rather than the calling one.
 */
package com.pellezo.update.drainage

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpUtil private constructor() {

    companion object {
        /**
         * The SYNCHRONIZED lazy builds the single instance on first access from any thread, so all
         * requests share one client and its timeouts.
         */
        val mInstance: HttpUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HttpUtil()
        }
    }

    private val mOkHttpClient: OkHttpClient
    private val mediaType: MediaType
    private val CONNECT_TIMEOUT = 60L
    private val READ_TIMEOUT = 60L
    private val WRITE_TIMEOUT = 60L

    init {
        val builder =
            OkHttpClient.Builder().connectTimeout(
                CONNECT_TIMEOUT,
                TimeUnit.SECONDS
            )
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        mOkHttpClient = builder.build()
        // Label for post bodies; the JSON text itself is never checked, so any string is sent
        // under this type.
        mediaType = "application/json; charset=utf-8".toMediaType()
    }

    @Throws(IOException::class)
    private fun doAsync(request: Request, callback: Callback) {
        // enqueue returns at once, so network errors arrive through callback.onFailure instead of
        // being thrown here.
        mOkHttpClient.newCall(request).enqueue(callback)
    }

    fun get(url: String, callback: Callback) {
        val request: Request = Request.Builder()
            .url(url)
            .build()
        doAsync(request, callback)
    }

    fun post(url: String, json: String, callback: Callback) {
        val requestBody = json.toRequestBody(mediaType)
        val request: Request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()
        doAsync(request, callback)
    }
}
