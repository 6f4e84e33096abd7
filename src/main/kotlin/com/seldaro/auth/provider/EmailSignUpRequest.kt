package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Email sign-up request body for the `REGISTER` endpoint under `/api/auth/`.
 */
@Serializable
data class EmailSignUpRequest(
    @SerialName("email") val email: String,
    @SerialName("password") val password: String,
    @SerialName("name") val name: String
)
