/*
 * Checks that every AuthNetwork async call maps each kind of failure to the same ApiError variant.
 * One local HttpServer answers with whatever the reply pair currently holds, so the test changes
 * the reply between rounds. A bound ServerSocket gives the timeout case, and closedPort gives a
 * refused connection. expect sets the base URL, runs all calls together and checks each failure
 * with a predicate.
 */
package com.seldaro.auth.account

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.admin.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.network.*
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class AccountErrorMappingTest {
    /**
     * Marked volatile because the server's own thread reads it while the test thread changes it
     * between rounds. It starts as a 500 reply, which the first round uses.
     */
    @Volatile private var reply = 500 to """{"code":"boom","message":"Boom"}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = reply.second.toByteArray()
            ex.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * The connection completes in the OS backlog but nothing reads it, so only the client's
     * timeout can end the request.
     */
    private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress()) // accepts, never answers
    /**
     * The host's base URL is the fixed-reply server, which expect uses unless it is given another
     * URL.
     */
    private val host = TestHost("http://127.0.0.1:${server.address.port}")

    @AfterEach
    fun tearDown() { host.close(); server.stop(0); silent.close() }

    @Test
    fun `an HTTP error, a blank or undecodable body, a timeout and a refused connection map to their ApiError`() = runBlocking {
        val net = AuthNetwork.shared()
        val calls = mapOf<String, suspend () -> Result<*>>(
            "login" to { net.loginAsync(AuthRequest()) },
            "register" to { net.registerAsync("st_x", AuthRequest()) },
            "checkAccount" to { net.checkAccountAsync(CheckAccountRequest()) },
            "getUser" to { net.getUserAsync(GetUserRequest()) },
            "updateProfile" to { net.updateProfileAsync(UpdateUserProfileRequest()) },
            "verifyPassword" to { net.verifyPasswordAsync(VerifyPasswordRequest()) },
            "setPassword" to { net.setPasswordAsync(SetPasswordRequest()) },
            "sendReset" to { net.sendPasswordResetOtpAsync(SendPasswordResetOtpRequest()) },
            "verifyReset" to { net.verifyPasswordResetOtpAsync(VerifyPasswordResetOtpRequest()) },
            "toggle2fa" to { net.toggleTwoFactorAsync(ToggleTwoFactorRequest(true)) },
            "complete2fa" to { net.completeTwoFactorAsync(CompleteTwoFactorRequest()) },
            "language" to { net.retrieveLanguageAsync(LanguageRequest()) },
            "revoke" to { net.revokeToken("at_x") }, // reads no body on a 2xx
        )
        // Sets the base URL before any call starts, so every call in a round goes to the same
        // place.
        suspend fun expect(case: String, url: String = host.baseUrl, withBody: Boolean = false, ok: (Throwable?) -> Boolean) {
            SeldaroConfig.shared().baseUrl = url
            // revoke is left out of the blank-body and undecodable-body rounds: on a 2xx it never
            // decodes a body, so it would succeed.
            val run = calls.filterKeys { !withBody || it != "revoke" }
            // Every call is started with async before any is awaited, so a round costs about as
            // long as its slowest call.
            val errors = run.map { (name, call) -> async { name to call().exceptionOrNull() } }.awaitAll()
            // The message names the round and the call, so a failure shows which mapping broke.
            errors.forEach { (name, e) -> assertTrue(ok(e), "$case: $name gave $e") }
        }

        expect("HTTP error") { it is ApiError.Server && it.code == "boom" && it.httpStatus == 500 }
        reply = 200 to ""
        // A 200 with an empty body must become empty_response, not a success.
        expect("blank body", withBody = true) { it is ApiError.Server && it.code == "empty_response" }
        reply = 200 to "<html>not json</html>"
        expect("undecodable body", withBody = true) { it is ApiError.Server && it.code == "decode_error" }
        // The socket accepts the connection but never answers, so the client times out.
        expect("timeout", "http://127.0.0.1:${silent.localPort}") { it is ApiError.Timeout }
        // closedPort returns a port that was just released, so the connection is refused.
        expect("refused", "http://127.0.0.1:${closedPort()}") { it is ApiError.Network && it.code == "network_error" }
    }
}
