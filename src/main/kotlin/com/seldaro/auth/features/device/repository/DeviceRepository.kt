/*
 * Holds device state in MutableStateFlows. Each one is exposed as a read-only StateFlow for
 * collectors and is written only through an internal suspend emit function, so only code in the
 * same module can change it.
 */
package com.seldaro.auth.features.device.repository

import com.seldaro.core.feature.device.model.Device
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DeviceRepository {
    // List Data
    private val _allBannersState = MutableStateFlow<List<Device?>>(arrayListOf())

    val allBanners: StateFlow<List<Device?>>
        get() = _allBannersState

    /**
     * MutableStateFlow.emit never actually suspends, and a list equal to the current one is
     * dropped without notifying collectors.
     */
    internal suspend fun emitAllBanners(value: List<Device?>) {
        _allBannersState.emit(value)
    }

    // Details
    private val _currentDeviceState = MutableStateFlow(Device())

    /**
     * Starts as a default Device() rather than null, so collectors see a value even before any
     * device has been emitted.
     */
    val currentDevice: StateFlow<Device>
        get() = _currentDeviceState

    internal suspend fun emitCurrentDevice(value: Device) {
        _currentDeviceState.emit(value)
    }

    // Item Details
    private val _selectedBannerState = MutableStateFlow<Device?>(Device())

    val selectedBanner: StateFlow<Device?>
        get() = _selectedBannerState

    internal suspend fun emitSelectedBanner(value: Device) {
        _selectedBannerState.emit(value)
    }

    // Item Media File
    private val _selectedBannerMediaFile = MutableStateFlow<Device?>(Device())

    val selectedBannerMediaFile: StateFlow<Device?>
        get() = _selectedBannerMediaFile

    internal suspend fun emitSelectedBannerMediaFile(value: Device?) {
        _selectedBannerMediaFile.emit(value)
    }

    // Media Files
    private val _deviceLiveData = MutableStateFlow<List<Device?>>(arrayListOf())

    val mediaFiles: StateFlow<List<Device?>>
        get() = _deviceLiveData

    internal suspend fun emitMediaFiles(value: List<Device?>) {
        _deviceLiveData.emit(value)
    }
}
