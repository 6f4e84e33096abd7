/*
 * Keeps the device records of the signed-in user in step between local storage, the shared
 * repository and the server. Each change builds a request from a Device or from the current
 * device, sends it through DeviceNetwork inside a coroutine on scope, and on a non-null payload
 * starts a second coroutine that updates state and then reports back. Failed or empty responses
 * skip the repository and either call the completion at once or only log.
 */
package com.seldaro.auth.features.device.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.auth.features.device.network.DeviceNetwork
import com.seldaro.auth.features.device.repository.DeviceRepository
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.device.DeviceDatabaseTable
import kotlinx.coroutines.launch

/**
 * Any DeviceNetwork passed here replaces the shared one for every request this class sends.
 */
class DeviceViewModel(
    internal val network: DeviceNetwork = DeviceNetwork.shared()
) : AppViewModel() {

    /**
     * Read once when the view model is built, so it keeps the repository the handler had at that
     * moment.
     */
    val repository: DeviceRepository = DeviceHandler.shared().repository

    /**
     * Both getters read the repository on each access instead of holding a copy of its values.
     */
    val allData get() = repository.allBanners
    val currentDevice get() = repository.currentDevice

    // ── Queries ────────────────────────────────────────────────────────────

    fun find(id: String): String = allData.value.find { it?.id == id }?.userId ?: ""

    // ── CRUD ───────────────────────────────────────────────────────────────

    private fun create(device: Device, completion: (Device?) -> Unit = {}) {
        // No id is sent, since the server assigns it for a new record.
        val request = DeviceCreateRequest(
            userId = device.userId,
            businessId = device.businessId,
            appType = device.appType,
            platform = device.platform,
            fcmToken = device.fcmToken,
            operatingSystem = device.operatingSystem,
        )
        scope.launch {
            network.create(request) { response ->
                val data = response?.payload
                if (data != null) {
                    // The completion runs in the same coroutine after the repository emit, so
                    // callers see the repository already updated.
                    scope.launch {
                        repository.emitSelectedBannerMediaFile(data)
                        completion(data)
                    }
                } else {
                    // A null response and a null payload both end here, leaving the repository
                    // untouched.
                    completion(null)
                }
            }
        }
    }

    fun retrieve(completion: () -> Unit = {}) {
        // Runs before the businessId check, so stored rows are loaded even when the method returns
        // early.
        loadFromStorage() // show cached data first
        val businessId = AppConfig.shared().businessId
        // With an empty businessId no request is made and the completion fires at once.
        if (businessId.isEmpty()) { completion(); return }

        val request = DeviceRetrieveRequest(userId = AuthHandler.shared().getUserId())
        scope.launch {
            network.retrieve(request) { response ->
                val data = response?.payload
                // isNullOrEmpty treats a null list and an empty list the same way, so an empty
                // server result never replaces the cached data.
                if (!data.isNullOrEmpty()) {
                    scope.launch(block = DeviceViewModelRetrieveClosure(this@DeviceViewModel, data, completion))
                } else {
                    SeldaroLogger.e("DeviceViewModel", "retrieve: null or empty payload for userId=${request.userId}")
                    completion()
                }
            }
        }
    }

    private fun loadFromStorage() {
        // The stored rows are handed to a new coroutine on scope, not handled inside the table
        // callback.
        DeviceDatabaseTable().retrieveForUser(AuthHandler.shared().getUserId()) { data ->
            scope.launch(block = DeviceViewModelLoadFromStorageClosure(this, data))
        }
    }

    fun updateFcmToken(token: String) {
        // Only fcmToken and userId differ from the current device; every other field is copied
        // from it.
        val current = currentDevice.value
        val request = DeviceUpdateRequest(
            id = current.id,
            userId = AuthHandler.shared().getUserId(),
            businessId = current.businessId,
            appType = current.appType,
            platform = current.platform,
            operatingSystem = current.operatingSystem,
            fcmToken = token,
        )
        scope.launch {
            network.update(request) { response ->
                val data = response?.payload
                if (data != null) {
                    scope.launch(block = DeviceViewModelUpdateFcmTokenClosure(this@DeviceViewModel, data))
                    // Logged as soon as the coroutine is launched, before the closure has run.
                    SeldaroLogger.d("DeviceViewModel", "FCM token updated successfully")
                } else {
                    SeldaroLogger.e("DeviceViewModel", "Failed to update FCM token")
                }
            }
        }
    }

    private fun update(device: Device, completion: (Device?) -> Unit = {}) {
        // Unlike updateFcmToken, this sends the device's own userId rather than the signed-in
        // user's.
        val updateRequest = DeviceUpdateRequest(
            id = device.id,
            userId = device.userId,
            businessId = device.businessId,
            appType = device.appType,
            platform = device.platform,
            operatingSystem = device.operatingSystem,
            fcmToken = device.fcmToken
        )
        scope.launch {
            network.update(updateRequest) { response ->
                val data = response?.payload
                if (data != null) {
                    scope.launch(block = DeviceViewModelUpdateClosure(this@DeviceViewModel, data, completion))
                } else {
                    completion(null)
                }
            }
        }
    }

    private fun delete(id: String, completion: (Device?) -> Unit = {}) {
        val deleteRequest = DeviceDeleteRequest(
            userId = AuthHandler.shared().getUserId(),
            businessId = AppConfig.shared().businessId ?: "",
            deviceId = id
        )
        // The request is built here, and all network work and the completion happen inside the
        // launched block.
        scope.launch(block = DeviceViewModelDeleteClosure(this, deleteRequest, completion))
    }
}
