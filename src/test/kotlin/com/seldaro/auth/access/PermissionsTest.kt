/*
 * Tests AuthHandler's permission checks: a fetch from the stub server, grants by role, the list in
 * memory and in storage, and what clearing or a tenant switch drops. The tests show permission
 * names compare regardless of case. Most tests point the host at the failing server, whose base
 * URL is the pair's second value.
 */
package com.seldaro.auth.access

import com.seldaro.auth.eventually
import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.handler.AuthHandler.Permissions.Denied
import com.seldaro.auth.core.handler.AuthHandler.Permissions.Granted
import com.seldaro.auth.core.handler.AuthHandler.Permissions.UnknownYet
import com.seldaro.auth.core.network.UserPermissionNetwork
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionRequest
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PermissionsTest {
    private val stub = SeldaroStubServer().start()
    private val failing = replying(500, """{"code":"server_error","message":"down"}""")
    /**
     * Each test builds its own TestHost with its own base URL; tearDown needs every test to have
     * set it.
     */
    private lateinit var host: TestHost
    /**
     * A getter, so each use gets AuthHandler.shared() as it is after a relaunch.
     */
    private val auth get() = AuthHandler.shared()

    @AfterEach
    fun tearDown() { host.close(); stub.stop(); failing.first.stop(0) }

    private fun user(id: String, role: String = "USER") = auth.storeSession(SeldaroUser(id = id, roleType = role), "t-$id")

    @Test
    fun `a signed-in user's permissions are fetched from the server`() = runBlocking {
        host = TestHost(stub.baseUrl)
        val id = signedIn("ada@example.com")
        // Right after sign-in the list is not loaded yet, so the check is UnknownYet before it
        // turns Granted.
        UserPermissionNetwork.shared().createAsync(CreateUserPermissionRequest(id, listOf("orders.view"))).getOrThrow()

        assertEquals(UnknownYet, auth.permissionState("ORDERS.VIEW"))
        eventually { auth.hasPermission("ORDERS.VIEW") }
        // Once a list is known, a permission missing from it is Denied.
        assertEquals(Denied, auth.permissionState("orders.edit"))
        assertFalse(auth.permissionsLastFetchFailed())
    }

    @Test
    fun `OWNER and ADMIN are granted anything, a USER without a list is UnknownYet`() {
        host = TestHost(failing.second)
        user("o-1", "OWNER")
        assertEquals(Granted, auth.permissionState("anything"))
        // A lower-case admin is granted too.
        user("a-1", "admin")
        assertEquals(Granted, auth.permissionState("anything"))
        user("u-1")
        assertEquals(UnknownYet, auth.permissionState("anything"))
    }

    @Test
    fun `the list is read from memory, then from storage on the next launch`() {
        host = TestHost(failing.second)
        user("u-1")
        // The relaunch shows the list is read back from storage.
        auth.updatePermissions(listOf("Orders.View"))
        assertTrue(auth.hasPermission("orders.view"))
        assertEquals(Denied, auth.permissionState("orders.edit"))

        host.relaunch()
        auth.checkIfLoggedIn()
        assertEquals(Granted, auth.permissionState("ORDERS.VIEW"))
    }

    @Test
    fun `clearPermissions and a tenant switch drop the list, a failed fetch is reported`() = runBlocking {
        host = TestHost(failing.second)
        user("u-1")
        auth.updatePermissions(listOf("orders.view"))
        auth.clearPermissions()
        assertEquals(UnknownYet, auth.permissionState("orders.view"))
        // The failing server makes this fetch fail.
        eventually { auth.permissionsLastFetchFailed() }
        host.relaunch()
        auth.checkIfLoggedIn()
        assertEquals(UnknownYet, auth.permissionState("orders.view"))

        // app-b's session and list; switching back to the first app empties the flow, and
        // switching to app-b again leaves reports UnknownYet.
        SeldaroClientConfig.appId = "app-b"
        user("u-2")
        auth.updatePermissions(listOf("reports"))
        auth.switchProfile(host.appId)
        assertEquals(emptyList<String>(), auth.getPermissionsFlow().value)
        auth.switchProfile("app-b")
        assertEquals(UnknownYet, auth.permissionState("reports"))
    }
}
