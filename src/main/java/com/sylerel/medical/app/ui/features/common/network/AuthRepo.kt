/*
 * Gathers what sign-in needs: a Retrofit client for the given base URL with Gson conversion, the
 * reply key decoded from Base64, and the token pair, held both in memory and in the private "auth"
 * preferences. The constructor arguments default to BuildConfig, and the tests swap the URL or the
 * key through them. Tokens are read from preferences only once, at construction, so a repo made
 * before a save keeps the old values; saveAndSetTokens updates both copies together.
 */
package com.sylerel.medical.app.ui.features.common.network

import android.content.Context
import android.util.Base64
import com.sylerel.medical.app.BuildConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthRepo(
    private val context: Context,
    serverUrl: String = BuildConfig.SERVER_URL,
    private val symmetricKey: String = BuildConfig.SYMMETRIC_KEY_CLIENT_AUTH
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Retrofit's baseUrl rejects a URL whose path does not end in a slash, so serverUrl must end
     * with "/".
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(serverUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /** The key that the server's reply is decrypted with; null when the build gives none. */
    val symmetricKeyClientAuth: ByteArray?
        get() = symmetricKey.takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) }

    var accessToken: String? = prefs.getString(KEY_ACCESS_TOKEN, null)
        private set
    var refreshToken: String? = prefs.getString(KEY_REFRESH_TOKEN, null)
        private set

    fun saveAndSetTokens(accessToken: String, refreshToken: String) {
        // apply writes to disk in the background, but SharedPreferences in the same process sees
        // the new values at once, so a second AuthRepo built right after this call reads them.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
        this.accessToken = accessToken
        this.refreshToken = refreshToken
    }

    fun getString(resId: Int): String = context.getString(resId)

    private companion object {
        const val PREFS_NAME = "auth"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
