/*
 * Email and password authentication: each call reads credentials from a string map, returns a
 * failed Result if a key is missing, resolves an endpoint from shared config and hands the request
 * body to exchangeCredentialForSession. Sign-in and sign-up share this path.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.LoginRequest
import io.ktor.client.request.setBody

/**
 * Email + password provider.
 *
 * `signIn` exchanges the credentials at the `LOGIN_EMAIL` endpoint under `/api/auth/`.
 * `signUp` registers a new account at the `REGISTER` endpoint and signs it in.
 */
class EmailPasswordProvider : AuthProviderHandler {

    override val id: String = PROVIDER_ID
    override val displayName: String = "Email"

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Only an absent key fails, before any network call. An empty string is still passed on.
        val email = params["email"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: email"))
        val password = params["password"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: password"))

        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "LOGIN_EMAIL")
        return exchangeCredentialForSession(TAG, url, PROVIDER_ID, "Email login") {
            setBody(LoginRequest(email, password))
        }
    }

    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        val email = params["email"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: email"))
        val password = params["password"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: password"))
        // Only sign-up needs a name. A sign-in map without one is accepted.
        val name = params["name"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: name"))

        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REGISTER")
        // Only this call sets allowSignUp to true. signIn leaves the default.
        return exchangeCredentialForSession(TAG, url, PROVIDER_ID, "Email registration", allowSignUp = true) {
            setBody(EmailSignUpRequest(email, password, name))
        }
    }

    /**
     * Fixed at true, so no runtime check decides availability.
     */
    override val isAvailable: Boolean = true

    companion object {
        /**
         * This one constant supplies both id and the provider argument of each exchange, so the
         * two always match.
         */
        const val PROVIDER_ID = "email_password"
        private const val TAG = "EmailPasswordProvider"
    }
}
