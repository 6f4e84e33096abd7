/*
 * Stores addresses in the shared JSON file table, loading the whole list and filtering it per user
 * in memory.
 */
package com.seldaro.storage.table.address

import com.seldaro.core.feature.address.model.Address
import com.seldaro.storage.table.JsonFileTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddressDatabaseTable : JsonFileTable<Address>("address", Address.serializer(), { it.id }) {

    suspend fun retrieveForUserSuspend(userId: String): List<Address> =
        withContext(Dispatchers.IO) { load().filter { it.userId == userId } }

    // Unlike the other two methods this runs on the caller's thread and blocks on the file write.
    fun deleteForUser(userId: String) = deleteWhere { it.userId == userId }

    suspend fun insertAllSuspend(addresses: List<Address>) = withContext(Dispatchers.IO) { upsert(addresses) }
}
