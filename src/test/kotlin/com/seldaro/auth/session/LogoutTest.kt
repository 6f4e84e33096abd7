/*
 * Checks logout and profile switching for an AuthHandler that keeps one signed-in profile per app
 * id. The first test checks server-side revocation by sending GET_USER with the old token straight
 * to the stub, which answers 401 once REVOKE_TOKEN has dropped that token. The second test signs
 * into app-a and app-b in turn by setting SeldaroClientConfig.appId before each signIn.
 */
package com.seldaro.auth.session

import com.seldaro.auth.eventually
import com.seldaro.auth.signIn
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.core.store.SecureStore
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.storage.store.UserDefaults
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LogoutTest : StubSession() {
    /** The status GET_USER answers when sent with [token]. */
    private fun statusWith(token: String, userId: String) = runBlocking {
        // The stub answers 200 for a live token, and 401 once the token is unknown, revoked or
        // expired.
        seldaroClient.post("${stub.baseUrl}/api/auth/GET_USER") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(GetUserRequest(userId))
        }.status.value
    }

    @Test
    fun `logout revokes the token at the server and clears the tenant's data`() {
        val r = signIn()
        UserDefaults.shared().store("app-test.cart", "[1]")
        assertEquals(200, statusWith(r.accessToken, r.userId))
        auth.logout()
        assertEquals(AuthState.Unauthenticated, auth.getAuthState().value)
        // Entries whose keys carry the tenant's app-id prefix are cleared, and the test expects ""
        // back, not null.
        assertEquals("", UserDefaults.shared().retrieve("app-test.cart"))
        assertNull(SecureStore().retrieve("app-test.UserLoginDetails"))
        assertNull(SecureStore().retrieve("app-test.accessToken"))
        // The test polls for the revocation instead of expecting it to be done when logout
        // returns.
        eventually { statusWith(r.accessToken, r.userId) == 401 }
    }

    @Test
    fun `clearToken drops the active tenant, switchProfile activates another, logout falls back to it`() {
        SeldaroClientConfig.appId = "app-a"
        val a = signIn("a@example.com")
        SeldaroClientConfig.appId = "app-b"
        signIn("b@example.com")
        // clearToken drops only the active app-b profile. App-a's profile stays, but it does not
        // become active.
        auth.clearToken()
        assertEquals(listOf("app-a"), auth.repository.profiles.value.map { it.appId })
        assertEquals(AuthState.Unauthenticated, auth.getAuthState().value)

        runBlocking { auth.switchProfile("app-a") }
        assertEquals("app-a", SeldaroClientConfig.appId)
        assertEquals(a.accessToken, auth.accessToken)
        assertEquals(AuthState.Authenticated(a.user!!), auth.getAuthState().value)
        assertTrue(auth.isLoggedIn())

        SeldaroClientConfig.appId = "app-b"
        val b = signIn("b@example.com")
        runBlocking { auth.switchProfile("app-a") }
        auth.logout()
        // Logging out of the active app-a makes the remaining app-b profile active, and the test
        // waits for that instead of expecting it at once.
        eventually { auth.getAuthState().value == AuthState.Authenticated(b.user!!) }
        assertEquals("app-b", SeldaroClientConfig.appId)
        assertEquals(b.accessToken, auth.accessToken)
        assertEquals(listOf("app-b"), auth.repository.profiles.value.map { it.appId })
        assertNull(SecureStore().retrieve("app-a.UserLoginDetails"))
    }
}
