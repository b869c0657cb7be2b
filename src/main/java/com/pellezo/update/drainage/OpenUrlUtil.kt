/*
 * Top-level helpers that hand an address to whatever app handles ACTION_VIEW, either the Play
 * Store page for a package or any given URL. Both do nothing for null, and both catch only the
 * case where no app can handle the intent, printing its stack trace.
 */
package com.pellezo.update.drainage

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 *  跳转到 GooglePlay 应用商店
 * */
fun openGooglePlay(activity: Activity, appPackageName: String? = null) {
    appPackageName?.let {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=$appPackageName"
                )
            )
            // NEW_TASK lets the viewer open in its own task, separate from the calling activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }
    }
}

/**
 *  跳转到 url
 * */
fun openUrl(activity: Activity, string: String? = null) {
    string?.let {
        try {
            // Uri.parse does no validation, so a malformed string reaches startActivity and, when
            // nothing matches it, ends in the catch below.
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(string)
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }
    }
}
