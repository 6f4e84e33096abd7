/*
 * Checks Apple sign-in params, packs them into an AppleAuthRequest and passes it to
 * exchangeCredentialForSession with the Apple route resolved from the shared SeldaroConfig. A
 * missing identityToken or nonce returns a failed Result before any request is built. Sign-up
 * takes the same path.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody

/**
 * Apple Sign-In bridge.
 *
 * Required params: 'identityToken', 'nonce'.
 * Optional params: 'authorizationCode', 'name', 'email'.
 */
class AppleProvider : AuthProviderHandler {

    override val id            = PROVIDER_ID
    override val displayName   = "Apple"
    /**
     * Always true, since nothing is checked before reporting availability.
     */
    override val isAvailable: Boolean
        get() = true

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        val identityToken = params["identityToken"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: identityToken"))

        // Checked after identityToken, so a map missing both reports only identityToken.
        val nonce = params["nonce"]
            ?: return Result.failure(IllegalArgumentException(
                "Missing required param: nonce. Generate one with generateSignInNonce() " +
                "and pass its SHA-256 hash to Apple Sign-In before requesting the identityToken.",
            ))

        // The param key identityToken maps to the idToken field. Absent optional keys become empty
        // strings, so {identityToken, nonce} alone sends empty authorizationCode, name and email.
        val body = AppleAuthRequest(
            idToken           = identityToken,
            nonce             = nonce,
            authorizationCode = params["authorizationCode"] ?: "",
            name              = params["name"] ?: "",
            email             = params["email"] ?: "",
        )
        return exchangeCredentialForSession(
            tag = TAG,
            endpoint = SeldaroConfig.shared().getRestApiEndPointFor(APPLE_ROUTE),
            providerId = PROVIDER_ID,
            operation = "Apple auth",
        ) { setBody(body) }
    }

    /**
     * Registration reuses signIn unchanged.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)

    companion object {
        const val PROVIDER_ID = "apple"
        private const val TAG = "AppleProvider"
        private const val APPLE_ROUTE = "api/v1/auth/apple"
    }
}
