package com.seldaro.storage.app

import com.seldaro.storage.store.UserDefaults

object StorageCleaner {
    /** Clears a tenant's stored data: its `"$appId."` keys and its `"permissions_${appId}_"` caches. */
    fun purgeTenant(appId: String) {
        UserDefaults.shared().removeWhere { it.startsWith("$appId.") || it.startsWith("permissions_${appId}_") }
    }
}
