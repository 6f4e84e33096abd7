/*
 * Checks email/password sign-up and sign-in against StubSession's stub and host. A success must
 * fire onLoginSuccess once, set the Authenticated state, add one profile for the app id and write
 * both tokens to SecureStore. A failure must leave all of these empty.
 */
package com.seldaro.auth.session

import com.seldaro.auth.signIn
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.core.store.SecureStore
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.core.error.SeldaroApiException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EmailPasswordTest : StubSession() {
    @Test
    fun `sign-up registers an account and sign-in stores its session`() {
        var loginCalls = 0
        auth.onLoginSuccess = { loginCalls++ }
        val r = signIn()
        assertEquals(1, loginCalls)
        val user = r.user!!
        assertEquals("ada@example.com", user.email)
        assertEquals(AuthState.Authenticated(user), auth.getAuthState().value)
        assertEquals(listOf("app-test"), auth.repository.profiles.value.map { it.appId })
        // A fresh SecureStore reads back what the session wrote, under the key made of the app id,
        // a dot and the entry name.
        val onDisk = SecureStore()
        assertEquals(r.accessToken, onDisk.retrieve("app-test.accessToken"))
        assertEquals(r.refreshToken, onDisk.retrieve("app-test.refreshToken"))
    }

    @Test
    fun `a wrong password or a missing param fails and stores nothing`() = runBlocking {
        EmailPasswordProvider().signUp(mapOf("email" to "ada@example.com", "password" to "secret", "name" to "Ada")).getOrThrow()
        val wrong = AuthProviderManager.signIn("email_password", mapOf("email" to "ada@example.com", "password" to "nope"))
        // The stub refuses a wrong password with 401 invalid_credentials.
        assertEquals(401, (wrong.exceptionOrNull() as SeldaroApiException).httpStatus)
        stub.stop() // a request now could only fail with a network error
        val missing = AuthProviderManager.signIn("email_password", mapOf("email" to "ada@example.com"))
        // The server is already stopped, so this error cannot come from a reply: the missing
        // password is rejected on the client.
        assertTrue(missing.exceptionOrNull() is IllegalArgumentException)
        // Neither the provider's direct signUp nor the failed sign-ins left any session behind.
        assertEquals("", auth.accessToken)
        assertNull(SecureStore().retrieve("app-test.accessToken"))
        assertTrue(auth.repository.profiles.value.isEmpty())
        assertFalse(auth.isLoggedIn())
    }
}
