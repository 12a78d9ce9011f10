/*
 * On every creation, starts sign-in on a main-thread coroutine and schedules the three reminder
 * notifications. Sign-in runs in a MainScope that the activity owns and cancels in onDestroy. A
 * returned text is shown as a toast, and a thrown exception is only logged, so a failed sign-in
 * never stops the screen. Scheduling does not wait for sign-in to finish.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.app.Activity
import android.os.Bundle
import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.ui.features.common.network.AuthRepo
import com.sylerel.medical.app.ui.features.common.network.authenticateAndStoreTokens
import com.sylerel.medical.app.ui.features.common.reminder.ReminderWorker
import com.sylerel.medical.app.utils.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The launcher, and the screen that a reminder opens. */
class ItemsListActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope.launch {
            try {
                // A fresh AuthRepo on each start reads whatever tokens are stored; only a non-null
                // result is shown to the user.
                AuthRepo(applicationContext).authenticateAndStoreTokens()?.let { MyApplication.showToast(it) }
            } catch (e: Exception) {
                // CancellationException is an Exception too, so a sign-in that is cut off by
                // onDestroy lands here and is logged as a failure.
                Log.e(TAG, e) { "Authentication failed" }
            }
        }
        // rewrite = false: reopening the app keeps the countdowns that are running.
        ReminderWorker.ReminderScheduler(this).scheduleReminders(
            title1 = getString(R.string.reminder_title_1),
            contentText1 = getString(R.string.reminder_text_1),
            title2 = getString(R.string.reminder_title_2),
            contentText2 = getString(R.string.reminder_text_2),
            title3 = getString(R.string.reminder_title_3),
            contentText3 = getString(R.string.reminder_text_3),
            rewrite = false
        )
    }

    override fun onDestroy() {
        // Cancelling the scope stops a sign-in still in flight, so that it doesn't outlive the
        // activity.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "ItemsListActivity"
    }
}
