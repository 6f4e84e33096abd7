/*
 * Runs as a suspend block that emits the given device through the repository's emitCurrentDevice;
 * it takes no completion callback.
 */
package com.seldaro.auth.features.device.viewModel

import com.seldaro.core.feature.device.model.Device
import kotlinx.coroutines.CoroutineScope

internal class DeviceViewModelUpdateFcmTokenClosure(
    private val viewModel: DeviceViewModel,
    private val updatedDevice: Device
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.emitCurrentDevice(updatedDevice)
    }
}
