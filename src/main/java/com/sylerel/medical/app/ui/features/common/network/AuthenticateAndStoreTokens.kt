/*
 * Asks the server for tokens via apiService.authenticate, decrypts the encrypted payload of a
 * successful reply with symmetricKeyClientAuth, parses it with TokenResponse.fromJson and stores
 * both tokens with saveAndSetTokens. It returns null on success and otherwise a localized error
 * message, so callers should treat any non-null result as failure.
 */
package com.sylerel.medical.app.ui.features.common.network

import com.sylerel.medical.app.BuildConfig
import com.sylerel.medical.app.R
import com.sylerel.medical.app.data.models.StaticData
import com.sylerel.medical.app.utils.CryptoUtils
import com.sylerel.medical.app.utils.Log

suspend fun AuthRepo.authenticateAndStoreTokens(): String? {
    if (Log.isLevelEnabled(Log.DEBUG)) Log.d("Network", "=== Starting authentication ===")

    val authData = AuthData(
        userId = BuildConfig.APPLICATION_ID,
        appId = 16003016,
        userInfo = StaticData.userId
    )

    if (Log.isLevelEnabled(Log.DEBUG)) Log.d("Network", "Authentication req data: $authData")
    val response = apiService.authenticate(authData)
    if (Log.isLevelEnabled(Log.DEBUG)) Log.d("Network", "Authentication response: ${response.isSuccessful}")

    // Each failure gives the shared error text with its own suffix: "a1" when no key is held, "a2"
    // when the body has no encrypted payload, or the HTTP code, "(f1)" and the error body when the
    // request is rejected.
    return if (response.isSuccessful) {
        val key = symmetricKeyClientAuth
        if (Log.isLevelEnabled(Log.DEBUG)) Log.d("Network", "Symmetric key size: ${key?.size}")
        if (key == null) {
            getString(R.string.error_receiving_data) + " a1"
        } else {
            val encryptedResp = response.body()?.encryptedResponse

            if (Log.isLevelEnabled(Log.DEBUG)) Log.d("Network", "Encrypted response: $encryptedResp")
            // Tokens are saved only after decryption and parsing both return normally, so an
            // exception there leaves the stored tokens unchanged.
            if (encryptedResp != null) {
                val decryptedJson = CryptoUtils.decrypt(encryptedResp, key)

                val tokenResponse = TokenResponse.fromJson(decryptedJson)
                saveAndSetTokens(tokenResponse.accessToken, tokenResponse.refreshToken)
                if (Log.isLevelEnabled(Log.DEBUG)) Log.d("Network", "Token received")

                null // успешно
            } else {
                "${getString(R.string.error_receiving_data)} a2"
            }
        }
    } else {
        "${getString(R.string.error_receiving_data)} ${response.code()} (f1): ${response.errorBody()?.string()}"
    }
}
