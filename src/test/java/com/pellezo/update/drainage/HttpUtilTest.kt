/*
 * Checks HttpUtil.mInstance against a local MockWebServer. Two canned answers are queued in order,
 * and each callback puts either the body or a failure text into a blocking queue that the test
 * thread polls, so it can check the asynchronous result. After each answer, the server's recorded
 * request shows the method used, and for the post it also shows the exact body and the JSON
 * content type.
 */
package com.pellezo.update.drainage

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {

    @Test
    fun `get and post reach the server, post with the JSON body and its content type`() {
        val server = MockWebServer()
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        server.enqueue(MockResponse().setBody("got"))
        server.enqueue(MockResponse().setBody("posted"))
        val answers = LinkedBlockingQueue<String>()
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Failures are queued as text too, so an error shows up as a mismatch in
                // assertEquals instead of a ten-second wait that ends in null.
                answers.add("failed: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                answers.add(response.body!!.string())
            }
        }

        HttpUtil.mInstance.get(server.url("/a").toString(), callback)
        // MockWebServer answers in enqueue order, so the get must receive "got"; poll returns null
        // if no callback ran within ten seconds.
        assertEquals("got", answers.poll(10, TimeUnit.SECONDS))
        assertEquals("GET", server.takeRequest().method)

        HttpUtil.mInstance.post(server.url("/b").toString(), """{"k":1}""", callback)
        assertEquals("posted", answers.poll(10, TimeUnit.SECONDS))
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("""{"k":1}""", post.body.readUtf8())
        assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"))
        server.shutdown()
    }
}
