/*
 * Signs a user in with GitHub by reading accessToken from the caller's params, wrapping it in
 * GitHubAuthRequest and handing it to exchangeCredentialForSession with the configured REST
 * endpoint for the GitHub route. Sign-up reuses the same path, and the provider always reports
 * itself available.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import io.ktor.client.request.setBody

/**
 * Auth provider handler that exchanges a GitHub access token for a session.
 */
public class GitHubProvider : AuthProviderHandler {

    override val id: String = PROVIDER_ID
    override val displayName: String = "GitHub"

    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // A missing accessToken ends in a failure Result rather than a thrown exception, so no
        // request is made.
        val accessToken = params["accessToken"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: accessToken"))
        val request = GitHubAuthRequest(accessToken = accessToken)
        return exchangeCredentialForSession(
            TAG,
            SeldaroConfig.shared().getRestApiEndPointFor(GITHUB_ROUTE),
            PROVIDER_ID,
            "GitHub auth",
        ) {
            // Runs in the request builder lambda and attaches the GitHubAuthRequest as the
            // outgoing body.
            setBody(request)
        }
    }

    // Sign-up goes through the same credential exchange as sign-in.
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        return signIn(params)
    }

    override val isAvailable: Boolean
        get() = true

    public companion object {
        public const val PROVIDER_ID: String = "github"
        private const val TAG: String = "GitHubProvider"
        private const val GITHUB_ROUTE: String = "api/v1/auth/github"
    }
}
