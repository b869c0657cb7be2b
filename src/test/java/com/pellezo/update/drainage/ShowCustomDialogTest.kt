/*
 * Drives UpdateUtil.instance.showCustomDialog from values written through UpdateSpUtil, then
 * inspects the latest AlertDialog that Robolectric recorded. Each test writes its stored values
 * before the call. The helper openedUri clicks a view and returns the URI of the ACTION_VIEW
 * intent the click started. The cases cover the normal dialog with cancel, the compulsory dialog
 * without cancel that falls back to the store page, and the cases where no dialog appears.
 */
package com.pellezo.update.drainage

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ShowCustomDialogTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val sp = UpdateSpUtil(activity)

    /**
     * nextStartedActivity removes the intent it returns, and it is null if the click started
     * nothing, which makes the next line throw.
     */
    private fun openedUri(view: View): String? {
        view.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    @Test
    fun `shows the stored values, OK opens the stored url and cancel closes`() {
        sp.showUpdateDialog = true
        sp.version = 1
        sp.title = "Version 1"
        // The message is HTML, and the assertion on dialogContentTv expects the tags to be gone,
        // leaving only "Fixes".
        sp.message = "<b>Fixes</b>"
        // No file exists at this path, yet the logo view must still end up holding a drawable.
        sp.logo = "file:///no/such/logo.png"
        sp.url = "https://example.org/app"
        UpdateUtil.instance.showCustomDialog(activity, titleTvColor = Color.RED)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        assertEquals("Version 1", dialog.findViewById<TextView>(R.id.dialogTitleTv).text.toString())
        assertEquals(Color.RED, dialog.findViewById<TextView>(R.id.dialogTitleTv).currentTextColor)
        assertEquals("Fixes", dialog.findViewById<TextView>(R.id.dialogContentTv).text.toString())
        assertNotNull(dialog.findViewById<ImageView>(R.id.dialogLogoImg).drawable)
        assertEquals("https://example.org/app", openedUri(dialog.findViewById(R.id.okBtnTv)))
        val cancel = dialog.findViewById<TextView>(R.id.cancelBtnTv)
        assertEquals(View.VISIBLE, cancel.visibility)
        cancel.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `compulsory mode hides cancel, and OK opens the store page when the url is empty`() {
        sp.showUpdateDialog = true
        sp.showUpdateDialogCompulsory = true
        sp.version = 1
        UpdateUtil.instance.showCustomDialog(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        // With no title or colour given, the title comes from R.string.title and the colour from
        // default_dialog_title_tv_color.
        assertEquals(activity.getString(R.string.title), dialog.findViewById<TextView>(R.id.dialogTitleTv).text.toString())
        assertEquals(activity.getColor(R.color.default_dialog_title_tv_color), dialog.findViewById<TextView>(R.id.dialogTitleTv).currentTextColor)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.cancelBtnTv).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.intervalView).visibility)
        assertEquals(
            "https://play.google.com/store/apps/details?id=${activity.packageName}",
            openedUri(dialog.findViewById(R.id.okBtnTv))
        )
    }

    @Test
    fun `nothing is shown when the dialog is off or the stored version is not newer`() {
        sp.version = 1
        UpdateUtil.instance.showCustomDialog(activity)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        sp.showUpdateDialog = true
        // The first half shows that version 1 alone shows nothing while showUpdateDialog is off;
        // here the flag is on, but a version that is not newer still keeps the dialog hidden.
        sp.version = 0 // the installed version code
        UpdateUtil.instance.showCustomDialog(activity)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
