/*
 * Runs phone-number sign-in and registration against REST endpoints over a shared Ktor client,
 * reporting every outcome as a Result instead of throwing. sendOtp and verifyOtp each post one
 * request and decode the JSON reply. signIn reads its parameters, calls verifyOtp, and then ends
 * in one of three ways: a new-user result carrying a signup token, a session the verify reply
 * already holds, or a further call to the AUTHENTICATE endpoint. signUp posts to REGISTER,
 * optionally under that signup token. Each public method logs and wraps other exceptions but
 * rethrows coroutine cancellation.
 */
package com.seldaro.auth.provider

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Phone OTP provider with ktor HTTP calls to verify OTP and authenticate with server.
 *
 * Multi-step flow:
 * 1. [sendOtp] — request an OTP to be sent to the phone
 * 2. [verifyOtp] — submit the OTP to verify with the server
 * 3. [signIn] — if user exists, authenticate to get session
 * 4. If new user, returns isNewUser=true for signup flow
 */
class PhoneOtpProvider(
    private val client: HttpClient
) : AuthProviderHandler {

    /**
     * Same literal as PROVIDER_ID, which every AuthResult built here uses as provider; changing
     * one without the other makes them disagree.
     */
    override val id: String = "phone_otp"
    override val displayName: String = "Phone OTP"
    /**
     * Fixed at true; nothing here checks configuration or connectivity.
     */
    override val isAvailable: Boolean = true

    /**
     * One decoder shared by every response parse in this class.
     */
    private val json: Json = AppJson.json

    /** Secondary constructor using the shared module client. */
    constructor() : this(seldaroClient)

    /**
     * Sign in with phone + OTP.
     * Expected params: mobile, dialCode, otpId, otp
     */
    override suspend fun signIn(params: Map<String, String>): Result<AuthResult> {
        // Each missing key returns the IllegalArgumentException from required at once; an empty
        // string passes, since only an absent key fails.
        val mobile = params.required("mobile").getOrElse { return Result.failure(it) }
        val dialCode = params.required("dialCode").getOrElse { return Result.failure(it) }
        val otpId = params.required("otpId").getOrElse { return Result.failure(it) }
        val otp = params.required("otp").getOrElse { return Result.failure(it) }
        // Optional for sign-in; when absent, an empty name reaches AuthRequest in step 4.
        val name = params["name"] ?: ""

        return try {
            // Step 1: Verify OTP
            val otpResult = verifyOtp(mobile, dialCode, otpId, otp).getOrElse {
                // Failures from verifyOtp (network, blank body, bad JSON) are returned unchanged
                // and were already logged there.
                return Result.failure(it)
            }

            // A reply with verified false is a failure even if it carries a token; a null message
            // shows as "null" in the text.
            if (!otpResult.verified) {
                return Result.failure(Exception("OTP verification failed: ${otpResult.message}"))
            }

            // Step 2: Handle new user case
            if (otpResult.isNewUser) {
                // A null or blank token counts as missing, so a new-user success always carries a
                // non-blank signupToken for the caller to pass into signUp.
                val signupToken = otpResult.token?.takeIf { it.isNotBlank() }
                    ?: return Result.failure(
                        IllegalStateException(
                            "Server reported a new user but returned no signup token"
                        )
                    )
                // No session exists yet, so the ids and tokens are empty and expiresAt is 0;
                // callers must check isNewUser before using them.
                return Result.success(
                    AuthResult(
                        userId = "",
                        accessToken = "",
                        refreshToken = "",
                        expiresAt = 0L,
                        provider = PROVIDER_ID,
                        isNewUser = true,
                        linkedProviders = emptyList(),
                        user = null,
                        signupToken = signupToken
                    )
                )
            }

            // Step 3: If OTP verify already returned user + tokens,
            // use that session instead of calling the auth service.
            val verifyPayload = otpResult.payload
            val verifyToken = otpResult.token
            // Both parts are required: a payload with a null or empty token (or a token without a
            // payload) falls through to authenticateWithServer.
            if (verifyPayload != null && !verifyToken.isNullOrEmpty()) {
                return Result.success(
                    AuthResult(
                        userId = verifyPayload.id,
                        accessToken = verifyToken,
                        refreshToken = otpResult.refreshToken ?: "",
                        expiresAt = otpResult.expiresAt?.toLongOrNull() ?: 0L,
                        provider = PROVIDER_ID,
                        isNewUser = false,
                        linkedProviders = listOf(PROVIDER_ID),
                        user = verifyPayload
                    )
                )
            }

            // Step 4: Existing user — authenticate with the auth service
            authenticateWithServer(mobile, dialCode, name)
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation still propagates; this catch also
            // covers exceptions from authenticateWithServer, which has no catch of its own.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "signIn failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Sign up with phone and profile details.
     * Expected params: mobile, dialCode, name, optional signupToken
     */
    override suspend fun signUp(params: Map<String, String>): Result<AuthResult> {
        val mobile = params.required("mobile").getOrElse { return Result.failure(it) }
        val dialCode = params.required("dialCode").getOrElse { return Result.failure(it) }
        val name = params.required("name").getOrElse { return Result.failure(it) }
        // The signup token returned by signIn() for a new user, if available.
        val signupToken = params["signupToken"]?.takeIf { it.isNotBlank() }

        return try {
            // The REGISTER endpoint is resolved through SeldaroConfig on each call.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REGISTER")

            val response = client
                .ensureExplicitAuthorizationWins()
                .post(url) {
                    contentType(ContentType.Application.Json)
                    // Attach the signup bearer token when available.
                    if (signupToken != null) {
                        // Added only for a non-blank token; without one the request carries no
                        // explicit authorization.
                        explicitAuthorization("Bearer $signupToken")
                    }
                    // A new key is made per call, so calling signUp again sends a different key;
                    // only the REGISTER and AUTHENTICATE requests carry one.
                    header(IDEMPOTENCY_KEY_HEADER, IdempotencyKey.fresh())
                    setBody(AuthRequest(mobile, dialCode, name))
                }

            val bodyText = response.bodyAsText()
            // A blank body is turned into a clear failure before decoding.
            if (bodyText.isBlank()) {
                return Result.failure(Exception("Empty response from register"))
            }

            val authResponse = json.decodeFromString<AuthResponse>(bodyText)
            val user = authResponse.payload
            // Success needs the exact status "SUCCESS" and a payload; a null token becomes an
            // empty accessToken rather than a failure.
            if (authResponse.status == "SUCCESS" && user != null) {
                Result.success(
                    buildAuthResult(user, authResponse.token ?: "", authResponse.refreshToken, authResponse.expiresAt, true)
                )
            } else {
                Result.failure(Exception("Registration failed: ${authResponse.message}"))
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "signUp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Posts the OTP id and code with the phone number and returns the decoded reply whether or not
     * it says verified, so callers must check verified themselves; the HTTP status code is not
     * checked, only the body.
     */
    suspend fun verifyOtp(
        mobile: String,
        dialCode: String,
        otpId: String,
        otp: String
    ): Result<VerifyOtpResponse> {
        return try {
            val otpUrl = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/otp/",
                "VERIFY_OTP"
            )

            val response = client.post(otpUrl) {
                contentType(ContentType.Application.Json)
                setBody(VerifyOtpRequest(otpId, otp, mobile, dialCode))
            }

            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                return Result.failure(Exception("Empty response from OTP verify"))
            }

            // Unknown fields or malformed JSON throw here and are turned into a failure by the
            // catch below.
            val otpResponse = json.decodeFromString<VerifyOtpResponse>(bodyText)
            Result.success(otpResponse)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "verifyOtp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Send a new OTP to the given mobile number.
     * Returns the parsed SendOtpResponse.
     */
    suspend fun sendOtp(mobile: String, dialCode: String): Result<SendOtpResponse> {
        return try {
            // Each request carries the appId from SeldaroClientConfig alongside the number.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "SEND_OTP")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(
                    SendOtpRequest(
                        mobile = mobile,
                        dialCode = dialCode,
                        appId = SeldaroClientConfig.appId
                    )
                )
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                return Result.failure(Exception("Empty response from send OTP"))
            }
            val sendOtpResponse = json.decodeFromString<SendOtpResponse>(bodyText)
            // The decoded reply is returned as is; nothing in it is checked here.
            Result.success(sendOtpResponse)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(TAG, "sendOtp failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * No catch here: it relies on signIn's try block, its only caller, to log and wrap network or
     * decode errors.
     */
    private suspend fun authenticateWithServer(mobile: String, dialCode: String, name: String): Result<AuthResult> {
        val authUrl = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/auth/",
            "AUTHENTICATE"
        )

        val response = client.post(authUrl) {
            contentType(ContentType.Application.Json)
            header(IDEMPOTENCY_KEY_HEADER, IdempotencyKey.fresh())
            setBody(AuthRequest(mobile, dialCode, name))
        }

        val bodyText = response.bodyAsText()
        if (bodyText.isBlank()) {
            return Result.failure(Exception("Empty response from auth"))
        }

        val authResponse = json.decodeFromString<AuthResponse>(bodyText)
        val user = authResponse.payload
        // Same success rule as signUp, but marks the user as existing (isNewUser false).
        return if (authResponse.status == "SUCCESS" && user != null) {
            Result.success(
                buildAuthResult(
                    user,
                    authResponse.token ?: "",
                    authResponse.refreshToken,
                    authResponse.expiresAt,
                    false
                )
            )
        } else {
            Result.failure(Exception("Auth failed: ${authResponse.message}"))
        }
    }

    /**
     * Fills the session fields from a server reply: a null refreshToken becomes "", and expiresAt
     * is parsed as a number, so "3600" gives 3600L while null or "soon" gives 0L.
     */
    private fun buildAuthResult(
        user: SeldaroUser,
        token: String,
        refreshToken: String?,
        expiresAt: String?,
        isNewUser: Boolean
    ): AuthResult {
        return AuthResult(
            userId = user.id,
            accessToken = token,
            refreshToken = refreshToken ?: "",
            expiresAt = expiresAt?.toLongOrNull() ?: 0L,
            provider = PROVIDER_ID,
            isNewUser = isNewUser,
            linkedProviders = listOf(PROVIDER_ID),
            user = user
        )
    }

    companion object {
        /** Canonical provider identifier. Use this instead of the string literal "phone_otp". */
        const val PROVIDER_ID = "phone_otp"
        private const val TAG = "PhoneOtpProvider"
        private const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"
    }

    /**
     * Only a missing key fails; a key mapped to "" or to whitespace counts as present.
     */
    private fun Map<String, String>.required(key: String): Result<String> {
        val value = this[key]
        return if (value != null) {
            Result.success(value)
        } else {
            Result.failure(IllegalArgumentException("Missing required param: $key"))
        }
    }
}
