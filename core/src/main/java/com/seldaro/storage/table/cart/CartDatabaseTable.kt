/*
 * Persists cart items in the shared JSON file table and reads or clears them per user, or per
 * user, business and store.
 */
package com.seldaro.storage.table.cart

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.storage.table.JsonFileTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CartDatabaseTable : JsonFileTable<CartItem>("cart", CartItem.serializer(), { it.id }) {

    suspend fun retrieveForUserSuspend(userId: String): List<CartItem> =
        withContext(Dispatchers.IO) { load().filter { it.userId == userId } }

    suspend fun retrieveForUserBusinessStoreSuspend(userId: String, businessId: String, storeId: String): List<CartItem> =
        withContext(Dispatchers.IO) {
            load().filter { it.userId == userId && it.businessId == businessId && it.storeId == storeId }
        }

    fun deleteForUserBusinessStore(userId: String, businessId: String, storeId: String) =
        deleteWhere { it.userId == userId && it.businessId == businessId && it.storeId == storeId }

    // Rows with an existing id are replaced, not merged: a stored id "a" with quantity 2 plus an
    // insert of id "a" with quantity 1 leaves quantity 1.
    suspend fun insertAllSuspend(items: List<CartItem>) = withContext(Dispatchers.IO) { upsert(items) }
}
