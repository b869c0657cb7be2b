/*
 * Checks the top-level openUrl and openGooglePlay helpers through Robolectric's record of started
 * activities. A null argument must start nothing. A URL must become an ACTION_VIEW intent that
 * carries it with FLAG_ACTIVITY_NEW_TASK set.
 */
package com.pellezo.update.drainage

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenUrlUtilTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun `a link opens in a new task and null opens nothing`() {
        openUrl(activity, null)
        openGooglePlay(activity, null)
        assertNull(shadowOf(activity).nextStartedActivity)

        openUrl(activity, "https://example.org/app")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/app", intent.dataString)
        // Masking with the flag checks only that it is set, and other flags may also be present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun `a link that no app can open is caught`() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // this passes only if openGooglePlay catches that and starts nothing.
        shadowOf(activity.application).checkActivities(true)
        openGooglePlay(activity, "com.example.app")
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
