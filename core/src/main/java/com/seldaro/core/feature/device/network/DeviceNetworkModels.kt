/*
 * Request and reply bodies for creating, listing, updating and deleting a user's devices. Update
 * repeats the create fields plus id; the create, update and delete replies carry one Device, and
 * retrieve carries a list.
 */
package com.seldaro.core.feature.device.network

import com.seldaro.core.feature.device.model.Device
import kotlinx.serialization.Serializable

@Serializable
data class DeviceCreateRequest(
    val userId: String = "",
    val businessId: String = "",
    val appType: String = "",
    val platform: String = "",
    val operatingSystem: String = "",
    val fcmToken: String = "",
)

@Serializable
data class DeviceCreateResponse(
    val status: String = "",
    val message: String = "",
    val payload: Device? = null,
)

/**
 * Lists by userId alone.
 */
@Serializable
data class DeviceRetrieveRequest(
    val userId: String = "",
)

@Serializable
data class DeviceRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Device>? = null,
)

/**
 * Fields left "" are omitted under AppJson's settings, so an update body carries only the fields
 * set.
 */
@Serializable
data class DeviceUpdateRequest(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val appType: String = "",
    val platform: String = "",
    val operatingSystem: String = "",
    val fcmToken: String = "",
)

@Serializable
data class DeviceUpdateResponse(
    val status: String = "",
    val message: String = "",
    val payload: Device? = null,
)

/**
 * Names the device by deviceId, while DeviceUpdateRequest names it by id.
 */
@Serializable
data class DeviceDeleteRequest(
    val userId: String = "",
    val businessId: String = "",
    val deviceId: String = "",
)

@Serializable
data class DeviceDeleteResponse(
    val status: String = "",
    val message: String = "",
    val payload: Device? = null,
)
