/*
 * Gives one id per installation. The id is read from private preferences, or else made as a random
 * UUID and saved there, and the lazy delegate then keeps it in memory for the life of the process.
 */
package com.sylerel.medical.app.data.models

import android.content.Context
import com.sylerel.medical.app.application.MyApplication
import java.util.UUID

object StaticData {
    /** This installation's id: made on first use, then kept in the app's preferences. */
    val userId: String by lazy {
        // Relies on MyApplication.onCreate having run first, as appContext is lateinit.
        val prefs = MyApplication.appContext.getSharedPreferences("static_data", Context.MODE_PRIVATE)
        prefs.getString("user_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("user_id", it).apply() }
    }
}
