/*
 * Checks what checkIfLoggedIn restores after a relaunch of the same TestHost when the stored login
 * can't be decrypted or isn't a user. It also checks that a stored guest id survives a relaunch.
 */
package com.seldaro.auth.session

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.core.store.SecureStore
import com.seldaro.core.feature.auth.model.SeldaroUser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class KeptSessionTest {
    private val host = TestHost()

    @AfterEach
    fun tearDown() = host.close()

    /**
     * Relaunches the host, then runs checkIfLoggedIn on the handler it yields, so the state can
     * come only from storage.
     */
    private fun relaunched() = host.relaunch().let { AuthHandler.shared().apply { checkIfLoggedIn() } }

    @Test
    fun `unreadable stored credentials give Unauthenticated, a stored guest id gives Guest`() {
        // One hour ahead, so expiry is not the reason the later relaunches end up Unauthenticated.
        val expiresAt = (System.currentTimeMillis() + 3_600_000).toString()
        AuthHandler.shared().storeSession(SeldaroUser(id = "u-1", name = "Ada"), "access-1", "refresh-1", expiresAt)
        // Tampered ciphertext: the entry can't be decrypted.
        val file = host.dir.resolve("secure/securestore.properties").toFile()
        // Keeps the key and all but the last four characters of its value, then replaces those
        // four with AAAA.
        file.writeText(file.readText().replace(Regex("(app-test\\.UserLoginDetails=\\S+)\\S{4}\n"), "$1AAAA\n"))
        assertEquals(AuthState.Unauthenticated, relaunched().getAuthState().value)
        assertNull(AuthHandler.shared().getLoggedInUser())

        // Decrypts, but is no user.
        SecureStore().store("app-test.UserLoginDetails", "{not json")
        assertEquals(AuthState.Unauthenticated, relaunched().getAuthState().value)
        assertNull(AuthHandler.shared().getLoggedInUser())

        AuthHandler.shared().clearToken()
        AuthHandler.shared().continueAsGuest()
        val guestId = AuthHandler.shared().getUserId()
        assertEquals(AuthState.Guest(guestId), relaunched().getAuthState().value)
    }
}
