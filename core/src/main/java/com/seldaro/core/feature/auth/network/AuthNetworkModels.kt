/*
 * Request and reply bodies for the auth API: mobile and email sign-in, two-factor challenges,
 * token refresh, account checks, passwords and password reset, push-token and language updates,
 * and linking sign-in providers. Each reply carries status and message, and the richer ones add a
 * payload or tokens. Each AuthCredentials subclass carries a @SerialName, so a credential is
 * encoded with that name and decoded back to the matching class.
 */
package com.seldaro.core.feature.auth.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.locale.Localization
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val mobile: String = "",
    val dialCode: String = "",
    val name: String = "",
)

@Serializable
data class LoginRequest(
    val email: String = "",
    val password: String = "",
)

/** The envelope of every sign-in style reply; `expiresAt` is epoch millis as a string. */
@Serializable
data class AuthResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
    val token: String? = null,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
    val isNewUser: Boolean = false,
    val twoFactorChallenge: TwoFactorChallenge? = null,
)

/**
 * Returned inside AuthResponse; its challengeId is what CompleteTwoFactorRequest sends back
 * alongside the code.
 */
@Serializable
data class TwoFactorChallenge(
    val challengeId: String = "",
    val method: String = "",
)

@Serializable
data class CompleteTwoFactorRequest(
    val challengeId: String = "",
    val code: String = "",
)

/**
 * enabled has no default, so every caller must pass it and it is always encoded, even when false.
 */
@Serializable
data class ToggleTwoFactorRequest(
    val enabled: Boolean,
)

@Serializable
data class ToggleTwoFactorResponse(
    val status: String = "",
    val message: String = "",
)

/**
 * Carries the refreshToken that AuthResponse and VerifyOtpResponse hand back.
 */
@Serializable
data class RefreshTokenRequest(
    val refreshToken: String = "",
)

/**
 * Fields left "" are omitted when encoded with AppJson's settings, so only the identifiers given
 * are sent.
 */
@Serializable
data class CheckAccountRequest(
    val email: String = "",
    val mobile: String = "",
    val dialCode: String = "",
)

@Serializable
data class GetUserRequest(
    val userId: String = "",
)

@Serializable
data class GetUserResponse(
    val status: String = "",
    val message: String = "",
    val payload: SeldaroUser? = null,
)

@Serializable
data class VerifyPasswordRequest(
    val password: String = "",
)

@Serializable
data class SetPasswordRequest(
    val password: String = "",
)

@Serializable
data class SetPasswordResponse(
    val status: String = "",
    val message: String = "",
)

@Serializable
data class SendPasswordResetOtpRequest(
    val email: String = "",
)

@Serializable
data class SendPasswordResetOtpResponse(
    val status: String = "",
    val message: String = "",
)

/**
 * Carries the OTP and the new password together in one body.
 */
@Serializable
data class VerifyPasswordResetOtpRequest(
    val email: String = "",
    val otp: String = "",
    val newPassword: String = "",
)

@Serializable
data class PasswordResetResponse(
    val status: String = "",
    val message: String = "",
)

@Serializable
data class UpdateFCMTokenRequest(
    val userId: String = "",
    val deviceId: String = "",
    val fcmToken: String = "",
)

@Serializable
data class UpdateFCMTokenResponse(
    val status: String = "",
    val message: String = "",
)

@Serializable
data class LanguageRequest(
    val code: String = "",
)

@Serializable
data class LanguageResponse(
    val status: String = "",
    val message: String = "",
    val payload: Localization? = null,
)

/**
 * credentials defaults to an empty Email and, left at that default, is omitted when encoded with
 * AppJson's settings.
 */
@Serializable
data class LinkRequest(
    val userId: String = "",
    val credentials: AuthCredentials = AuthCredentials.Email(),
)

@Serializable
data class UnlinkRequest(
    val userId: String = "",
    val provider: String = "",
)

/**
 * As the declared type of LinkRequest.credentials, a value is encoded with a class discriminator,
 * by default the key "type", e.g. Google("x") becomes {"type":"google","idToken":"x"}.
 */
@Serializable
sealed class AuthCredentials {
    @Serializable
    @SerialName("google")
    data class Google(val idToken: String = "") : AuthCredentials()

    @Serializable
    @SerialName("github")
    data class GitHub(val accessToken: String = "") : AuthCredentials()

    @Serializable
    @SerialName("facebook")
    data class Facebook(val accessToken: String = "") : AuthCredentials()

    @Serializable
    @SerialName("mobile")
    data class Mobile(val mobileNumber: String = "", val dialCode: String = "") : AuthCredentials()

    @Serializable
    @SerialName("email")
    data class Email(val email: String = "", val password: String = "") : AuthCredentials()
}
