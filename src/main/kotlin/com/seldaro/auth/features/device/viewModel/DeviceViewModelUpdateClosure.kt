/*
 * Runs as a suspend block that emits the updated device through the repository's
 * emitSelectedBannerMediaFile, then passes that same device to completion.
 */
package com.seldaro.auth.features.device.viewModel

import com.seldaro.core.feature.device.model.Device
import kotlinx.coroutines.CoroutineScope

internal class DeviceViewModelUpdateClosure(
    private val viewModel: DeviceViewModel,
    private val updatedDevice: Device,
    private val completion: (Device) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.emitSelectedBannerMediaFile(updatedDevice)
        completion(updatedDevice)
    }
}
