/*
 * Serializable request and response bodies for a passkey challenge; the response's defaults let a
 * body missing status, message or challenge still decode.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasskeyChallengeRequest(
    @SerialName("userId") val userId: String,
    @SerialName("type") val type: String,
)

@Serializable
data class PasskeyChallengeResponse(
    @SerialName("status") val status: String = "",
    @SerialName("message") val message: String = "",
    @SerialName("challenge") val challenge: String = "",
)
