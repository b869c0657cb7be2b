/*
 * Runs UpdateUtil.instance.init against a local server and checks what it stores through
 * UpdateSpUtil. Before each test, baseUrl is pointed at an UpdateServerStub, whose entries map the
 * app's package name to the data it answers. Since the answer is handled on another thread, tests
 * poll the stored values with a ten-second limit. When nothing should change, they instead wait
 * for the "ocean" log line that says the body was read.
 */
package com.pellezo.update.drainage

import android.app.Activity
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = UpdateSpUtil(app)
    private val server = UpdateServerStub()

    @Before
    fun pointAtStub() {
        UpdateUtil.instance.baseUrl = server.baseUrl
    }

    @After
    fun stopStub() = server.stop()

    private fun answer(type: Int) {
        // The type field decides the flags: 2 sets both showUpdateDialog and
        // showUpdateDialogCompulsory, and 0 clears both, as the tests below assert.
        server.entries[app.packageName] = JSONObject().put("title", "Version 7").put("message", "Fixes")
            .put("logo", "").put("url", "https://example.org/app").put("version", 7).put("type", type)
    }

    /**
     * Checks done every 20 ms and fails the test once ten seconds pass without it becoming true.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Waits until the callback has read the body, then gives it time to finish. */
    private fun awaitAnswerHandled() {
        await { ShadowLog.getLogsForTag("ocean").any { it.msg.startsWith("responseData->") } }
        // The log line appears before the callback ends, so this pause lets any later writes land
        // before the test asserts that nothing changed.
        Thread.sleep(200)
    }

    @Test
    fun `init stores the answer, type 2 sets both flags, and the dialog shows it`() {
        answer(2)
        UpdateUtil.instance.init(app)
        // Polls until the compulsory flag turns true, then checks the other stored values.
        await { sp.showUpdateDialogCompulsory }
        assertTrue(sp.showUpdateDialog)
        assertEquals(7, sp.version)
        assertEquals("https://example.org/app", sp.url)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateUtil.instance.showCustomDialog(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Version 7", dialog.findViewById<TextView>(R.id.dialogTitleTv).text.toString())
        assertEquals("Fixes", dialog.findViewById<TextView>(R.id.dialogContentTv).text.toString())
    }

    @Test
    fun `type 0 clears both flags`() {
        sp.showUpdateDialog = true
        sp.showUpdateDialogCompulsory = true
        answer(0)
        UpdateUtil.instance.init(app)
        await { !sp.showUpdateDialog && !sp.showUpdateDialogCompulsory }
        assertEquals(7, sp.version)
    }

    @Test
    fun `an answer other than Success leaves the stored values`() {
        sp.title = "kept"
        sp.version = 3
        sp.showUpdateDialog = true
        // UpdateServerStub answers "Fail" with status 200 here, so init gets a readable body that
        // is not a Success.
        UpdateUtil.instance.init(app) // the stub holds no entry for this package
        awaitAnswerHandled()
        assertEquals("kept", sp.title)
        assertEquals(3, sp.version)
        assertTrue(sp.showUpdateDialog)
        assertFalse(sp.showUpdateDialogCompulsory)
    }

    @Test
    fun `a 2xx answer that is not JSON is dropped without an uncaught exception`() {
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // An exception on the HTTP callback thread would otherwise go unseen by this thread.
        // Collecting it here lets the test assert that none occurred, and the finally block
        // restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        sp.version = 3
        try {
            MockWebServer().use { web ->
                web.enqueue(MockResponse().setBody("<html>Bad gateway</html>"))
                // MockWebServer ignores the query and returns the queued HTML body whatever the
                // path.
                UpdateUtil.instance.baseUrl = web.url("/?catalog=SubscribeUrl").toString()
                UpdateUtil.instance.init(app)
                awaitAnswerHandled()
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
        assertEquals(3, sp.version)
    }
}
