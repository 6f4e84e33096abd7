package com.seldaro.core.multitenant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Tells the parts of the app that cache per-tenant state which tenant is active ("" when none). */
object TenantSwitchBroadcast {
    private val _activeAppId = MutableStateFlow("")
    val activeAppId: StateFlow<String> = _activeAppId

    fun notify(appId: String) {
        _activeAppId.value = appId
    }
}
