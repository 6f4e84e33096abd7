package com.seldaro.auth.provider

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.TwoFactorChallenge
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Result of an authentication. */
@Serializable
data class AuthResult(
    @SerialName("userId")          val userId: String,
    @SerialName("accessToken")     val accessToken: String,
    @SerialName("refreshToken")    val refreshToken: String,
    @SerialName("expiresAt")       val expiresAt: Long,
    @SerialName("provider")        val provider: String,
    @SerialName("isNewUser")       val isNewUser: Boolean = false,
    @SerialName("linkedProviders") val linkedProviders: List<String> = emptyList(),
    @SerialName("twoFactorChallenge") val twoFactorChallenge: TwoFactorChallenge? = null,
    @SerialName("user")            val user: SeldaroUser? = null,
    /** Token for completing signup, if any. */
    @SerialName("signupToken")     val signupToken: String? = null,
)
