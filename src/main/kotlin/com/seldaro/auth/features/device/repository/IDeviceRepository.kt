/*
 * Describes read-only device flows. Every flow type admits null, so an implementation may expose
 * flows that hold only non-null values.
 */
package com.seldaro.auth.features.device.repository

import com.seldaro.core.feature.device.model.Device
import kotlinx.coroutines.flow.StateFlow

interface IDeviceRepository {
    // Lists
    val allBanners: StateFlow<List<Device?>?>
    
    // Details
    val currentDevice: StateFlow<Device?>
    val selectedBanner: StateFlow<Device?>
    val selectedBannerMediaFile: StateFlow<Device?>
    val mediaFiles: StateFlow<List<Device?>?>
}
