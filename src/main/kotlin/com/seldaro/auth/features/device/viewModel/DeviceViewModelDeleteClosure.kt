package com.seldaro.auth.features.device.viewModel

import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import kotlinx.coroutines.CoroutineScope

// Deletes the device remotely and reports the deleted device, or null when none came back.
internal class DeviceViewModelDeleteClosure(
    private val viewModel: DeviceViewModel,
    private val request: DeviceDeleteRequest,
    private val completion: (Device?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    /**
     * Completion receives the payload, or null when either the response or its payload is missing.
     * No repository flow is updated here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.network.delete(request) { response ->
            if (response?.payload != null) {
                completion(response.payload)
            } else {
                completion(null)
            }
        }
    }
}
