/*
 * Performs passkey sign-in, registration and challenge requests against the backend over HTTP,
 * turning each JSON reply into a Result instead of throwing. Each call POSTs a request object to a
 * route that SeldaroConfig resolves, reads the body as text and decodes it with the shared AppJson
 * instance. For signIn and signUp, success requires the reply's status to be "SUCCESS" with a
 * non-null payload. getChallenge is a separate call: signIn and signUp do not use it or check that
 * it was called, and take the signed values ready-made in their params map.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Passkey authentication provider.
 *
 * **Backend Routes:**
 * - Register: `api/v1/auth/passkey/register`
 * - Authenticate: `api/v1/auth/passkey/authenticate`
 * - Challenge Register: `api/v1/auth/passkey/challenge/register`
 * - Challenge Authenticate: `api/v1/auth/passkey/challenge/authenticate`
 *
 * **Two-step flow:**
 * 1. Get challenge from backend ([getChallenge])
 * 2. Sign in/register passkey ([signIn]/[signUp])
 */
class PasskeyProvider : AuthProviderHandler {

    /**
     * Holds the same string as PROVIDER_ID, which is the value written into each AuthResult's
     * provider and linkedProviders.
     */
    override val id: String = "passkey"
    override val displayName: String = "Passkey"

    /**
     * Always available.
     */
    override val isAvailable: Boolean
        get() = true

    /**
     * The one decoder for both AuthResponse and PasskeyChallengeResponse bodies in this class.
     */
    private val json = AppJson.json

    /**
     * Sign in with an existing passkey.
     *
     * Expected params:
     * - `credentialId` (required): The credential ID from platform authenticator.
     * - `authenticatorData` (required): Authenticator data.
     * - `clientDataJSON` (required): Client data JSON.
     * - `signature` (required): Assertion signature.
     */
    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Keys are checked in order and the first missing one is reported without any network
        // call; only an absent key fails, so an empty string value passes through to the backend.
        val credentialId = params["credentialId"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: credentialId")
        )
        val authenticatorData = params["authenticatorData"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: authenticatorData")
        )
        val clientDataJSON = params["clientDataJSON"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: clientDataJSON")
        )
        val signature = params["signature"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: signature")
        )

        // Every failure after validation comes back as Result.failure, except coroutine
        // cancellation, which is rethrown below.
        return try {
            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(PASSKEY_AUTHENTICATE_ROUTE)) {
                contentType(ContentType.Application.Json)
                setBody(PasskeyAuthenticateRequest(
                    credentialId = credentialId,
                    authenticatorData = authenticatorData,
                    clientDataJSON = clientDataJSON,
                    signature = signature
                ))
            }

            // The HTTP status code is not inspected; the outcome is decided only from the decoded
            // body.
            val body = response.bodyAsText()
            // Returning here skips the catch block, so an empty reply fails with this message and
            // is not logged.
            if (body.isBlank()) {
                return Result.failure(Exception("Empty response from passkey authenticate"))
            }

            // Malformed or mismatched JSON throws here and reaches the catch block, where it is
            // logged and returned as a failure.
            val authResponse = json.decodeFromString<AuthResponse>(body)
            val payload = authResponse.payload
            // Both conditions are needed because payload supplies userId and user; a "SUCCESS"
            // status with a null payload is treated as a failure.
            if (authResponse.status == "SUCCESS" && payload != null) {
                // Missing tokens become empty strings, and expiresAt falls back to 0 when absent
                // or non-numeric, for example "1700000000" becomes 1700000000L but "abc" becomes
                // 0L.
                Result.success(AuthResult(
                    userId = payload.id,
                    accessToken = authResponse.token ?: "",
                    refreshToken = authResponse.refreshToken ?: "",
                    expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
                    provider = PROVIDER_ID,
                    isNewUser = false,
                    linkedProviders = listOf(PROVIDER_ID),
                    user = payload
                ))
            } else {
                Result.failure(Exception("Passkey authentication failed: ${authResponse.message}"))
            }
        } catch (e: Exception) {
            // Catching Exception would otherwise swallow cancellation and turn it into an ordinary
            // failure, stopping it from propagating through the coroutine.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "signIn failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Register a new passkey.
     *
     * Expected params:
     * - `credentialId` (required): The new credential ID.
     * - `publicKey` (required): Public key.
     * - `authenticatorData` (required): Authenticator data.
     * - `clientDataJSON` (required): Client data JSON.
     * - `attestationObject` (optional): Attestation object.
     * - `name` (optional): Display name.
     * - `email` (optional): Email address.
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        // Only these four keys are required; attestationObject, name and email fall back to empty
        // strings in the request below.
        val credentialId = params["credentialId"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: credentialId")
        )
        val publicKey = params["publicKey"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: publicKey")
        )
        val authenticatorData = params["authenticatorData"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: authenticatorData")
        )
        val clientDataJSON = params["clientDataJSON"] ?: return Result.failure(
            IllegalArgumentException("Missing required param: clientDataJSON")
        )

        return try {
            // registerPasskey has no try of its own, so its network and decoding exceptions are
            // logged and wrapped by this catch block.
            registerPasskey(PasskeyRegisterRequest(
                name = params["name"] ?: "",
                email = params["email"] ?: "",
                credentialId = credentialId,
                publicKey = publicKey,
                authenticatorData = authenticatorData,
                clientDataJSON = clientDataJSON,
                attestationObject = params["attestationObject"] ?: ""
            ))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "signUp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Internal helper: Register passkey with well-typed request.
     */
    private suspend fun registerPasskey(request: PasskeyRegisterRequest): Result<AuthResult> {
        // Shares signIn's request-and-decode steps but posts to the register route and marks the
        // result as a new user.
        val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(PASSKEY_REGISTER_ROUTE)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }

        val body = response.bodyAsText()
        // Returns before decoding, giving this message when the body is blank rather than a parse
        // exception.
        if (body.isBlank()) {
            return Result.failure(Exception("Empty response from passkey register"))
        }

        val authResponse = json.decodeFromString<AuthResponse>(body)
        val payload = authResponse.payload
        // Same success rule as signIn; the only differences in the built AuthResult are isNewUser
        // = true and the failure message.
        return if (authResponse.status == "SUCCESS" && payload != null) {
            Result.success(AuthResult(
                userId = payload.id,
                accessToken = authResponse.token ?: "",
                refreshToken = authResponse.refreshToken ?: "",
                expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
                provider = PROVIDER_ID,
                isNewUser = true,
                linkedProviders = listOf(PROVIDER_ID),
                user = payload
            ))
        } else {
            Result.failure(Exception("Passkey registration failed: ${authResponse.message}"))
        }
    }

    /**
     * Challenge type determines which passkey endpoint to use.
     */
    enum class ChallengeType {
        /**
         * Each constant picks a route in getChallenge, and its name ("REGISTER" or "AUTHENTICATE")
         * is also sent as the request's type field.
         */
        REGISTER, AUTHENTICATE
    }

    /**
     * Request challenge from backend for passkey operations.
     *
     * @param type The challenge type ([REGISTER] or [AUTHENTICATE]).
     * @param userId User identifier (empty by default).
     * @return Result containing [PasskeyChallengeResponse] or failure.
     */
    suspend fun getChallenge(
        type: ChallengeType,
        userId: String = ""
    ): Result<PasskeyChallengeResponse> {
        // Every outcome, including route selection, runs inside this try so failures come back as
        // Result.failure.
        return try {
            // The when covers both constants, so adding a constant to ChallengeType will not
            // compile until it is mapped to a route here.
            val route = when (type) {
                ChallengeType.REGISTER -> PASSKEY_CHALLENGE_REGISTER_ROUTE
                ChallengeType.AUTHENTICATE -> PASSKEY_CHALLENGE_AUTHENTICATE_ROUTE
            }

            val response: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(route)) {
                contentType(ContentType.Application.Json)
                // With the default argument, userId is sent as an empty string.
                setBody(PasskeyChallengeRequest(
                    userId = userId,
                    type = type.name
                ))
            }

            // Here a blank body is returned as a failure from inside the try, so it is not logged.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                Result.failure(Exception("Empty response from passkey challenge"))
            } else {
                // No status field is checked for challenges; any body that decodes as
                // PasskeyChallengeResponse counts as success.
                Result.success(json.decodeFromString<PasskeyChallengeResponse>(body))
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "getChallenge failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Routes are relative paths that getRestApiEndPointFor turns into full endpoints; only
     * PROVIDER_ID is visible outside the class.
     */
    companion object {
        private const val TAG = "PasskeyProvider"
        const val PROVIDER_ID = "passkey"
        private const val PASSKEY_REGISTER_ROUTE = "api/v1/auth/passkey/register"
        private const val PASSKEY_AUTHENTICATE_ROUTE = "api/v1/auth/passkey/authenticate"
        private const val PASSKEY_CHALLENGE_REGISTER_ROUTE = "api/v1/auth/passkey/challenge/register"
        private const val PASSKEY_CHALLENGE_AUTHENTICATE_ROUTE = "api/v1/auth/passkey/challenge/authenticate"
    }
}
