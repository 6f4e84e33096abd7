/*
 * Signs in through each provider registered with AuthProviderManager against a stub, checking both
 * the AuthResult and the session that AuthHandler holds afterwards. assertStored requires a
 * non-empty access token equal to the handler's, and a logged-in user with the result's user id.
 * assertSignedOut requires neither a login nor a token. The tests cover social-token sign-ins,
 * missing parameters, magic links, passkeys, phone OTP with its signup step, and wrong
 * credentials, which must leave an existing session unchanged.
 */
package com.seldaro.auth.provider

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.provider.PasskeyProvider.ChallengeType
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProviderSignInTest {
    private val stub = SeldaroStubServer().start()
    private val host = TestHost(stub.baseUrl).also { AuthHandler.shared().checkIfLoggedIn() }
    /**
     * Has no signature. The missing-param test uses it as it is, and the sign-in tests add one.
     */
    private val passkey = mapOf("credentialId" to "cred-1", "authenticatorData" to "ad", "clientDataJSON" to "cd")

    @AfterEach
    fun tearDown() { host.close(); stub.stop() }

    private fun assertStored(result: AuthResult) {
        val handler = AuthHandler.shared()
        assertTrue(result.accessToken.isNotEmpty() && handler.isLoggedIn())
        assertEquals(result.accessToken, handler.accessToken)
        assertEquals(result.userId, handler.getLoggedInUser()?.id)
    }

    private fun assertSignedOut() = assertTrue(!AuthHandler.shared().isLoggedIn() && AuthHandler.shared().accessToken.isEmpty())

    @Test
    fun `Google, Apple, GitHub and Facebook tokens sign in and store the server's session`() = runBlocking {
        listOf(GoogleProvider(), AppleProvider(), GitHubProvider(), FacebookProvider()).forEach(AuthProviderManager::register)
        // Each provider's first sign-in creates a new user and stores its session, replacing the
        // one before.
        val users = listOf(
            "google" to mapOf("idToken" to "g-1", "nonce" to "n"),
            "apple" to mapOf("identityToken" to "a-1", "nonce" to "n"),
            "github" to mapOf("accessToken" to "gh-1"),
            "facebook" to mapOf("accessToken" to "fb-1"),
        ).map { (id, params) ->
            AuthProviderManager.signIn(id, params).getOrThrow().also { assertEquals(id, it.provider); assertTrue(it.isNewUser); assertStored(it) }.userId
        }
        // Four providers with four tokens give four different users.
        assertEquals(4, users.toSet().size)
        // The same Google token again finds the existing user.
        assertFalse(AuthProviderManager.signIn("google", mapOf("idToken" to "g-1", "nonce" to "n")).getOrThrow().isNewUser)
    }

    @Test
    fun `a missing required param fails before any request`() = runBlocking {
        listOf(GoogleProvider(), AppleProvider(), GitHubProvider(), FacebookProvider(), EmailMagicLinkProvider(), PasskeyProvider(), PhoneOtpProvider())
            .forEach(AuthProviderManager::register)
        // Each set lacks one parameter used elsewhere in this file: nonce, identityToken,
        // accessToken twice, token, signature, and otp.
        for ((id, params) in listOf(
            "google" to mapOf("idToken" to "g-1"), "apple" to mapOf("nonce" to "n"), "github" to emptyMap(), "facebook" to emptyMap(),
            "email_magic_link" to mapOf("email" to "ml@example.com"), "passkey" to passkey,
            "phone_otp" to mapOf("mobile" to "7700900123", "dialCode" to "+44", "otpId" to "otp_1"),
        )) {
            val error = AuthProviderManager.signIn(id, params).exceptionOrNull()
            assertInstanceOf(IllegalArgumentException::class.java, error, id)
            assertTrue(error!!.message!!.startsWith("Missing required param"), id)
        }
        // No sign-in got far enough to store a session.
        assertSignedOut()
    }

    @Test
    fun `a magic link's token signs in`() = runBlocking {
        val provider = EmailMagicLinkProvider().also(AuthProviderManager::register)
        assertEquals("SUCCESS", provider.sendMagicLink("ml@example.com").getOrThrow().status)
        // The magic-link token is read from the stub by email.
        val params = mapOf("email" to "ml@example.com", "token" to stub.lastMagicLinkToken("ml@example.com"))
        assertStored(AuthProviderManager.signIn("email_magic_link", params).getOrThrow())
    }

    @Test
    fun `a registered passkey signs in to its account`() = runBlocking {
        val provider = PasskeyProvider().also(AuthProviderManager::register)
        // One challenge for each ChallengeType. The check below compares the first two, so each
        // type gets its own challenge.
        val challenges = ChallengeType.entries.map { provider.getChallenge(it).getOrThrow().challenge }
        assertTrue(challenges.all { it.isNotEmpty() })
        assertNotEquals(challenges[0], challenges[1])
        // Signing up with a public key and an email creates the account that the credential
        // belongs to.
        val created = provider.signUp(passkey + mapOf("publicKey" to "pk", "email" to "pk@example.com")).getOrThrow()
        assertTrue(created.isNewUser && created.accessToken.isNotEmpty())
        // The same credential id with a signature signs in to that account.
        val signedIn = AuthProviderManager.signIn("passkey", passkey + ("signature" to "sig")).getOrThrow()
        assertEquals(created.userId, signedIn.userId)
        assertStored(signedIn)
    }

    @Test
    fun `phone OTP signs a new user up with the signup token, then signs the user in`() = runBlocking {
        val provider = PhoneOtpProvider().also(AuthProviderManager::register)
        val phone = mapOf("mobile" to "7700900123", "dialCode" to "+44")
        // Each call sends a new code and signs in with the code the stub holds for
        // "+447700900123".
        suspend fun otpSignIn(): AuthResult {
            val otpId = provider.sendOtp("7700900123", "+44").getOrThrow().otpId
            return AuthProviderManager.signIn("phone_otp", phone + mapOf("otpId" to otpId, "otp" to stub.lastOtp("+447700900123"))).getOrThrow()
        }
        val fresh = otpSignIn()
        // An unknown number gets no access token, only a signup token for the next step.
        assertTrue(fresh.isNewUser && fresh.accessToken.isEmpty() && !fresh.signupToken.isNullOrEmpty())
        assertSignedOut()
        // The signup token from the first OTP sign-in creates the account.
        val created = provider.signUp(phone + mapOf("name" to "Ada", "signupToken" to fresh.signupToken!!)).getOrThrow()
        assertEquals("7700900123", created.user?.mobile)
        // A new code now signs in as the account just created.
        val signedIn = otpSignIn()
        assertFalse(signedIn.isNewUser)
        assertEquals(created.userId, signedIn.userId)
        assertStored(signedIn)
    }

    @Test
    fun `a wrong magic-link token, passkey, OTP or signup token fails, even while signed in`() = runBlocking {
        val link = EmailMagicLinkProvider()
        val phone = PhoneOtpProvider()
        listOf(GitHubProvider(), link, PasskeyProvider(), phone).forEach(AuthProviderManager::register)
        // A session is opened first, so each failure below must leave it in place.
        val session = AuthProviderManager.signIn("github", mapOf("accessToken" to "gh-1")).getOrThrow()
        link.sendMagicLink("ml@example.com").getOrThrow()
        val otpId = phone.sendOtp("7700900123", "+44").getOrThrow().otpId
        // The real code plus one, wrapped at 1,000,000 and padded to six digits: "123456" gives
        // "123457", and "999999" gives "000000".
        val wrongOtp = "%06d".format((stub.lastOtp("+447700900123").toInt() + 1) % 1_000_000)
        for ((id, params) in listOf(
            "email_magic_link" to mapOf("email" to "ml@example.com", "token" to "ml_wrong"),
            "passkey" to passkey + ("signature" to "sig"),
            "phone_otp" to mapOf("mobile" to "7700900123", "dialCode" to "+44", "otpId" to otpId, "otp" to wrongOtp),
        )) assertTrue(AuthProviderManager.signIn(id, params).isFailure, id)
        // The explicit signup token must win over the session's bearer, which the server would accept.
        assertTrue(phone.signUp(mapOf("mobile" to "7700900999", "dialCode" to "+44", "name" to "Eve", "signupToken" to "st_wrong")).isFailure)
        // The failed attempts left the GitHub session in place.
        assertTrue(AuthHandler.shared().isLoggedIn())
        assertEquals(session.userId, AuthHandler.shared().getLoggedInUser()?.id)
    }
}
