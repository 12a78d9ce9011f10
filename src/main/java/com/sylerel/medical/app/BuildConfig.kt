/*
 * Fixed settings read as compile-time constants: AuthRepo takes the server URL and the reply key
 * as its defaults, and the tests build reminder tags from the application id.
 */
package com.sylerel.medical.app

/** The build settings that Gradle would generate; no Gradle builds this project. */
object BuildConfig {
    const val APPLICATION_ID = "com.sylerel.medical.app"

    /** The sign-in server: the stand-in in stubs/, on this machine's loopback. */
    const val SERVER_URL = "http://127.0.0.1:18443/"

    /** The AES key, in Base64, that the sign-in server encrypts its reply with; empty for none. */
    const val SYMMETRIC_KEY_CLIENT_AUTH = "FWeTG5+FHMUgK0+WDPVzjBEhmAKHOtjqTwu/U7l7Ay0="
}
