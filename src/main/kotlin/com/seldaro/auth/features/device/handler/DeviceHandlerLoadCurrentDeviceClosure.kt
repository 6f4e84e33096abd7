package com.seldaro.auth.features.device.handler

import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Restores the current [Device] from its JSON form in storage and emits it into the
 * repository. A value that cannot be parsed is logged and otherwise ignored.
 */
internal class DeviceHandlerLoadCurrentDeviceClosure(
    private val currentDeviceValue: String,
    private val deviceHandler: DeviceHandler
) : suspend (CoroutineScope) -> Unit {
    /**
     * A value that fails to decode is only logged, so the repository keeps whatever current device
     * it already had.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        SeldaroLogger.d("DeviceHandler", "loadCurrentDevice parsing from storage: $currentDeviceValue")
        try {
            val device = deviceHandler.jsonDecoder.decodeFromString<Device>(Device.serializer(), currentDeviceValue)
            deviceHandler.repository.emitCurrentDevice(device)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops; otherwise the catch would
            // swallow it and log it as a parse failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e(
                "DeviceHandler",
                "loadCurrentDevice: failed to parse stored device: ${e.message}",
                e
            )
        }
    }
}
