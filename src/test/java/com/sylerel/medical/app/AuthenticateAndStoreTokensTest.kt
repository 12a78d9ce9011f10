/*
 * Runs authenticateAndStoreTokens against the stub server and against one-off local servers,
 * checking its result on success and at each failing step. On success the test expects null and
 * stored tokens. On a failure that the call detects, it expects an error text ending in a step
 * code, and it expects an exception when the reply can't be decrypted. Robolectric gives each test
 * a new application, so preferences start empty.
 */
package com.sylerel.medical.app

import com.sun.net.httpserver.HttpServer
import com.sylerel.medical.app.stubs.SignInServerStub
import com.sylerel.medical.app.ui.features.common.network.AuthRepo
import com.sylerel.medical.app.ui.features.common.network.authenticateAndStoreTokens
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AuthenticateAndStoreTokensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The prefix that every failure text is expected to start with.
     */
    private val error = app.getString(R.string.error_receiving_data)

    @Test
    fun storesTheTokensThatTheServerSent() = runBlocking {
        SignInServerStub().use { server ->
            val repo = AuthRepo(app)
            // Null is the expected result of a successful sign-in.
            assertNull(repo.authenticateAndStoreTokens())
            assertEquals(server.lastTokens, repo.accessToken to repo.refreshToken)
            // A second repo reads from preferences, so this checks the save rather than only the
            // in-memory fields.
            val stored = AuthRepo(app)
            assertEquals(server.lastTokens, stored.accessToken to stored.refreshToken)
        }
    }

    @Test
    fun eachFailedStepIsNamedAndStoresNothing() = runBlocking {
        SignInServerStub().use {
            // With no key, symmetricKeyClientAuth is null, and the result is expected to name step
            // a1.
            assertEquals("$error a1", AuthRepo(app, symmetricKey = "").authenticateAndStoreTokens())
            // A key other than the stub's, so decrypting the reply fails its tag check.
            val otherKey = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
            // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking;
            // the failed decryption is expected to surface as an exception, not as a text.
            assertThrows(Exception::class.java) {
                runBlocking { AuthRepo(app, symmetricKey = otherKey).authenticateAndStoreTokens() }
            }
        }
        // An HTTP 500 is expected to give step f1 with the response body appended.
        val result500 = answering(500, "no") { AuthRepo(app, serverUrl = it).authenticateAndStoreTokens() }
        assertEquals("$error 500 (f1): no", result500)
        // A 200 whose JSON has no encryptedResponse leaves that field null, which is expected to
        // give step a2.
        assertEquals("$error a2", answering(200, "{}") { AuthRepo(app, serverUrl = it).authenticateAndStoreTokens() })
        // None of the failed attempts may have saved a token.
        assertNull(AuthRepo(app).accessToken)
    }

    /** Runs [call] against a server of the test's own that gives every request this answer. */
    private suspend fun <T> answering(code: Int, body: String, call: suspend (String) -> T): T {
        // Port 0 lets the OS pick a free port, so these servers never clash with the stub's fixed
        // one.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "application/json")
            // body.length counts characters, which match the UTF-8 byte count only for ASCII text
            // such as the bodies used here.
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            return call("http://${server.address.hostString}:${server.address.port}/")
        } finally {
            // stop(0) shuts the server down at once, even when the call threw.
            server.stop(0)
        }
    }
}
