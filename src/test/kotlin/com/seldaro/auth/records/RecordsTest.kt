/*
 * Drives the OTP, account-deletion and consent clients against a SeldaroStubServer, so each
 * assertion pins how a client turns a known stub reply or error into its result. Each test gets
 * its own server and TestHost, and tearDown closes the host before it stops the server. The
 * deletion and consent tests sign in first, because the stub answers those routes with 401 unless
 * a live bearer token is sent.
 */
package com.seldaro.auth.records

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.eventually
import com.seldaro.auth.signIn
import com.seldaro.auth.feature.accountdeletion.AccountDeletionNetwork
import com.seldaro.auth.feature.consent.ConsentNetwork
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.model.ConsentType.MARKETING
import com.seldaro.core.feature.compliance.model.ConsentType.TERMS_OF_SERVICE
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class RecordsTest {
    /**
     * The stub's sessions expire at issue time plus this TTL, and 172,800,000 ms is 48 hours.
     */
    private val stub = SeldaroStubServer().apply { accessTokenTtlMillis = 172_800_000 }.start()
    private val host = TestHost(stub.baseUrl)

    @AfterEach
    fun tearDown() {
        host.close()
        stub.stop()
    }

    @Test
    fun `an SMS OTP is sent and verified, a wrong code is not`() = runBlocking {
        val otp = OtpNetwork.shared()
        // The stub keys SMS codes by dialCode followed by mobile, so this code is read back below
        // under "+447700900123".
        val sent = otp.sendOtpAsync(SendOtpRequest(mobile = "7700900123", dialCode = "+44")).getOrThrow()
        val request = VerifyOtpRequest(otpId = sent.otpId, otp = "x", mobile = "7700900123", dialCode = "+44")
        // The stub answers a wrong code with HTTP 200 and "FAILED", so getOrThrow succeeds and
        // only verified shows the miss. It also keeps the otpId on a miss, so the retry with the
        // right code can still pass.
        assertFalse(otp.verifyOtpAsync(request).getOrThrow().verified)
        assertTrue(otp.verifyOtpAsync(request.copy(otp = stub.lastOtp("+447700900123"))).getOrThrow().verified)
    }

    @Test
    fun `the EMAIL channel goes to the email routes, and the callback forms report results and failures`() {
        val otp = OtpNetwork.shared()
        val results = CopyOnWriteArrayList<Any>()
        otp.sendOtp(SendOtpRequest(channel = "EMAIL", email = "ada@example.com")) { results += it }
        eventually { results.size == 1 }
        // The stub's SMS route refuses a request that has no mobile, so a code readable under the
        // bare address shows that the EMAIL channel reached the email route.
        val verify = VerifyOtpRequest(channel = "EMAIL", email = "ada@example.com", otp = stub.lastOtp("ada@example.com"))
        otp.verifyOtp(verify) { results += it }
        eventually { results.size == 2 }
        assertTrue((results[1] as VerifyOtpResponse).verified)

        otp.sendOtp(SendOtpRequest(dialCode = "+44")) { results += it } // no mobile: the SMS route refuses it
        eventually { results.size == 3 }
        // The stub's 400 reaches the callback as a response, not as an exception, and its message
        // is "Failed: " followed by the server's message.
        assertEquals(SendOtpResponse(message = "Failed: mobile is required"), results[2])
        SeldaroConfig.shared().baseUrl = "http://127.0.0.1:1" // nothing listens there
        otp.verifyOtp(verify) { results += it }
        eventually { results.size == 4 }
        val failed = results[3] as VerifyOtpResponse
        assertTrue(failed.message.startsWith("Failed: ") && !failed.success)
    }

    @Test
    fun `an account deletion request is listed, then cancelled`() = runBlocking {
        AuthHandler.shared().checkIfLoggedIn().also { signIn() }
        val net = AccountDeletionNetwork.shared()
        val created = net.createAsync("moving on").getOrThrow().payload!!
        assertEquals("PENDING", created.status)
        assertEquals(listOf(created), net.retrieveAsync().getOrThrow().payload)
        // The stub swaps a CANCELLED copy into the user's list in place of the record, so the
        // listing below still holds exactly one entry.
        assertEquals("CANCELLED", net.cancelAsync(created.id).getOrThrow().payload!!.status)
        assertEquals("CANCELLED", net.retrieveAsync().getOrThrow().payload!!.single().status)
        // For an id that is not in the user's list, the stub answers 404 not_found, and the client
        // returns it as a failed Result holding ApiError.Server.
        val error = net.cancelAsync("del_unknown").exceptionOrNull() as ApiError.Server
        assertEquals("not_found" to 404, error.code to error.httpStatus)
    }

    @Test
    fun `consents are granted, revoked and listed for the configured app id, all or by type`() = runBlocking {
        AuthHandler.shared().checkIfLoggedIn().also { signIn() }
        val net = ConsentNetwork.shared()
        assertEquals("GRANTED", net.grantConsentAsync(TERMS_OF_SERVICE, "signup").getOrThrow().payload!!.status)
        net.grantConsentAsync(MARKETING).getOrThrow()
        assertEquals("REVOKED", net.revokeConsentAsync(MARKETING).getOrThrow().payload!!.status)

        val all = net.retrieveConsentsAsync().getOrThrow().payload!!
        // Revoking keeps the consent's id and its place in the stub's insertion-ordered map, so
        // marketing stays second after it is revoked.
        assertEquals(listOf("terms_of_service" to "GRANTED", "marketing" to "REVOKED"), all.map { it.consentType to it.status })
        assertEquals(listOf("REVOKED"), net.retrieveConsentsAsync(MARKETING).getOrThrow().payload!!.map { it.status })
        SeldaroClientConfig.appId = "other-app"
        // The stub filters consents by the app id in the request, so under another app id the same
        // user has none.
        assertEquals(emptyList<Any>(), net.retrieveConsentsAsync().getOrThrow().payload)
    }
}
