/*
 * Declares the device retrieve, create, update and delete calls, each offered in two forms.
 */
package com.seldaro.auth.features.device.network

import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceCreateResponse
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceDeleteResponse
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveResponse
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.feature.device.network.DeviceUpdateResponse

interface IDeviceNetwork {
    /**
     * Callback form: the response is handed to onResult instead of being returned, and this
     * interface does not say how a failure reaches the caller.
     */
    suspend fun retrieve(request: DeviceRetrieveRequest, onResult: (DeviceRetrieveResponse) -> Unit)
    suspend fun create(request: DeviceCreateRequest, onResult: (DeviceCreateResponse) -> Unit)
    suspend fun update(request: DeviceUpdateRequest, onResult: (DeviceUpdateResponse) -> Unit)
    suspend fun delete(request: DeviceDeleteRequest, onResult: (DeviceDeleteResponse) -> Unit)

    /**
     * Result form: the response or its failure comes back as a Kotlin Result, so callers handle
     * errors with getOrNull, onFailure and the like instead of a callback.
     */
    suspend fun retrieveAsync(request: DeviceRetrieveRequest): Result<DeviceRetrieveResponse>
    suspend fun createAsync(request: DeviceCreateRequest): Result<DeviceCreateResponse>
    suspend fun updateAsync(request: DeviceUpdateRequest): Result<DeviceUpdateResponse>
    suspend fun deleteAsync(request: DeviceDeleteRequest): Result<DeviceDeleteResponse>
}
