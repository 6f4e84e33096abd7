/*
 * Keeps one Device record in step across three places: JSON in UserDefaults under "CurrentDevice",
 * the repository's currentDevice value, and the server. Each setter copies the repository's
 * current device with one field changed and passes the result through preserveBase together with
 * the old device. It then writes the JSON at once and emits to the repository inside a launched
 * coroutine. Token and business changes also call updateDeviceToServer. That method rebuilds the
 * device from storage, or from memory when nothing is stored, fills in the user and app fields,
 * and sends it. When the server answers for a device without an id, the returned id is written
 * back through setCurrentDeviceId.
 */
package com.seldaro.auth.features.device.handler

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.device.network.DeviceNetwork
import com.seldaro.auth.features.device.repository.DeviceRepository
import com.seldaro.auth.features.device.viewModel.DeviceViewModel
import com.seldaro.core.app.AppConfig
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Device Handler
 * Handles device operations
 */
class DeviceHandler : DomainHandler<DeviceViewModel>() {
    /**
     * Resolves the handler from Koin's global context, which throws if Koin has not been started.
     */
    companion object {
        fun shared(): DeviceHandler = org.koin.mp.KoinPlatform.getKoin().get()
    }

    /**
     * Used to encode Device for storage and to decode both Device and DeviceUpdateRequest, so
     * stored JSON and request JSON follow the same format settings.
     */
    val jsonDecoder = AppJson.json

    /**
     * Every emit and server sync runs here, so repository updates happen after the setter returns
     * rather than during it.
     */
    private val scope = SeldaroScope.create()

    /**
     * Resolved once, when the handler is constructed.
     */
    val repository: DeviceRepository = org.koin.mp.KoinPlatform.getKoin().get()

    var onCreateNew: ((Device) -> Unit)? = null

    /**
     * An empty stored string means there is nothing to load, and nothing is launched; otherwise
     * the stored JSON and this handler are passed to the launched block.
     */
    fun loadCurrentDevice() {
        // Load from UserDefaults if available
        val currentDeviceString = UserDefaults.shared().retrieve("CurrentDevice")
        if (currentDeviceString.isNotEmpty()) {
            scope.launch(block = DeviceHandlerLoadCurrentDeviceClosure(currentDeviceString, this))
        }
    }

    fun setCurrentDeviceLocation(value: LocationCoordinate?) {
        val oldDevice = repository.currentDevice.value
        // A null location is stored as a default LocationCoordinate(), never as null.
        val location = value ?: LocationCoordinate()
        // The new device is built from repository.currentDevice.value, which changes only when a
        // launched emit has run, so a setter sees an earlier setter's change only after that emit
        // has completed.
        val device = preserveBase(oldDevice.copy(location = location), oldDevice)
        // Storage is written synchronously, before the emit, so a later updateDeviceToServer
        // reading UserDefaults already finds the new value.
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceId(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(id = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceToken(value: String) {
        val oldDevice = repository.currentDevice.value
        // The same value goes into both token and fcmToken.
        val device = preserveBase(oldDevice.copy(token = value, fcmToken = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
            // After the pause, updateDeviceToServer launches its own coroutine, which reads the
            // stored JSON written above.
            delay(1000) // 1 second delay
            updateDeviceToServer()
        }
    }

    fun setCurrentDeviceCountry(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(country = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDevicePlatform(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(platform = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceOs(value: String) {
        val oldDevice = repository.currentDevice.value
        // The same value goes into both os and operatingSystem.
        val device = preserveBase(oldDevice.copy(os = value, operatingSystem = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceBundleId(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(bundleId = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceAppType(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(appType = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceBrand(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(brand = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceModel(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(model = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun setCurrentDeviceOsVersion(value: String) {
        val oldDevice = repository.currentDevice.value
        val device = preserveBase(oldDevice.copy(osVersion = value), oldDevice)
        UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), device))
        scope.launch {
            repository.emitCurrentDevice(device)
        }
    }

    fun onBusinessChanged(businessId: String) {
        val currentDevice = repository.currentDevice.value
        // A call with the business id already set does nothing: nothing is stored, emitted or
        // sent.
        if (currentDevice.businessId != businessId) {
            val updatedDevice = preserveBase(currentDevice.copy(businessId = businessId), currentDevice)
            UserDefaults.shared().store("CurrentDevice", jsonDecoder.encodeToString(Device.serializer(), updatedDevice))
            scope.launch {
                repository.emitCurrentDevice(updatedDevice)
                // Runs only after the emit, so the in-memory path of updateDeviceToServer sees the
                // new business id; the stored path already has it from the line above.
                updateDeviceToServer()
            }
        }
    }

    /**
     * Both branches follow the same steps: check login, wait, read the user id, fill app fields
     * from AppConfig, convert to a request and send it. The stored branch first decodes the JSON
     * and re-emits it.
     */
    fun updateDeviceToServer() {
        val currentDeviceString = UserDefaults.shared().retrieve("CurrentDevice")
        // An empty string means no device has been stored, so the repository's in-memory value is
        // used instead.
        if (currentDeviceString.isNotEmpty()) {
            scope.launch {
                val device = try {
                    jsonDecoder.decodeFromString<Device>(currentDeviceString)
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine still stops when the scope is
                    // cancelled; other errors are logged and end this sync.
                    if (e is CancellationException) throw e
                    SeldaroLogger.e("DeviceHandler", "updateDeviceToServer: failed to parse stored device: ${e.message}", e)
                    return@launch
                }
                // Makes the repository match what was stored before the sync starts.
                repository.emitCurrentDevice(device)
                // Update auth handler
                AuthHandler.shared().checkIfLoggedIn()
                // checkIfLoggedIn runs first and the user id is read only after this pause.
                delay(1000) // 1 second delay
                val userId = AuthHandler.shared().getUserId()
                // An empty user id from AuthHandler keeps the device's existing userId; appType,
                // platform, os and operatingSystem are always replaced with the .name of
                // AppConfig's values.
                val updatedDevice = preserveBase(
                    device.copy(
                        userId = if (userId.isNotEmpty()) userId else device.userId,
                        appType = AppConfig.shared().appType.name,
                        platform = AppConfig.shared().platformType.name,
                        os = AppConfig.shared().platform.name,
                        operatingSystem = AppConfig.shared().platform.name
                    ),
                    device
                )
                // Converts Device to DeviceUpdateRequest by encoding to JSON and decoding again; a
                // shape the request type cannot read fails here and the sync stops.
                val networkDevice = try {
                    jsonDecoder.decodeFromString<DeviceUpdateRequest>(
                        jsonDecoder.encodeToString(Device.serializer(), updatedDevice)
                    )
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    SeldaroLogger.e("DeviceHandler", "updateDeviceToServer: failed to build update request: ${e.message}", e)
                    return@launch
                }

                // Update existing device on server via network layer
                val networkResult = DeviceNetwork.shared().updateAsync(networkDevice)
                // A failed call and a successful call with no payload both end in the error
                // branch.
                val responseDevice = networkResult.getOrNull()?.payload
                if (responseDevice != null) {
                    SeldaroLogger.d("DeviceHandler", "Device synced to server: ${responseDevice.id}")
                    // Only the id is written back. For example, a stored device with id "" that
                    // the server returns as "abc" becomes id "abc", built from the repository's
                    // current device. The userId and AppConfig fields above are sent but not
                    // stored.
                    if (device.id.isEmpty()) setCurrentDeviceId(responseDevice.id)
                } else {
                    SeldaroLogger.e("DeviceHandler", "Failed to sync device to server")
                }
            }
        } else {
            // No stored device - use current value from repository
            scope.launch {
                // No decode or re-emit happens here; the device is whatever the repository holds
                // at launch.
                val device = repository.currentDevice.value
                // Update auth handler
                AuthHandler.shared().checkIfLoggedIn()
                delay(1000) // 1 second delay
                val userId = AuthHandler.shared().getUserId()
                val updatedDevice = preserveBase(
                    device.copy(
                        userId = if (userId.isNotEmpty()) userId else device.userId,
                        appType = AppConfig.shared().appType.name,
                        platform = AppConfig.shared().platformType.name,
                        os = AppConfig.shared().platform.name,
                        operatingSystem = AppConfig.shared().platform.name
                    ),
                    device
                )
                val networkDevice = try {
                    jsonDecoder.decodeFromString<DeviceUpdateRequest>(
                        jsonDecoder.encodeToString(Device.serializer(), updatedDevice)
                    )
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    SeldaroLogger.e("DeviceHandler", "updateDeviceToServer (in-memory path): failed to build update request: ${e.message}", e)
                    return@launch
                }

                // Update existing device on server via network layer
                val networkResult = DeviceNetwork.shared().updateAsync(networkDevice)
                val responseDevice = networkResult.getOrNull()?.payload
                if (responseDevice != null) {
                    SeldaroLogger.d("DeviceHandler", "Device synced to server: ${responseDevice.id}")
                    // As in the stored branch, an id is written back only when the in-memory
                    // device had an empty one.
                    if (device.id.isEmpty()) setCurrentDeviceId(responseDevice.id)
                } else {
                    SeldaroLogger.e("DeviceHandler", "Failed to sync device to server")
                }
            }
        }
    }
}
