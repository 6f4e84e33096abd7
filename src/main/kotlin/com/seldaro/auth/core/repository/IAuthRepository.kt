/*
 * Exposes auth state as read-only StateFlows plus three synchronous getters, with no way to write
 * values, so holders of this type can observe auth state but not change it. The Language and
 * Localization flows are declared nullable here, so collectors must handle null.
 */
package com.seldaro.auth.core.repository

import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.Language
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.model.UserProfile
import com.seldaro.core.feature.locale.Localization
import kotlinx.coroutines.flow.StateFlow

interface IAuthRepository {

    /* ---------- UI / Auth Container ---------- */

    val tempAuthState: StateFlow<SeldaroUser>
    val isLoggedIn: StateFlow<Boolean>
    val isAuthContainerVisible: StateFlow<Boolean>

    /* ---------- User / Profile ---------- */

    val authUser: StateFlow<SeldaroUser>
    val selectedBannerLanguage: StateFlow<Language?>
    val localization: StateFlow<Localization?>
    val mobile: StateFlow<String>
    val profiles: StateFlow<List<UserProfile>>
    val authStateSeal: StateFlow<AuthState>
    val permissions: StateFlow<List<String>>

    /* ---------- Helpers ---------- */

    fun getAuthStateValue(): SeldaroUser
    fun isLoggedInValue(): Boolean
    fun isAuthContainerVisibleValue(): Boolean
}
