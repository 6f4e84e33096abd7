package com.seldaro.storage.table.device

import com.seldaro.core.feature.device.model.Device
import com.seldaro.storage.table.JsonFileTable

class DeviceDatabaseTable : JsonFileTable<Device>("device", Device.serializer(), { it.id }) {

    fun retrieveForUser(userId: String, completion: (List<Device>) -> Unit) =
        completion(load().filter { it.userId == userId })

    /** Inserts [devices], replacing any stored device with the same id. */
    fun insert(devices: List<Device>) = upsert(devices)
}
