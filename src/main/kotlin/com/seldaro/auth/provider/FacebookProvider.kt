package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.request.setBody

/**
 * Facebook token-exchange provider.
 *
 * Flow: receive a Facebook accessToken
 *       → POST accessToken to the /auth/facebook endpoint
 *       → exchange it for a session
 */
class FacebookProvider : AuthProviderHandler {
    companion object {
        private const val TAG = "FacebookProvider"
        const val PROVIDER_ID = "facebook"
        private const val FACEBOOK_ROUTE = "api/v1/auth/facebook"
    }
    override val id = PROVIDER_ID

    override val displayName = "Facebook"
    override val isAvailable: Boolean = true

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // The key is "accessToken". A missing key fails before any endpoint lookup or network
        // call.
        val accessToken = params["accessToken"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: accessToken"))
        // Network, decoding and error handling live in exchangeCredentialForSession. This method
        // only checks the param and builds the body.
        return exchangeCredentialForSession(
            tag = TAG,
            endpoint = SeldaroConfig.shared().getRestApiEndPointFor(FACEBOOK_ROUTE),
            providerId = PROVIDER_ID,
            operation = "Facebook auth"
        ) {
            setBody(FacebookAuthRequest(accessToken))
        }
    }

    // Sign-up uses the same exchange as sign-in
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)
}
