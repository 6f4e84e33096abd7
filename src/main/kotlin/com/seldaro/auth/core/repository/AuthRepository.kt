/*
 * Keeps auth screen and session data as independent StateFlows, each starting from a default such
 * as an empty SeldaroUser, false, an empty string or AuthState.Loading. Writers in the same module
 * call the internal emit functions, and each one overwrites the whole value. Readers collect the
 * public flows or use the three snapshot getters for a one-off read. No method reads one flow to
 * set another, so keeping them consistent, for example isLoggedIn against authStateSeal, is left
 * to callers.
 */
package com.seldaro.auth.core.repository

import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.Language
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.model.UserProfile
import com.seldaro.core.feature.locale.Localization
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/*
 Holds the auth-related state as StateFlows, each exposed read-only
  and updated through its internal emit function.
*/
class AuthRepository {

    /**
     * Separate from _authState: both start as an empty SeldaroUser, and emitting to one never
     * touches the other.
     */
    private val _tempAuthState = MutableStateFlow(SeldaroUser())
    val tempAuthState: StateFlow<SeldaroUser> = _tempAuthState

    internal fun emitTempAuthState(value: SeldaroUser) {
        // StateFlow drops a value equal to the current one, so re-emitting an unchanged user wakes
        // no collectors.
        _tempAuthState.value = value
    }

    private val _isLoggedInState = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedInState

    internal fun emitIsLoggedIn(value: Boolean) {
        _isLoggedInState.value = value
    }

    private val _isAuthContainerVisibleState = MutableStateFlow(false)
    val isAuthContainerVisible: StateFlow<Boolean> = _isAuthContainerVisibleState

    internal fun emitIsAuthContainerVisible(value: Boolean) {
        _isAuthContainerVisibleState.value = value
    }

    private val _authState = MutableStateFlow(SeldaroUser())
    val authUser: StateFlow<SeldaroUser> = _authState

    internal fun emitAuthState(value: SeldaroUser) {
        _authState.value = value
    }

    private val _selectedBannerLanguageState = MutableStateFlow(Language())
    val selectedBannerLanguage: StateFlow<Language> = _selectedBannerLanguageState

    internal fun emitSelectedBannerLanguage(value: Language) {
        _selectedBannerLanguageState.value = value
    }

    private val _localizationState = MutableStateFlow(Localization())
    val localization: StateFlow<Localization> = _localizationState

    internal fun emitLocalization(value: Localization) {
        _localizationState.value = value
    }

    private val _mobileState = MutableStateFlow("")
    val mobile: StateFlow<String> = _mobileState

    internal fun emitMobile(value: String) {
        _mobileState.value = value
    }

    private val _profilesState = MutableStateFlow<List<UserProfile>>(emptyList())
    val profiles: StateFlow<List<UserProfile>> = _profilesState

    internal fun emitProfiles(value: List<UserProfile>) {
        // Lists compare by content, so emitting a new list with the same profiles does not notify
        // collectors.
        _profilesState.value = value
    }

    private val _activeAppId = MutableStateFlow("")
    val activeAppId: StateFlow<String> = _activeAppId

    internal fun emitActiveAppId(value: String) {
        _activeAppId.value = value
    }

    private val _authStateSeal = MutableStateFlow<AuthState>(AuthState.Loading)
    val authStateSeal: StateFlow<AuthState> = _authStateSeal

    internal fun emitAuthStateSeal(value: AuthState) {
        _authStateSeal.value = value
    }

    /**
     * Null means no session profile has been set; this is the only nullable flow in the class.
     */
    private val _sessionState = MutableStateFlow<UserProfile?>(null)
    val sessionState: StateFlow<UserProfile?> = _sessionState

    internal fun emitSessionState(value: UserProfile?) {
        _sessionState.value = value
    }

    private val _permissions = MutableStateFlow<List<String>>(emptyList())
    val permissions: StateFlow<List<String>> = _permissions

    internal fun emitPermissions(value: List<String>) {
        _permissions.value = value
    }

    /**
     * Reads the current value without suspending, so it works outside a coroutine, but it may be
     * stale a moment later.
     */
    fun getAuthStateValue(): SeldaroUser {
        return _authState.value
    }

    fun isLoggedInValue(): Boolean {
        return _isLoggedInState.value
    }

    fun isAuthContainerVisibleValue(): Boolean {
        return _isAuthContainerVisibleState.value
    }
}
