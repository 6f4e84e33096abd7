package com.seldaro.auth.core.migration

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.address.AddressDatabaseTable
import com.seldaro.storage.table.cart.CartDatabaseTable
import java.util.concurrent.CancellationException

/**
 * Migrates guest (local) cart and address data to a real user account.
 *
 * Moves data stored under the anonymous guest ID to the real user ID. Cart items
 * are merged by product, adding quantities to any existing items for the same product.
 *
 * Failures are logged and do not propagate, except for cancellation.
 */
class GuestDataMigrator {

    companion object {
        private const val TAG = "GuestDataMigrator"
    }

    /**
     * Migrate all guest data to the given real user ID.
     * Does nothing for a part whose guest data is empty.
     */
    suspend fun migrate(guestId: String, realUserId: String): Result<Unit> {
        SeldaroLogger.d(TAG, "Starting guest data migration: $guestId -> $realUserId")

        // Each part runs in its own try, so a failed cart step still lets the addresses move. The
        // method returns success even when both parts fail, and only the log records the failure.
        try {
            migrateCart(guestId, realUserId)
        } catch (e: Exception) {
            // Cancellation is rethrown rather than logged, so a cancelled caller stops here
            // instead of going on to the address step.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "Cart migration failed: ${e.message}", e)
        }

        try {
            migrateAddresses(guestId, realUserId)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "Address migration failed: ${e.message}", e)
        }

        SeldaroLogger.d(TAG, "Guest data migration complete")
        return Result.success(Unit)
    }

    private suspend fun migrateCart(guestId: String, realUserId: String) {
        val cartTable = CartDatabaseTable()
        val guestItems = cartTable.retrieveForUserSuspend(guestId)

        if (guestItems.isEmpty()) {
            SeldaroLogger.d(TAG, "No guest cart items to migrate")
            return
        }

        // Group by business + store
        val guestGroups = guestItems.groupBy { "${it.businessId}|${it.storeId}" }

        for ((key, guestGroupItems) in guestGroups) {
            // The key was built as "businessId|storeId", so splitting on the same separator gives
            // the two ids back.
            val (businessId, storeId) = key.split("|")

            // Get existing items for this business/store under the real user
            val existingItems =
                cartTable.retrieveForUserBusinessStoreSuspend(realUserId, businessId, storeId)
            // remove() below lets each real-user item be claimed once, and whatever is still in
            // the map is kept unchanged. For example, if the real user holds 2 of a product and
            // the guest holds 3, the merged row has quantity 5.
            val existingByProduct = existingItems.associateBy { it.productId }.toMutableMap()

            val mergedItems = mutableListOf<CartItem>()

            for (guestItem in guestGroupItems) {
                val existing = existingByProduct.remove(guestItem.productId)
                if (existing != null) {
                    // Same product exists under real user - add quantities
                    val merged =
                        existing.copy(quantity = existing.quantity + guestItem.quantity)
                    mergedItems.add(preserveBase(merged, existing))
                } else {
                    // No conflict - reassign to real user
                    val reassigned = guestItem.copy(userId = realUserId)
                    mergedItems.add(preserveBase(reassigned, guestItem))
                }
            }

            // Include existing items that were not merged with a guest item
            mergedItems.addAll(existingByProduct.values)

            // Replace all items for this business/store
            try {
                // Both users' rows are deleted before the insert, so the merged list replaces the
                // real user's rows instead of sitting beside them.
                cartTable.deleteForUserBusinessStore(guestId, businessId, storeId)
                cartTable.deleteForUserBusinessStore(realUserId, businessId, storeId)
                cartTable.insertAllSuspend(mergedItems)
            } catch (e: Exception) {
                // Put the deleted rows back so a failed step loses no cart data.
                cartTable.insertAllSuspend(guestGroupItems + existingItems)
                // Rethrowing ends the loop, so every later business/store group stays under the
                // guest ID.
                throw e
            }

            SeldaroLogger.d(
                TAG,
                "Migrated ${guestGroupItems.size} guest cart items for business=$businessId store=$storeId"
            )
        }
    }

    private suspend fun migrateAddresses(guestId: String, realUserId: String) {
        val addressTable = AddressDatabaseTable()
        val guestAddresses = addressTable.retrieveForUserSuspend(guestId)

        if (guestAddresses.isEmpty()) {
            SeldaroLogger.d(TAG, "No guest addresses to migrate")
            return
        }

        // Reassign all guest addresses to the real user ID
        val reassigned = guestAddresses.map { addr ->
            preserveBase(
                addr.copy(
                    addressOwnerId = realUserId,
                    userId = realUserId
                ), addr
            )
        }

        // Delete guest addresses and insert under the real user
        addressTable.deleteForUser(guestId)
        // The delete runs before this try, so only an insert failure leads to the restore below.
        try {
            addressTable.insertAllSuspend(reassigned)
        } catch (e: Exception) {
            // Put the guest addresses back so a failed insert loses none.
            addressTable.insertAllSuspend(guestAddresses)
            throw e
        }

        SeldaroLogger.d(TAG, "Migrated ${reassigned.size} guest addresses")
    }
}
