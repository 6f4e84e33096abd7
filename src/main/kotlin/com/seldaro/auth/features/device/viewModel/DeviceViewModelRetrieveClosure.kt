/*
 * Runs as a suspend block that emits a device list to the repository, inserts it into a new
 * DeviceDatabaseTable, then calls completion.
 */
package com.seldaro.auth.features.device.viewModel

import com.seldaro.core.feature.device.model.Device
import com.seldaro.storage.table.device.DeviceDatabaseTable
import kotlinx.coroutines.CoroutineScope

// Emits the retrieved devices, stores them locally, then signals completion.
internal class DeviceViewModelRetrieveClosure(
    private val viewModel: DeviceViewModel,
    private val payload: List<Device>,
    private val completion: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.repository.emitAllBanners(payload)
        DeviceDatabaseTable().insert(payload.filterNotNull())
        // Completion fires only after both the emit and the insert have returned.
        completion()
    }
}
