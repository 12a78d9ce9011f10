/*
 * Delivers reminder notifications in the background: ReminderWorker reads a title and text from
 * its input data and posts them as a notification that opens ItemsListActivity. The nested
 * ReminderScheduler builds three one-time requests with delays of hours, passing the texts under
 * KEY_TITLE and KEY_CONTENT_TEXT, which doWork reads back. Each request uses one name as both its
 * tag and its unique work name. With rewrite set to false, a reminder is enqueued only when no
 * unfinished work with its tag exists, so calling again does not restart pending timers.
 */
package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.sylerel.medical.app.BuildConfig
import com.sylerel.medical.app.R
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import com.sylerel.medical.app.utils.Log

import java.util.concurrent.TimeUnit

class ReminderWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    private val notificationManager = NotificationManagerCompat.from(context)
    /**
     * On API 26 and above, the builder must use the same id that createNotificationChannel
     * registers, or the notification has no channel.
     */
    private val channelId = "reminder_channel_${BuildConfig.APPLICATION_ID}"

    companion object {
        private const val TAG = "ReminderWorker"
        /**
         * All three reminders share this id, so a later reminder replaces an earlier one that is
         * still showing.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * Delays are in hours; with the defaults, reminders fire 24, 48 and 96 hours after
         * scheduling, each measured from the call and not from the previous reminder.
         */
        private const val REMINDER_1 = 24 // часы
        private const val REMINDER_2 = 48 // часы
        private const val REMINDER_3 = 96 // часы
        /**
         * Each name is both the tag searched by isScheduleExists and cancelAllWorkByTag and the
         * unique work name passed to enqueueUniqueWork.
         */
        private const val REMINDER_NAME_1 = "reminder_1_${BuildConfig.APPLICATION_ID}"
        private const val REMINDER_NAME_2 = "reminder_2_${BuildConfig.APPLICATION_ID}"
        private const val REMINDER_NAME_3 = "reminder_3_${BuildConfig.APPLICATION_ID}"

        // Определяем флаг в зависимости от версии Android
        private val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        /**
         * Input data keys written by scheduleReminders and read by doWork, so the two must stay in
         * step.
         */
        const val KEY_TITLE = "title"
        const val KEY_CONTENT_TEXT = "content_text"
    }

    /**
     * If either text is missing, nothing is shown but the work still succeeds; an exception
     * returns failure, which WorkManager does not retry.
     */
    override fun doWork(): Result {
        if (Log.isLevelEnabled(Log.DEBUG)) Log.d(TAG, "ReminderWorker started")
        return try {
            val title = inputData.getString(KEY_TITLE)
            val contentText = inputData.getString(KEY_CONTENT_TEXT)

            if (title != null && contentText != null) {
                createNotificationChannel()
                showNotification(title, contentText)
            }
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, e) { "Failed to show reminder notification" }
            Result.failure()
        }
    }

    /**
     * Registering an existing channel id again on every run is allowed by the platform and only
     * updates its name and description; below API 26 channels do not exist and the method does
     * nothing.
     */
    private fun createNotificationChannel() {
        if (Log.isLevelEnabled(Log.DEBUG)) Log.d(TAG, "createNotificationChannel() called")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                applicationContext.getString(R.string.reminder_notification_channel_name),
                IMPORTANCE_DEFAULT
            ).apply {
                description =
                    applicationContext.getString(R.string.reminder_notification_channel_description)
                setShowBadge(false)
                // A null sound makes notifications on this channel silent on API 26 and above.
                setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String, contentText: String) {
        if (Log.isLevelEnabled(Log.DEBUG)) Log.d(TAG, "showNotification() called with title=$title")
        try {
            val intent = Intent(applicationContext, ItemsListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }


            val pendingIntent =
                PendingIntent.getActivity(applicationContext, 0, intent, PENDING_INTENT_FLAGS)

            val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(applicationContext, channelId)
            } else {
                // Before API 26 there are no channels, so priority and defaults are set on the
                // builder instead.
                NotificationCompat.Builder(applicationContext)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
            }

            val notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)

                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

            // Without the notification permission, the notification is dropped silently and doWork
            // still reports success.
            if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
        } catch (e: Throwable) {
            Log.e(TAG, e) { "showNotification() failed" }
        }
    }

    /**
     * A nested class rather than an inner one, so it has no worker instance and uses only the
     * companion constants.
     */
    class ReminderScheduler(context: Context) {
        private val workManager = WorkManager.getInstance(context)

        private fun cancelExistingReminders() {
            if (Log.isLevelEnabled(Log.DEBUG)) Log.d(TAG, "cancelExistingReminders() called")
            workManager.cancelAllWorkByTag(REMINDER_NAME_1)
            workManager.cancelAllWorkByTag(REMINDER_NAME_2)
            workManager.cancelAllWorkByTag(REMINDER_NAME_3)
        }

        /**
         * get() blocks the calling thread until WorkManager answers; any error returns false,
         * which leads the caller to enqueue the reminder again.
         */
        private fun isScheduleExists(workName: String): Boolean {
            val workInfos = workManager.getWorkInfosByTag(workName)
            return try {

                val list = workInfos.get()
                (list.isNotEmpty()
                        && list.any { !it.state.isFinished }
                        ).also {
                        if (Log.isLevelEnabled(Log.DEBUG)) Log.d(
                        TAG,
                        "isScheduleExists() -> $it"
                    )}
            } catch (e: Exception) {
                Log.e(TAG, "Error checking schedule existence: ${e.message}")
                false
            }
        }

        fun scheduleReminders(
            title1: String,
            contentText1: String,
            intervalHours1: Int = REMINDER_1,
            title2: String,
            contentText2: String,
            intervalHours2: Int = REMINDER_2,
            title3: String,
            contentText3: String,
            intervalHours3: Int = REMINDER_3,
            rewrite: Boolean
        ) {
            // Cancelling by tag first ensures that older work carrying the same tag but under
            // another unique name is also removed.
            if (rewrite) cancelExistingReminders()

            val data1 = workDataOf(
                KEY_TITLE to title1,
                KEY_CONTENT_TEXT to contentText1
            )
            val data2 = workDataOf(
                KEY_TITLE to title2,
                KEY_CONTENT_TEXT to contentText2
            )
            val data3 = workDataOf(
                KEY_TITLE to title3,
                KEY_CONTENT_TEXT to contentText3
            )

            // NOT_REQUIRED lets reminders fire offline.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()


            val workRequest1 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours1.toLong(), TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(data1)
                .addTag(REMINDER_NAME_1)
                .build()

            val workRequest2 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours2.toLong(), TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(data2)
                .addTag(REMINDER_NAME_2)
                .build()

            val workRequest3 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours3.toLong(), TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInputData(data3)
                .addTag(REMINDER_NAME_3)
                .build()


            listOf(
                REMINDER_NAME_1 to workRequest1,
                REMINDER_NAME_2 to workRequest2,
                REMINDER_NAME_3 to workRequest3
            ).forEach { (workName, workRequest) ->

                if (rewrite || !isScheduleExists(workName)) {
                    workManager.enqueueUniqueWork(
                        workName,
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )
                }
            }
            if (Log.isLevelEnabled(Log.DEBUG)) Log.d("ReminderScheduler", "scheduleReminders() finished")
        }
    }
}
