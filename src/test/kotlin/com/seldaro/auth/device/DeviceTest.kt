/*
 * Tests device registration through DeviceHandler, DeviceViewModel, DeviceNetwork and the local
 * device table, against a stub whose access tokens last 48 hours. Handler work finishes later, so
 * most checks poll with eventually. serverDevices reads the server's list for the user, and
 * current reads the handler's current device. Each test signs in while the class is built, so
 * every request runs as that user. tearDown resets the shared business id before closing the host
 * and the stub.
 */
package com.seldaro.auth.device

import com.seldaro.auth.eventually
import com.seldaro.auth.signIn
import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.auth.features.device.network.DeviceNetwork
import com.seldaro.auth.features.device.viewModel.DeviceViewModel
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.core.app.AppConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import com.seldaro.storage.table.device.DeviceDatabaseTable
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicBoolean

class DeviceTest {
    /**
     * 172_800_000 ms is 48 hours, since 172,800,000 / 3,600,000 = 48.
     */
    private val stub = SeldaroStubServer().apply { accessTokenTtlMillis = 172_800_000 }.start()
    private val host = TestHost(stub.baseUrl)
    /**
     * Runs the launch check and then signs in while the fields are built, so userId is fixed
     * before any test runs.
     */
    private val userId = AuthHandler.shared().checkIfLoggedIn().let { signIn().userId }

    @AfterEach
    fun tearDown() {
        // One test sets the shared business id. It is cleared here so it cannot leak into the next
        // test.
        AppConfig.shared().businessId = ""
        host.close()
        stub.stop()
    }

    /**
     * Blocks because the tests that use it are not suspend functions. The !! fails the test if the
     * server sends no list.
     */
    private fun serverDevices() = runBlocking { DeviceNetwork.shared().retrieveAsync(DeviceRetrieveRequest(userId)).getOrThrow().payload!! }

    private fun current() = DeviceHandler.shared().repository.currentDevice.value

    @Test
    fun `the push token and OS reach the server with the user id on one device, and the device survives a restart`() {
        AuthHandler.shared().updateTokenToServer("push-1")
        // Read with no polling, so the local write has happened by the time updateTokenToServer
        // returns. Only the send to the server is polled.
        assertEquals("push-1", AppJson.json.decodeFromString<Device>(UserDefaults.shared().retrieve("CurrentDevice")).fcmToken)
        eventually { serverDevices().any { it.fcmToken == "push-1" } }
        // single() also checks that the token created exactly one device for the user.
        assertEquals(userId, serverDevices().single().userId)
        assertEquals("JVM", serverDevices().single().operatingSystem)
        // The handler takes on the id the server gave the device.
        eventually { current().id == serverDevices().single().id }
        DeviceHandler.shared().onBusinessChanged("biz-north")
        eventually { serverDevices().single().businessId == "biz-north" }
        // The new token updates the same server record. single() would fail if a second record
        // were created.
        AuthHandler.shared().updateTokenToServer("push-2")
        eventually { serverDevices().single().fcmToken == "push-2" }

        DeviceHandler.shared().setCurrentDeviceModel("Pixel")
        eventually { current().model == "Pixel" }
        // After the relaunch, loadCurrentDevice must restore the model and the token from storage.
        host.relaunch()
        DeviceHandler.shared().loadCurrentDevice()
        eventually { current().model == "Pixel" }
        assertEquals("push-2", current().token)
    }

    @Test
    fun `a business change re-sends the device, the same business does not`() {
        // The id is set only on the device, so the server has no record until something sends it.
        DeviceHandler.shared().setCurrentDeviceId("dev-1")
        eventually { current().id == "dev-1" }
        DeviceHandler.shared().onBusinessChanged("biz-1")
        eventually { serverDevices().any { it.id == "dev-1" && it.businessId == "biz-1" } }

        // The server record is deleted, so any re-send would show up as a new record.
        runBlocking { DeviceNetwork.shared().deleteAsync(DeviceDeleteRequest(userId, "biz-1", "dev-1")).getOrThrow() }
        DeviceHandler.shared().onBusinessChanged("biz-1")
        Thread.sleep(2_500) // a re-send would land after the handler's 1 s delay
        // An unchanged business id sent nothing, so the list stays empty.
        assertTrue(serverDevices().isEmpty())
    }

    @Test
    fun `the view model lists cached devices, then the server's, caches them, finds one and updates its push token`() {
        // Seeded straight into the table, so the server never has this device.
        DeviceDatabaseTable().insert(listOf(Device(id = "cached", userId = userId)))
        val vm = DeviceViewModel()
        vm.retrieve() // no business: the cache only
        eventually { vm.allData.value.map { it?.id } == listOf("cached") }

        // Created only at the server, so the cache does not hold it yet.
        val created = runBlocking { DeviceNetwork.shared().createAsync(DeviceCreateRequest(userId, fcmToken = "t0")).getOrThrow().payload!! }
        // With a business set, retrieve goes to the server as well as the cache.
        AppConfig.shared().businessId = "biz-1"
        val done = AtomicBoolean()
        vm.retrieve { done.set(true) }
        eventually { done.get() }
        // The server's list replaces the cached one: only the created device remains.
        assertEquals(listOf(created.id), vm.allData.value.map { it?.id })
        var cached = emptyList<Device>()
        // Read right after the call, so the test relies on the table running its callback before
        // returning.
        DeviceDatabaseTable().retrieveForUser(userId) { cached = it }
        assertTrue(cached.any { it.id == created.id })
        // find returns the user id of the device with that id, and "" when no device has it.
        assertEquals(userId, vm.find(created.id))
        assertEquals("", vm.find("nope"))

        DeviceHandler.shared().setCurrentDeviceId(created.id)
        eventually { current().id == created.id }
        // Changes the token of the handler's current device, both at the server and on the device.
        vm.updateFcmToken("t1")
        eventually { serverDevices().single().fcmToken == "t1" }
        eventually { current().fcmToken == "t1" }
    }

    @Test
    fun `device CRUD in both forms, failures as null or a typed error`() = runBlocking {
        val net = DeviceNetwork.shared()
        var created: Device? = null
        // Read right after the call, so the callback must have run by then.
        net.create(DeviceCreateRequest(userId, "biz", fcmToken = "a")) { created = it?.payload }
        val id = created!!.id
        var listed: List<Device>? = null
        net.retrieve(DeviceRetrieveRequest(userId)) { listed = it?.payload }
        assertEquals(listOf(id), listed!!.map { it.id })

        var updated: Device? = null
        net.update(DeviceUpdateRequest(id, userId, fcmToken = "b")) { updated = it?.payload }
        assertEquals("b", updated!!.fcmToken)
        // The async form returns the same payload as the callback form.
        assertEquals("c", net.updateAsync(DeviceUpdateRequest(id, userId, fcmToken = "c")).getOrThrow().payload!!.fcmToken)
        assertEquals("c", serverDevices().single().fcmToken)

        val deleted = mutableListOf<Device?>()
        // The first delete returns the device. The second finds nothing and passes null, so the
        // ids are [id, null].
        repeat(2) { net.delete(DeviceDeleteRequest(userId, "biz", id)) { deleted += it?.payload } }
        assertEquals(listOf(id, null), deleted.map { it?.id })
        // The async form reports the same missing device as a typed 404 not_found.
        val error = net.deleteAsync(DeviceDeleteRequest(userId, "biz", id)).exceptionOrNull() as ApiError.Server
        assertEquals("not_found" to 404, error.code to error.httpStatus)
        assertTrue(net.retrieveAsync(DeviceRetrieveRequest(userId)).getOrThrow().payload!!.isEmpty())
    }
}
