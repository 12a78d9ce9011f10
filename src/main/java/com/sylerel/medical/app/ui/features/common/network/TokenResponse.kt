/*
 * Turns the decrypted sign-in JSON into the token pair with Gson; Gson does not enforce Kotlin's
 * non-null types, so a missing field arrives here as null.
 */
package com.sylerel.medical.app.ui.features.common.network

import com.google.gson.Gson

data class TokenResponse(val accessToken: String, val refreshToken: String) {
    companion object {
        fun fromJson(json: String): TokenResponse = Gson().fromJson(json, TokenResponse::class.java)
    }
}
