package com.seldaro.auth.provider

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

// ─────────────────────────────────────────────────────────────
// Data Models
// ─────────────────────────────────────────────────────────────
@Serializable
data class PasskeyAuthenticateRequest(
    @SerialName("credentialId") val credentialId: String,
    @SerialName("authenticatorData") val authenticatorData: String,
    @SerialName("clientDataJSON") val clientDataJSON: String,
    @SerialName("signature") val signature: String
)
