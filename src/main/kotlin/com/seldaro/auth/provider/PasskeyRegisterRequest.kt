/*
 * Holds the passkey registration fields a client sends, serialized under keys identical to the
 * property names.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only attestationObject has a default, so it alone may be absent from the input.
 */
@Serializable
data class PasskeyRegisterRequest(
    @SerialName("name") val name: String,
    @SerialName("email") val email: String,
    @SerialName("credentialId") val credentialId: String,
    @SerialName("publicKey") val publicKey: String,
    @SerialName("authenticatorData") val authenticatorData: String,
    @SerialName("clientDataJSON") val clientDataJSON: String,
    @SerialName("attestationObject") val attestationObject: String = "",
)
