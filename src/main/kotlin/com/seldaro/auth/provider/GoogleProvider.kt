/*
 * Exchanges a Google ID token and its nonce through a backend route. signIn checks both params,
 * packs them into a GoogleAuthRequest and passes them to exchangeCredentialForSession with the
 * route's endpoint. signUp reuses that same path.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.request.setBody

/**
 * Google Sign-In provider.
 *
 * Expects params: `{ "idToken": "<Google ID Token>", "nonce": "<sign-in nonce>" }`
 * The caller is responsible for obtaining the Google ID Token via the platform Google SDK.
 *
 * Backend route: /api/v1/auth/google
 */
class GoogleProvider : AuthProviderHandler {

    companion object {
        const val PROVIDER_ID = "google"
        private const val TAG = "GoogleProvider"
        /**
         * Relative route with no leading slash, passed to SeldaroConfig to get the endpoint used
         * in signIn.
         */
        private const val GOOGLE_ROUTE = "api/v1/auth/google"
    }

    override val id: String = PROVIDER_ID
    override val displayName: String = "Google"

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // A missing key returns a failed Result instead of throwing. idToken is checked first, so
        // when both params are absent only its error is reported.
        val idToken = params["idToken"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: idToken"))
        val nonce = params["nonce"]
            ?: return Result.failure(
                IllegalArgumentException(
                    "Missing required param: nonce. " +
                        "Generate one with generateSignInNonce() and pass its SHA-256 hash to Google Sign-In " +
                        "before requesting the idToken."
                )
            )

        val request = GoogleAuthRequest(idToken = idToken, nonce = nonce)
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(GOOGLE_ROUTE)
        return exchangeCredentialForSession(
            tag = TAG,
            endpoint = endpoint,
            providerId = PROVIDER_ID,
            operation = "Google auth"
        ) {
            // Ktor's setBody sets the GoogleAuthRequest as the body of the exchange request.
            setBody(request)
        }
    }

    /**
     * Sign-up has no separate route, so the same idToken and nonce go through signIn.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> = signIn(params)

    override val isAvailable: Boolean = true
}
