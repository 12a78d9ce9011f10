/*
 * Thin wrappers over android.util.Log that write under the caller's tag, while isLevelEnabled
 * checks only the single app tag. The throwable variant takes its message as a lambda and
 * evaluates it on every call.
 */
package com.sylerel.medical.app.utils

/** The app's logging, over android.util.Log; a level is enabled when the app's tag is loggable at it. */
object Log {
    private const val APP_TAG = "SylerelMedical"
    const val DEBUG = android.util.Log.DEBUG

    fun isLevelEnabled(level: Int): Boolean = android.util.Log.isLoggable(APP_TAG, level)

    fun d(tag: String, msg: String) = android.util.Log.d(tag, msg)

    fun e(tag: String, msg: String) = android.util.Log.e(tag, msg)

    fun e(tag: String, throwable: Throwable, msg: () -> String) = android.util.Log.e(tag, msg(), throwable)
}
