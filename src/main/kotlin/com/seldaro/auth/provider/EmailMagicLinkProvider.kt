/*
 * Turns an emailed one-time token into a session using two separate requests: sendMagicLink asks
 * the backend to mail a link, and signIn later posts the email and token to the verify route. Both
 * send JSON through the shared seldaroClient to a URL from SeldaroConfig, read the reply as text
 * and decode it with AppJson. Each returns a Result rather than throwing, but rethrows coroutine
 * cancellation. No state is kept between the two calls, so the caller must carry the email from
 * one call to the other.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Email Magic Link provider. Two-phase flow:
 * 1. sendMagicLink(email) - triggers backend to send email
 * 2. signIn(params) with email and token - exchanges token for session
 *
 * Required params for signIn: email, token
 * Optional params: (none)
 */
class EmailMagicLinkProvider : AuthProviderHandler {

    override val id: String = PROVIDER_ID
    override val displayName: String = "Email Link"

    private val json: Json = AppJson.json

    /**
     * Sign in with magic link token.
     * Params must include: email, token
     */
    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Only an absent key fails here, before any network call. An empty string is still sent to
        // the backend.
        val email = params["email"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: email"))
        val token = params["token"]
            ?: return Result.failure(IllegalArgumentException("Missing required param: token"))

        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor(VERIFY_MAGIC_LINK_ROUTE)
            val request = VerifyMagicLinkRequest(email = email, token = token)

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body gets its own failure, so the decoder never sees empty text.
            if (body.isBlank()) {
                return Result.failure(Exception("Empty response from magic link verify"))
            }
            val authResponse = json.decodeFromString<AuthResponse>(body)
            val user = authResponse.payload
            // Success needs both the status "SUCCESS" and a non-null payload. A "SUCCESS" reply
            // with no payload goes to the failure branch with the server's message.
            if (authResponse.status == "SUCCESS" && user != null) {
                // Missing tokens become empty strings, and expiresAt is parsed leniently: "12345"
                // gives 12345L, while "soon" or null gives 0L.
                Result.success(
                    AuthResult(
                        userId = user.id,
                        accessToken = authResponse.token ?: "",
                        refreshToken = authResponse.refreshToken ?: "",
                        expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
                        provider = PROVIDER_ID,
                        isNewUser = false,
                        linkedProviders = listOf(PROVIDER_ID),
                        user = user,
                    )
                )
            } else {
                Result.failure(Exception("Magic link verification failed: ${authResponse.message}"))
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops. Any other exception,
            // including a decode error, is logged and wrapped in a failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "signIn failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Sign up delegates to signIn.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        // Sign-up takes the same params and follows the same path, so its result also has
        // isNewUser set to false.
        return signIn(params)
    }

    override val isAvailable: Boolean = true

    /**
     * Sends a magic link to the specified email address.
     */
    suspend fun sendMagicLink(email: String): Result<SendMagicLinkResponse> {
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor(SEND_MAGIC_LINK_ROUTE)
            val request = SendMagicLinkRequest(email = email)

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                return Result.failure(Exception("Empty response from send magic link"))
            }
            // Unlike signIn, no status field is checked here, so a decoded reply counts as success
            // whatever it reports.
            val magicLinkResponse = json.decodeFromString<SendMagicLinkResponse>(body)
            Result.success(magicLinkResponse)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "sendMagicLink failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * This value fills id, provider and linkedProviders in every result this class builds.
         */
        const val PROVIDER_ID = "email_magic_link"
        private const val TAG = "EmailMagicLinkProvider"
        private const val SEND_MAGIC_LINK_ROUTE = "api/v1/auth/magic-link/send"
        private const val VERIFY_MAGIC_LINK_ROUTE = "api/v1/auth/magic-link/verify"
    }
}
