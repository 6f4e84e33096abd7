/*
 * Checks token refresh in AuthHandler and AuthNetwork against a stub that spends each refresh
 * token on its first use and counts the refreshes it accepts. The tests cover a proactive refresh
 * by ensureValidToken and twenty concurrent 401s served by one refresh. They also cover a rejected
 * refresh that clears the session, a network failure that keeps it, and a refresh whose reply
 * lands after a logout.
 */
package com.seldaro.auth.session

import com.seldaro.auth.eventually
import com.seldaro.auth.signIn
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.core.store.SecureStore
import com.seldaro.core.error.SeldaroApiException
import com.seldaro.core.feature.auth.network.GetUserRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class RefreshTest : StubSession() {
    @Test
    fun `ensureValidToken refreshes a token that expires within five minutes and stores the rotated tokens`() = runBlocking {
        // A 60,000 ms lifetime lies inside the five-minute window of 300,000 ms, so the refresh
        // below happens. The 3,600,000 ms lifetime set next puts the rotated token outside that
        // window.
        stub.accessTokenTtlMillis = 60_000
        val r = signIn()
        stub.accessTokenTtlMillis = 3_600_000
        auth.ensureValidToken()
        assertEquals(1, stub.refreshCount)
        assertNotEquals(r.accessToken, auth.accessToken)
        assertEquals(auth.accessToken, SecureStore().retrieve("app-test.accessToken"))
        assertEquals(auth.refreshToken, SecureStore().retrieve("app-test.refreshToken"))
        auth.ensureValidToken() // the rotated token is fresh: left alone
        assertEquals(1, stub.refreshCount)
    }

    @Test
    fun `concurrent 401s are recovered by one refresh and replayed with the new token`() {
        val r = signIn()
        // This sets the token's expiry to 0, so every request that carries it now gets 401
        // token_expired.
        stub.expireAccessToken(r.accessToken)
        val results = runBlocking {
            (1..20).map { async(Dispatchers.IO) { AuthNetwork.shared().getUserAsync(GetUserRequest(r.userId)) } }.awaitAll()
        }
        results.forEach { assertEquals(r.userId, it.getOrThrow().payload?.id) }
        // The stub counts only the refreshes it accepts, and each of the twenty calls must succeed
        // with the single new token.
        assertEquals(1, stub.refreshCount)
        assertNotEquals(r.accessToken, auth.accessToken)
        assertEquals(auth.accessToken, SecureStore().retrieve("app-test.accessToken"))
    }

    @Test
    fun `a refresh the server rejects clears the session without re-entering the 401 hook`() {
        val r = signIn()
        runBlocking { AuthNetwork.shared().refreshTokenAsync(r.refreshToken).getOrThrow() } // spends the refresh token
        stub.expireAccessToken(r.accessToken)
        // A refresh request that re-entered the hook would wait forever on the refresh lock.
        val result = runBlocking { withTimeout(10_000) { AuthNetwork.shared().getUserAsync(GetUserRequest(r.userId)) } }
        // The spent refresh token gets 401 token_revoked from the stub, the caller sees a 401, and
        // the stored session is gone.
        assertEquals(401, (result.exceptionOrNull() as SeldaroApiException).httpStatus)
        assertEquals(AuthState.Unauthenticated, auth.getAuthState().value)
        // The test expects the auth container to be visible here, unlike after the transient
        // failure in the next test.
        assertTrue(auth.repository.isAuthContainerVisibleValue())
        assertEquals("", auth.accessToken)
        assertNull(SecureStore().retrieve("app-test.refreshToken"))
        assertNull(SecureStore().retrieve("app-test.UserLoginDetails"))
    }

    @Test
    fun `a refresh that fails transiently keeps the session`() = runBlocking {
        stub.accessTokenTtlMillis = 60_000
        val r = signIn()
        // Requests now fail to connect instead of getting a 401, and that must not end the
        // session.
        stub.stop() // the server is down
        auth.ensureValidToken()
        assertEquals(AuthState.Authenticated(r.user!!), auth.getAuthState().value)
        assertEquals(r.accessToken, auth.accessToken)
        assertEquals(r.refreshToken, SecureStore().retrieve("app-test.refreshToken"))
        assertFalse(auth.repository.isAuthContainerVisibleValue())
    }

    @Test
    fun `a refresh answered after the user logged out does not bring the session back`() = runBlocking {
        stub.accessTokenTtlMillis = 60_000
        signIn()
        val loggedOut = CountDownLatch(1)
        Executors.newSingleThreadExecutor().asCoroutineDispatcher().use { refreshThread ->
            val refresh = launch(refreshThread) { auth.ensureValidToken() }
            refreshThread.executor.execute { loggedOut.await() } // the refresh takes its answer only after the logout
            // Once the stub has counted the refresh, it has already issued the new tokens, so the
            // logout below races a reply that is in flight.
            eventually { stub.refreshCount == 1 }
            auth.logout()
            loggedOut.countDown()
            refresh.join()
        }
        // The late reply must not restore the tokens or the stored user.
        assertFalse(auth.isLoggedIn())
        assertEquals("", auth.accessToken)
        assertNull(SecureStore().retrieve("app-test.accessToken"))
        assertNull(SecureStore().retrieve("app-test.UserLoginDetails"))
    }
}
