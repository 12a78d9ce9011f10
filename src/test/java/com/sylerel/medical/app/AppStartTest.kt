/*
 * Starts the app as the launcher would, with the stub sign-in server running, and checks both
 * startup effects: the tokens the server sent end up in preferences, and exactly one job is
 * enqueued under each of the three reminder tags.
 */
package com.sylerel.medical.app

import androidx.work.WorkInfo
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.stubs.SignInServerStub
import com.sylerel.medical.app.ui.features.common.network.AuthRepo
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSignsInAndEnqueuesTheThreeReminders() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // Must run before the activity starts, so that the reminders go to a WorkManager made for
        // this test's application.
        val workManager = freshWorkManager(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ItemsListActivity::class.java.name, launch.component!!.className)

        SignInServerStub().use { server ->
            Robolectric.buildActivity(ItemsListActivity::class.java, launch).setup()
            // Sign-in finishes on other threads, so the test polls; a new AuthRepo reads from
            // preferences, which shows the tokens were saved and not only held in memory.
            waitUntil { AuthRepo(app).accessToken != null }
            val stored = AuthRepo(app)
            assertEquals(server.lastTokens, stored.accessToken to stored.refreshToken)
        }
        // Checked after the server has closed. single() fails if a tag has no job or a duplicate
        // one.
        for (n in 1..3) {
            val work = workManager.getWorkInfosByTag("reminder_${n}_${BuildConfig.APPLICATION_ID}").get()
            assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        }
    }
}
