/*
 * Checks ReminderWorker and its scheduler through a WorkManager made fresh for each test. It
 * expects three things: a reminder appears as a notification after a day of simulated time;
 * scheduling with rewrite false keeps pending work, while rewrite true replaces it; and the worker
 * succeeds but posts nothing when its input or the notification permission is missing. Work runs
 * on WorkManager's own threads, so results are awaited with waitUntil.
 */
package com.sylerel.medical.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.workDataOf
import com.sylerel.medical.app.ui.features.common.reminder.ReminderWorker
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created as a field, ahead of each test body, so every test starts with no leftover work.
     */
    private val workManager = freshWorkManager(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun firstReminderIsPostedADayAfterTheStart() {
        // Granted first because, from Android 13 on, posting notifications needs
        // POST_NOTIFICATIONS.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Robolectric.buildActivity(ItemsListActivity::class.java).setup()
        // Moves the main looper's simulated clock a day ahead, which the test expects to make the
        // first reminder due without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24))
        // Exactly one is expected: the later reminders should still be pending at this point.
        waitUntil { notifications.size() == 1 }

        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.reminder_title_1), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.reminder_text_1), notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification is expected to reopen ItemsListActivity.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ItemsListActivity::class.java.name, opens.component!!.className)
    }

    @Test
    fun rewriteFalseKeepsAPendingReminderAndRewriteTrueReplacesIt() {
        val scheduler = ReminderWorker.ReminderScheduler(app)
        fun schedule(rewrite: Boolean) =
            scheduler.scheduleReminders("t1", "c1", 24, "t2", "c2", 48, "t3", "c3", 96, rewrite)
        // Finished jobs, cancelled ones included, are left out, so the id found is that of the job
        // still waiting.
        fun pendingFirst() = workManager.getWorkInfosByTag("reminder_1_${BuildConfig.APPLICATION_ID}").get()
            .single { !it.state.isFinished }.id

        schedule(rewrite = false)
        val first = pendingFirst()
        schedule(rewrite = false)
        // The same id shows that the second call without rewrite left the queued job alone.
        assertEquals(first, pendingFirst())
        schedule(rewrite = true)
        // A new id shows that rewrite true put a new job in its place.
        assertNotEquals(first, pendingFirst())
    }

    @Test
    fun workerSucceedsAndPostsNothingWithoutInputOrPermission() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // No input data at all, yet the worker is expected to report success.
        assertEquals(SUCCEEDED, run(OneTimeWorkRequestBuilder<ReminderWorker>().build()))
        // Now the permission is taken away and full input is given; success is still expected.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val input = workDataOf(ReminderWorker.KEY_TITLE to "title", ReminderWorker.KEY_CONTENT_TEXT to "text")
        assertEquals(SUCCEEDED, run(OneTimeWorkRequestBuilder<ReminderWorker>().setInputData(input).build()))
        // Neither run may have posted a notification.
        assertEquals(0, notifications.size())
    }

    private fun run(request: OneTimeWorkRequest): WorkInfo.State? {
        workManager.enqueue(request)
        // The id was just enqueued, so the lookup is expected to find it.
        waitUntil { workManager.getWorkInfoById(request.id).get()!!.state.isFinished }
        return workManager.getWorkInfoById(request.id).get()?.state
    }
}
