/*
 * Exercises AppStoreUtils's choice of which app opens a Play page, and FeaturesUtils's module
 * names, against Robolectric's fake package manager. checkActivities(true) makes startActivity
 * throw when no installed activity matches an intent, so each test decides what is installed and
 * adds viewers one at a time. Started intents are read back, in order, from the activity's shadow.
 */
package com.sylerel.medical.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.sylerel.medical.app.utils.AppStoreUtils
import com.sylerel.medical.app.utils.FeaturesUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStoreUtilsTest {
    /**
     * JUnit makes a new instance for each test method, so viewers installed in one test never
     * carry over to the next.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val started = shadowOf(activity)

    init {
        shadowOf(activity.application).checkActivities(true)
    }

    /** Installs an app that opens https links: a browser, or Play under its package. */
    private fun installHttpsViewer(packageName: String) {
        val component = ComponentName(packageName, "$packageName.View")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        // CATEGORY_DEFAULT is needed because startActivity resolves implicit intents only against
        // activities whose filters include that category.
        shadowOf(activity.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
    }

    @Test
    fun aboutPageOpensInPlayElseInAnyAppElseToasts() {
        // Nothing is installed yet, so a toast is expected instead of a crash.
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        assertEquals("Neither Google Play nor browser installed.", ShadowToast.getTextOfLatestToast())

        installHttpsViewer("org.example.browser")
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        val inBrowser = started.nextStartedActivity
        // With only a browser installed, the intent is expected to name no package, so that any
        // https viewer can take it.
        assertEquals(null to AppStoreUtils.appLink4About, inBrowser.`package` to inBrowser.dataString)

        installHttpsViewer("com.android.vending")
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        val inPlay = started.nextStartedActivity
        // Once Play's package is installed, the same link is expected to be pinned to it.
        assertEquals("com.android.vending" to AppStoreUtils.appLink4About, inPlay.`package` to inPlay.dataString)
    }

    @Test
    fun publisherPageCarriesTheDeveloperId() {
        installHttpsViewer("com.android.vending")
        AppStoreUtils.startPlayStoreForDeveloper(activity)
        val developerId = activity.getString(R.string.developer_id)
        // The developer page link is expected to be built from the developer_id string resource.
        assertEquals("https://play.google.com/store/apps/developer?id=$developerId", started.nextStartedActivity.dataString)
    }

    @Test
    fun featureModuleNamesComeFromItsResource() {
        // Expects the feature name to equal its resource name, the module package to be the one
        // shown, and no module to be installed under Robolectric.
        assertEquals(FeaturesUtils.ftsResourceName, FeaturesUtils.ftsFeatureName)
        assertEquals("de.soft24hours.handbuch.arbeitsrecht.fts", FeaturesUtils.ftsModulePackage)
        assertEquals(emptySet<String>(), FeaturesUtils.manager.installedModules)
    }
}
