/*
 * Serializable email and token pair; neither field has a default, so decoding fails if either key
 * is missing.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyMagicLinkRequest(
    @SerialName("email")
    val email: String,
    @SerialName("token")
    val token: String
)
