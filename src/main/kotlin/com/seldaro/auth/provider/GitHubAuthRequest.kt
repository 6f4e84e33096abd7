/*
 * Serializable request body carrying a GitHub access token under JSON key accessToken.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GitHubAuthRequest(@SerialName("accessToken") val accessToken: String)
