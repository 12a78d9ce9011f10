/*
 * Builds Play Store links for this app and its publisher, and opens them. Both launch methods
 * first aim the intent at the Play Store package. If nothing handles it, they clear the package so
 * any app that can show the link may take it. A toast appears only when both attempts fail.
 */
package com.sylerel.medical.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.sylerel.medical.app.application.MyApplication

object AppStoreUtils {
    @JvmStatic
    val appLink: String
        get() = "https://play.google.com/store/apps/details?id=de.soft24hours.handbuch.arbeitsrecht"
    /**
     * The referrer value is percent-encoded so its inner = and & stay inside the single referrer
     * parameter.
     */
    @JvmStatic
    val appLink4Pdf: String
        get() = "https://play.google.com/store/apps/details?id=de.soft24hours.handbuch.arbeitsrecht&referrer=utm_source%3Dourapps%26utm_term%3Dpdf"
    val appLink4About: String
        get() = "https://play.google.com/store/apps/details?id=de.soft24hours.handbuch.arbeitsrecht&referrer=utm_source%3Dourapps%26utm_term%3Dabout"
    val appLink4Share: String
        get() = "https://share.example/handbucharbeitsrecht"
    /**
     * Reads the developer id from string resources, which is why a Context is needed.
     */
    fun getPublisherLink(context: Context) : String {
        val developerId = context.getString(de.soft24hours.handbuch.arbeitsrecht.app.R.string.developer_id)
        return "https://play.google.com/store/apps/developer?id=$developerId"
    }

    // Opens the app's store page in Google Play, falling back to any app that can handle the link
    fun startPlayStoreForAppFromAbout(context: Context) {
        // Uri.Builder encodes the referrer value itself, so it is given unencoded here and matches
        // the encoded form in appLink4About.
        val myAppStoreIntent = Intent(Intent.ACTION_VIEW,
            Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("store/apps/details")
                .appendQueryParameter("id", "de.soft24hours.handbuch.arbeitsrecht")
                .appendQueryParameter("referrer", "utm_source=ourapps&utm_term=about")
                .build()
        ).setPackage("com.android.vending")
        try {
            context.startActivity(myAppStoreIntent)
        } catch (ex1: ActivityNotFoundException) {
            try {
                // setPackage(null) lifts the Play Store restriction on the same intent, letting
                // the system resolve the link to another handler such as a browser.
                context.startActivity(myAppStoreIntent.setPackage(null))
            } catch (ex2: ActivityNotFoundException) {
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }

    /**
     * Uses the same two-step launch as startPlayStoreForAppFromAbout, with the link from
     * getPublisherLink.
     */
    fun startPlayStoreForDeveloper(context: Context) {
        val myDeveloperStoreIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse(getPublisherLink(context)))
                .setPackage("com.android.vending")
        try {
            context.startActivity(myDeveloperStoreIntent)
        } catch (ex: ActivityNotFoundException) {
            try {
                context.startActivity(myDeveloperStoreIntent.setPackage(null))
            } catch (ex2: ActivityNotFoundException) {
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }
}
