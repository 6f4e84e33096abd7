/*
 * Holds the serializable user, per-tenant session and language types; every field has a default,
 * so missing JSON keys decode to "" or null.
 */
package com.seldaro.core.feature.auth.model

import kotlinx.serialization.Serializable

/**
 * email is the only nullable field.
 */
@Serializable
data class SeldaroUser(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val email: String? = null,
    val roleType: String = "",
)

/** One tenant's cached session. */
@Serializable
data class UserProfile(
    val appId: String = "",
    val user: SeldaroUser = SeldaroUser(),
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAt: String = "",
)

@Serializable
data class Language(
    val code: String = "",
    val name: String = "",
)
