/*
 * Serializable request body pairing a Google ID token with a nonce, keyed idToken and nonce.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleAuthRequest(
    @SerialName("idToken") val idToken: String,
    @SerialName("nonce") val nonce: String,
)
