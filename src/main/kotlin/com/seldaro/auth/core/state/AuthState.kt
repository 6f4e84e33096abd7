package com.seldaro.auth.core.state

import com.seldaro.core.feature.auth.model.SeldaroUser

/**
 * Authentication State Management
 *
 * Covers both guest and authenticated states
 */
sealed class AuthState {
    /**
     * User is authenticated
     */
    data class Authenticated(
        val user: SeldaroUser,
        val hasValidToken: Boolean = true
    ) : AuthState()

    /**
     * Guest user identified by a guest id
     */
    data class Guest(val guestId: String) : AuthState()

    /**
     * Loading state
     */
    data object Loading : AuthState()

    /**
     * Unauthenticated state
     */
    data object Unauthenticated : AuthState()
}
