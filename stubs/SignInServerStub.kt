// Stand-in for the app's sign-in server, which can't be had here: a small HTTP server on this
// machine's loopback, at BuildConfig.SERVER_URL. It answers the sign-in POST with new tokens of its
// own making, as TokenResponse JSON encrypted with the shared key
// (BuildConfig.SYMMETRIC_KEY_CLIENT_AUTH): AES-GCM, the 12-byte IV in front, in Base64.
package com.sylerel.medical.app.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sylerel.medical.app.BuildConfig
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SignInServerStub : AutoCloseable {
    /** The tokens of the last reply: access, then refresh. */
    @Volatile
    var lastTokens: Pair<String, String>? = null
        private set

    private val server = URI(BuildConfig.SERVER_URL).let { url ->
        HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext(url.path + "authenticate") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val request = runCatching {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        }.getOrNull()
        if (exchange.requestMethod != "POST" || request?.has("userId") != true || !request.has("userInfo")) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val tokens = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        val json = JsonObject().apply {
            addProperty("accessToken", tokens.first)
            addProperty("refreshToken", tokens.second)
        }
        val body = JsonObject().apply { addProperty("encryptedResponse", encrypt(json.toString())) }
            .toString().toByteArray()
        lastTokens = tokens
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun encrypt(text: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val key = SecretKeySpec(Base64.getDecoder().decode(BuildConfig.SYMMETRIC_KEY_CLIENT_AUTH), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    override fun close() = server.stop(0)
}
