/*
 * Serializable request body holding an Apple identity token and nonce, with optional fields
 * defaulting to empty.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class AppleAuthRequest(
    val idToken: String,
    val nonce: String,
    val authorizationCode: String = "",
    val name: String = "",
    val email: String = "",
)
