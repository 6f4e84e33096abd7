/*
 * Checks that a session stored through AuthHandler is restored after a relaunch over the same
 * storage and is not kept as plain text in the secure store directory.
 */
package com.seldaro.auth

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.SeldaroUser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionTest {
    private val host = TestHost()
    private val user = SeldaroUser(id = "u-1", name = "Ada", email = "ada@example.com")

    @AfterEach
    fun tearDown() = host.close()

    @Test
    fun `a stored session is restored, encrypted on disk, on the next launch`() {
        // One hour from now in epoch milliseconds, as a string, so the session is still in the
        // future when checked.
        val expiresAt = (System.currentTimeMillis() + 3_600_000).toString()
        AuthHandler.shared().storeSession(user, "access-1", "refresh-1", expiresAt)

        host.relaunch()
        val handler = AuthHandler.shared()
        handler.checkIfLoggedIn()

        assertEquals(AuthState.Authenticated(user), handler.getAuthState().value)
        assertTrue(handler.isLoggedIn())
        assertEquals("access-1", handler.accessToken)
        assertEquals(user, handler.getLoggedInUser())
        // ISO-8859-1 maps each byte to one char, so the token or the name in plain bytes anywhere
        // under the directory would show up here.
        val onDisk = host.dir.resolve("secure").toFile().walk().filter { it.isFile }.joinToString { it.readText(Charsets.ISO_8859_1) }
        assertFalse(onDisk.contains("access-1") || onDisk.contains("Ada"))
    }
}
