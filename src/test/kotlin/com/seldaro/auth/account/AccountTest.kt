/*
 * Drives AuthNetwork, OtpNetwork, the email-password provider and AuthViewModel against a fresh
 * stub server in each test. The init block runs checkIfLoggedIn and registers the email-password
 * provider before each test, so later requests carry whatever bearer the handler holds. Helpers
 * sign up, sign in and verify an SMS code read back from the stub. With them the tests cover
 * registration, sessions, passwords, two-factor sign-in and language downloads. The localization
 * tests check both the UserDefaults entry and the view model's flow.
 */
package com.seldaro.auth.account

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.admin.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.network.*
import com.seldaro.core.feature.locale.Localization
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.net.ServerSocket

/** Account calls, passwords, two-factor and localization, against the stand-in. */
class AccountTest {
    private val stub = SeldaroStubServer().start()
    private val host = TestHost(stub.baseUrl)
    private val net = AuthNetwork.shared()

    init {
        AuthHandler.shared().checkIfLoggedIn() // what a host does at launch: installs the session's bearer
        // Registered so that signIn can find the "email_password" id.
        AuthProviderManager.register(EmailPasswordProvider())
    }

    @AfterEach
    fun tearDown() { host.close(); stub.stop() }

    /**
     * Returns the Result without throwing, so the password tests can check that a sign-in fails.
     */
    private suspend fun signIn(email: String, password: String) =
        AuthProviderManager.signIn("email_password", mapOf("email" to email, "password" to password))

    private suspend fun signUpAndIn(email: String, password: String) {
        // getOrThrow makes a failed sign-up fail the test before the sign-in is tried.
        EmailPasswordProvider().signUp(mapOf("email" to email, "password" to password, "name" to "Eve")).getOrThrow()
        signIn(email, password).getOrThrow()
    }

    /** Verifies an SMS OTP for the number: a session for a known number, a signup token for a new one. */
    private suspend fun verifyOtp(mobile: String) = OtpNetwork.shared().run {
        // The stub files the code under the dial code followed by the number: "+44" and
        // "7700900123" give "+447700900123".
        val otpId = sendOtpAsync(SendOtpRequest(mobile, "+44")).getOrThrow().otpId
        verifyOtpAsync(VerifyOtpRequest(otpId, stub.lastOtp("+44$mobile"), mobile, "+44")).getOrThrow()
    }

    @Test
    fun `account calls return what the server computed`() = runBlocking {
        // A null signup token registers under the current bearer. The result is flagged as a new
        // user and holds the session fields used below.
        val reg = net.registerAsync(null, AuthRequest("7700900123", "+44", "Ada")).getOrThrow()
        val user = reg.payload!!
        assertTrue(reg.isNewUser)
        assertEquals("7700900123", user.mobile)
        // Looking up the same mobile and dial code returns the registered user. An unknown email
        // is reported as a new user.
        assertEquals(user, net.checkAccountAsync(CheckAccountRequest(mobile = "7700900123", dialCode = "+44")).getOrThrow().payload)
        assertTrue(net.checkAccountAsync(CheckAccountRequest(email = "nobody@example.com")).getOrThrow().isNewUser)

        // The session is stored here by hand, so the next getUser and updateProfile calls run as
        // this user.
        AuthHandler.shared().storeSession(user, reg.token!!, reg.refreshToken!!, reg.expiresAt!!)
        assertEquals(user, net.getUserAsync(GetUserRequest(user.id)).getOrThrow().payload)
        assertEquals("Ada L", net.updateProfileAsync(UpdateUserProfileRequest(user.id, name = "Ada L")).getOrThrow().payload!!.name)

        // A code for the number is verified before the login by mobile.
        verifyOtp("7700900123")
        val login = net.loginAsync(AuthRequest("7700900123", "+44")).getOrThrow()
        // Login returns the renamed profile, so the update was kept at the server.
        assertEquals(user.copy(name = "Ada L"), login.payload)
        assertFalse(login.token.isNullOrEmpty())
    }

    @Test
    fun `a signup token is sent instead of the session's bearer token`() = runBlocking {
        signUpAndIn("eve@example.com", "pw")
        // Eve stays signed in, but the signup token for the new number is passed to register.
        val signupToken = verifyOtp("7700900456").token
        val reg = net.registerAsync(signupToken, AuthRequest(name = "Bob")).getOrThrow()
        // The account gets the OTP's number, so the signup token, not Eve's session, decided who
        // was registered.
        assertEquals("7700900456", reg.payload!!.mobile)
    }

    @Test
    fun `passwords are verified, set, and reset with the emailed code`() = runBlocking {
        val email = "eve@example.com"
        signUpAndIn(email, "old")
        // Only the current password passes.
        assertTrue(net.verifyPasswordAsync(VerifyPasswordRequest("old")).isSuccess)
        assertTrue(net.verifyPasswordAsync(VerifyPasswordRequest("other")).isFailure)

        net.setPasswordAsync(SetPasswordRequest("new")).getOrThrow()
        // After the change, the old password no longer signs in.
        assertTrue(signIn(email, "old").isFailure)
        assertTrue(signIn(email, "new").isSuccess)

        net.sendPasswordResetOtpAsync(SendPasswordResetOtpRequest(email)).getOrThrow()
        // A wrong code is rejected. The code read from the stub then sets the password to "reset".
        assertTrue(net.verifyPasswordResetOtpAsync(VerifyPasswordResetOtpRequest(email, "wrong", "reset")).isFailure)
        net.verifyPasswordResetOtpAsync(VerifyPasswordResetOtpRequest(email, stub.lastOtp(email), "reset")).getOrThrow()
        assertTrue(signIn(email, "reset").isSuccess)
    }

    @Test
    fun `with two-factor on, a sign-in is a challenge that the code completes`() = runBlocking {
        signUpAndIn("eve@example.com", "pw")
        // Turned on under the signed-in session.
        net.toggleTwoFactorAsync(ToggleTwoFactorRequest(enabled = true)).getOrThrow()
        val token = AuthHandler.shared().accessToken
        assertNotNull(signIn("eve@example.com", "pw").getOrThrow().twoFactorChallenge) // re-authentication keeps the session
        // The access token is unchanged after the re-authentication.
        assertEquals(token, AuthHandler.shared().accessToken)
        AuthHandler.shared().logout()

        // With nobody signed in, the same sign-in returns only a challenge and stores no user.
        val challenge = signIn("eve@example.com", "pw").getOrThrow().twoFactorChallenge!!
        assertFalse(AuthHandler.shared().isLoggedIn())
        assertNull(AuthHandler.shared().getLoggedInUser())

        // The stub files the code by challenge id. Sending it back turns the challenge into a full
        // session.
        val session = net.completeTwoFactorAsync(CompleteTwoFactorRequest(challenge.challengeId, stub.lastTwoFactorCode(challenge.challengeId))).getOrThrow()
        assertEquals("eve@example.com", session.payload!!.email)
        assertFalse(session.token.isNullOrEmpty())
    }

    /**
     * downloadLanguage launches its work on the view model's scope, so the helper waits for the
     * scope job's direct children to finish.
     */
    private fun download(vm: AuthViewModel, code: String) = runBlocking {
        vm.downloadLanguage(code)
        vm.scope.coroutineContext.job.children.forEach { it.join() }
    }

    /**
     * The persisted localization, as the JSON stored under "Localization".
     */
    private fun stored() = UserDefaults.shared().retrieve("Localization")

    @Test
    fun `the downloaded localization is stored and emitted`() {
        val vm = AuthViewModel()
        download(vm, "fr")
        // The French strings the stub serves for "fr".
        val fr = Localization("fr", mapOf("welcome" to "Bienvenue", "sign_in" to "Se connecter"))
        assertEquals(fr, AppJson.json.decodeFromString(Localization.serializer(), stored()))
        assertEquals(fr, vm.repository.localization.value)
    }

    @Test
    fun `an unknown language code or a failed download changes nothing`() {
        val vm = AuthViewModel()
        // The stub has no "xx" language. The next download goes to a refused port.
        download(vm, "xx")
        SeldaroConfig.shared().baseUrl = "http://127.0.0.1:${closedPort()}"
        download(vm, "en")
        // Neither download wrote the stored entry.
        assertEquals("", stored())
        // The flow still holds a default Localization.
        assertEquals(Localization(), vm.repository.localization.value)
    }
}

/** A port nothing listens on: connections to it are refused. */
internal fun closedPort() = ServerSocket(0).use { it.localPort }
