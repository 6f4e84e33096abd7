/*
 * Wraps one email address in a serializable object keyed "email".
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMagicLinkRequest(@SerialName("email") val email: String)
