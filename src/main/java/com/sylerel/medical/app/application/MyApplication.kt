/*
 * Keeps the application context in a static field, so that code with no Context of its own, such
 * as StaticData and showToast, can reach it. It also hands WorkManager its configuration when
 * WorkManager is first asked for.
 */
package com.sylerel.medical.app.application

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.work.Configuration

class MyApplication : Application(), Configuration.Provider {
    // WorkManager is initialised on demand from here: no manifest merge registers its initializer.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Set in Application.onCreate, which runs before any activity; since appContext is
        // lateinit, reading it before this line throws UninitializedPropertyAccessException.
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context

        fun showToast(text: String) = Toast.makeText(appContext, text, Toast.LENGTH_LONG).show()
    }
}
