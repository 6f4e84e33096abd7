/*
 * Carries the status and message of a magic-link send reply; missing keys decode as empty strings.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMagicLinkResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = ""
)
