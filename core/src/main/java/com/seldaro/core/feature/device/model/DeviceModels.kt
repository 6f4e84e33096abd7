/*
 * Stored device record: its owner, tokens, location and platform details; id is the key
 * DeviceDatabaseTable replaces rows by, and every field has a default so a partial reply still
 * decodes.
 */
package com.seldaro.core.feature.device.model

import com.seldaro.core.feature.address.model.LocationCoordinate
import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val token: String = "",
    val fcmToken: String = "",
    val location: LocationCoordinate = LocationCoordinate(),
    val country: String = "",
    val platform: String = "",
    val os: String = "",
    val operatingSystem: String = "",
    val osVersion: String = "",
    val bundleId: String = "",
    val appType: String = "",
    val brand: String = "",
    val model: String = "",
)
