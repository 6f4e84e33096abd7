/*
 * Request body for updating a user's name, email and mobile.
 */
package com.seldaro.core.feature.admin.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserProfileRequest(
    val userId: String = "",
    val name: String = "",
    val email: String = "",
    val mobile: String = "",
)
