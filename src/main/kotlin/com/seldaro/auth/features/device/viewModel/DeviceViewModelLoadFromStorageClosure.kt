/*
 * Runs as a suspend block that hands the supplied device list to the view model's repository
 * through emitAllBanners.
 */
package com.seldaro.auth.features.device.viewModel

import com.seldaro.core.feature.device.model.Device
import kotlinx.coroutines.CoroutineScope

internal class DeviceViewModelLoadFromStorageClosure(
    private val viewModel: DeviceViewModel,
    private val data: List<Device>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.emitAllBanners(data)
    }
}
