/*
 * Request and reply bodies for sending and verifying one-time codes, by mobile or by email. The
 * otpId from SendOtpResponse can be given back in VerifyOtpRequest; the email-only variants drop
 * the mobile, channel and otpId fields.
 */
package com.seldaro.core.feature.otp.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

@Serializable
data class SendOtpRequest(
    val mobile: String = "",
    val dialCode: String = "",
    val appId: String = "",
    val channel: String = "",
    val email: String = "",
    val purpose: String = "",
)

/**
 * Sends only the email and the purpose.
 */
@Serializable
data class SendOtpEmailRequest(
    val email: String = "",
    val purpose: String = "",
)

/**
 * otpId is "" when the reply omits it.
 */
@Serializable
data class SendOtpResponse(
    val status: String = "",
    val message: String = "",
    val otpId: String = "",
)

/**
 * Holds both mobile and email fields; those left "" are omitted when encoded with AppJson's
 * settings.
 */
@Serializable
data class VerifyOtpRequest(
    val otpId: String = "",
    val otp: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val channel: String = "",
    val email: String = "",
    val purpose: String = "",
    val deviceId: String = "",
    val platform: String = "",
)

@Serializable
data class VerifyOtpEmailRequest(
    val email: String = "",
    val otp: String = "",
    val purpose: String = "",
    val deviceId: String = "",
    val platform: String = "",
)

/** `token` is the session token for an existing user, or the signup token when `isNewUser`. */
@Serializable
data class VerifyOtpResponse(
    val status: String = "",
    val message: String = "",
    val success: Boolean = false,
    val verified: Boolean = false,
    val isNewUser: Boolean = false,
    val payload: SeldaroUser? = null,
    val token: String? = null,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
)
