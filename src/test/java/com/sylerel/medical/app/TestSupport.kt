/*
 * Helpers shared by the Robolectric tests: a bounded poll that keeps driving the main looper, and
 * a reset of WorkManager's process-wide instance so that each test gets one bound to its own
 * application.
 */
package com.sylerel.medical.app

import android.content.Context
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for 10 s at most: sign-in and WorkManager use other threads. */
fun waitUntil(done: () -> Boolean) {
    // 500 rounds with a 20 ms sleep each give the 10 s bound; each round first idles the looper,
    // so that posted callbacks run before done is checked.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/**
 * WorkManager keeps its instance in statics, which outlive the Application of an earlier test; this
 * drops it, so that this test's MyApplication initialises one as at a real start.
 */
fun freshWorkManager(app: Context): WorkManager {
    WorkManagerImpl.setDelegate(null)
    // Clears the cached default instance by reflection, together with the delegate above, so that
    // no instance from an earlier test is left.
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    // With no instance left, getInstance asks the application, which is a Configuration.Provider,
    // and initialises WorkManager on demand.
    return WorkManager.getInstance(app)
}
