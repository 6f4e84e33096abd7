/*
 * Declares operations on the current device: one setter per device attribute, where only the
 * location accepts null, plus a hook for a business change and a call that sends the device to the
 * server.
 */
package com.seldaro.auth.features.device.handler

import com.seldaro.core.feature.address.model.LocationCoordinate

interface IDeviceHandler {
    fun loadCurrentDevice()
    fun setCurrentDeviceLocation(value: LocationCoordinate?)
    fun setCurrentDeviceId(value: String)
    fun setCurrentDeviceToken(value: String)
    fun setCurrentDeviceCountry(value: String)
    fun setCurrentDevicePlatform(value: String)
    fun setCurrentDeviceOs(value: String)
    fun setCurrentDeviceBundleId(value: String)
    fun setCurrentDeviceAppType(value: String)
    fun setCurrentDeviceBrand(value: String)
    fun setCurrentDeviceModel(value: String)
    fun setCurrentDeviceOsVersion(value: String)

    fun onBusinessChanged(businessId: String)

    fun updateDeviceToServer()
}
