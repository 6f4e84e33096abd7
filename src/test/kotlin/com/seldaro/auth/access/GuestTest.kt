/*
 * Tests guest sessions through AuthHandler and the cart and address tables: moving a guest's rows
 * to an account, keeping the guest id across relaunches, and letting an onGuestLogin hook take the
 * migration over. Each test gets a fresh TestHost, closed afterwards, so storage starts empty.
 */
package com.seldaro.auth.access

import com.seldaro.auth.eventually
import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.storage.table.address.AddressDatabaseTable
import com.seldaro.storage.table.cart.CartDatabaseTable
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GuestTest {
    private val host = TestHost()
    private val cart = CartDatabaseTable()
    private val addresses = AddressDatabaseTable()

    @AfterEach
    fun tearDown() = host.close()

    /**
     * Throws ClassCastException unless the state is Guest.
     */
    private fun guestId() = (AuthHandler.shared().getAuthState().value as AuthState.Guest).guestId

    /**
     * migrateGuestData reports through a callback; eventually polls up to five seconds for it,
     * then the result is returned.
     */
    private fun migrate(guestId: String): Result<Unit> {
        var result: Result<Unit>? = null
        AuthHandler.shared().migrateGuestData(guestId, "u-1") { result = it }
        eventually { result != null }
        return result!!
    }

    @Test
    fun `a guest's cart and addresses move to the account, a shared product's quantities summed`() = runBlocking {
        AuthHandler.shared().continueAsGuest()
        val guest = guestId()
        // g1 and u1 share product p1, so the account's p1 should end at 2 + 3 = 5, while p2, p3
        // and p4 keep their quantities.
        cart.insertAllSuspend(listOf(
            CartItem("g1", guest, "b1", "s1", "p1", 2), CartItem("g2", guest, "b1", "s1", "p2", 1),
            CartItem("g3", guest, "b2", "s2", "p3", 4),
            CartItem("u1", "u-1", "b1", "s1", "p1", 3), CartItem("u4", "u-1", "b1", "s1", "p4", 1),
        ))
        // Both the userId and the addressOwnerId are the guest, and both must become u-1.
        addresses.insertAllSuspend(listOf(Address("a1", guest, guest), Address("a2", guest, guest)))

        assertTrue(migrate(guest).isSuccess)

        val quantities = cart.retrieveForUserSuspend("u-1").associate { it.productId to it.quantity }
        assertEquals(mapOf("p1" to 5, "p2" to 1, "p3" to 4, "p4" to 1), quantities)
        assertEquals(listOf(Address("a1", "u-1", "u-1"), Address("a2", "u-1", "u-1")),
            addresses.retrieveForUserSuspend("u-1").sortedBy { it.id })
        assertEquals(0, cart.retrieveForUserSuspend(guest).size + addresses.retrieveForUserSuspend(guest).size)
    }

    @Test
    fun `the guest id is kept across launches until clearGuestId drops it`() {
        AuthHandler.shared().continueAsGuest()
        val guest = guestId()
        // A second call reuses the current guest id.
        AuthHandler.shared().continueAsGuest()
        assertEquals(guest, guestId())

        // After the relaunch, checkIfLoggedIn restores the guest from storage and getUserId
        // reports its id.
        host.relaunch()
        AuthHandler.shared().checkIfLoggedIn()
        assertEquals(AuthState.Guest(guest), AuthHandler.shared().getAuthState().value)
        assertEquals(guest, AuthHandler.shared().getUserId())

        // The stored id goes too, as the next relaunch shows, so the next guest gets a new id.
        AuthHandler.shared().clearGuestId()
        assertEquals(AuthState.Unauthenticated, AuthHandler.shared().getAuthState().value)
        host.relaunch()
        AuthHandler.shared().checkIfLoggedIn()
        assertEquals(AuthState.Unauthenticated, AuthHandler.shared().getAuthState().value)
        AuthHandler.shared().continueAsGuest()
        assertNotEquals(guest, guestId())
    }

    @Test
    fun `onGuestLogin takes the migration over`() = runBlocking {
        // The guest id is a plain string here; no continueAsGuest is needed.
        val item = CartItem("g1", "guest_1", "b1", "s1", "p1", 2)
        cart.insertAllSuspend(listOf(item))
        var handedOver: Pair<String, String>? = null
        AuthHandler.shared().onGuestLogin = { guestId, userId -> handedOver = guestId to userId }

        // With the hook set, the hook gets (guestId, userId) and the guest's cart row is left
        // where it was.
        assertTrue(migrate("guest_1").isSuccess)
        assertEquals("guest_1" to "u-1", handedOver)
        assertEquals(listOf(item), cart.retrieveForUserSuspend("guest_1"))
    }
}
