/*
 * Declares the one sign-in call for Retrofit: a POST to "authenticate", relative to the base URL,
 * with AuthData sent as JSON and the reply parsed into AuthResponse.
 */
package com.sylerel.medical.app.ui.features.common.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("authenticate")
    suspend fun authenticate(@Body authData: AuthData): Response<AuthResponse>
}

data class AuthData(val userId: String, val appId: Int, val userInfo: String)

/** The sign-in reply: TokenResponse JSON, encrypted with the client's symmetric key. */
data class AuthResponse(val encryptedResponse: String?)
