/*
 * Wraps each auth HTTP call in one shared pattern that returns a Result instead of throwing. Most
 * methods build the URL from SeldaroConfig and post a JSON body through seldaroClient, usually
 * with a per-call Idempotency-Key. They then read the reply with readCappedResponseBody and check,
 * in this order: body-read failure, non-2xx status, blank body, decode failure, and finally
 * success. Thrown exceptions are sorted into ApiError variants by a fixed catch order, and each
 * method that catches rethrows CancellationException first so coroutine cancellation still
 * propagates. verifyPasswordResetOtpAsync hands all of this to safeApiCall, and revokeToken reads
 * the body only when the status is not 2xx.
 */
package com.seldaro.auth.core.network

import com.seldaro.auth.provider.ensureExplicitAuthorizationWins
import com.seldaro.auth.provider.explicitAuthorization
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.admin.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.CheckAccountRequest
import com.seldaro.core.feature.auth.network.CompleteTwoFactorRequest
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.auth.network.LanguageResponse
import com.seldaro.core.feature.auth.network.PasswordResetResponse
import com.seldaro.core.feature.auth.network.RefreshTokenRequest
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpRequest
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpResponse
import com.seldaro.core.feature.auth.network.SetPasswordRequest
import com.seldaro.core.feature.auth.network.SetPasswordResponse
import com.seldaro.core.feature.auth.network.ToggleTwoFactorRequest
import com.seldaro.core.feature.auth.network.ToggleTwoFactorResponse
import com.seldaro.core.feature.auth.network.UpdateFCMTokenRequest
import com.seldaro.core.feature.auth.network.UpdateFCMTokenResponse
import com.seldaro.core.feature.auth.network.VerifyPasswordRequest
import com.seldaro.core.feature.auth.network.VerifyPasswordResetOtpRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Network calls for the auth feature, each turning its outcome into a [Result]
 * whose failures are [ApiError] variants.
 */
public class AuthNetwork : BaseNetwork() {

    /**
     * shared() resolves the instance through SeldaroKoin.get(), so which AuthNetwork comes back,
     * and whether it is reused, depends on how the container registers it.
     */
    companion object {
        /**
         * LOG_TAG and TAG hold the same text. checkAccountAsync logs with LOG_TAG,
         * refreshTokenAsync logs with TAG and METHOD_REFRESH, and every other method uses a local
         * tag or the private tag property with that same value.
         */
        const val LOG_TAG = "AuthNetwork"
        const val TAG = "AuthNetwork"
        const val METHOD_REFRESH = "refreshToken"
        fun shared(): AuthNetwork = SeldaroKoin.get()
    }

    // Sends the login request, reads the reply body and maps every outcome to a Result.
    public suspend fun loginAsync(request: AuthRequest): Result<AuthResponse> {
        // The key is created once, before the request builder runs, so the header carries exactly
        // this value and one loginAsync call sends one key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "login"
        try {
            // The URL is looked up by the "/api/auth/" path and the AUTHENTICATE name. The JSON
            // content type is set before setBody so the client serializes the AuthRequest as JSON.
            val httpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "AUTHENTICATE")) {
                contentType(ContentType.Application.Json)
                // A fresh key for each login call.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status is examined so that an error reply's text is
            // still there for apiErrorForErrorBody. If the read itself fails, that failure is
            // returned unchanged and nothing is logged here.
            val bodyResult = readCappedResponseBody(httpResponse, tag, method)
            bodyResult.exceptionOrNull()?.let { err ->
                return Result.failure(err)
            }
            // getOrThrow cannot throw at this point, because a failed read has already returned
            // above.
            val bodyStr = bodyResult.getOrThrow()
            val code = httpResponse.status.value
            // Any status outside 200–299 goes to apiErrorForErrorBody with the code and the raw
            // text. A 401 with an error body, for example, becomes whatever ApiError that helper
            // builds from 401 and that body.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyStr))
            }
            // A 2xx reply whose body is empty or only whitespace counts as a server fault that
            // keeps the real status. A 204, for example, ends here as
            // ApiError.Server("empty_response", …, 204).
            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            // Decoding is guarded locally so that a malformed 2xx body becomes a decode_error
            // carrying the status and the decoder's message. Without this guard it would reach the
            // outer clauses and be reported as a network error.
            val decoded = try {
                decoder.decodeFromString(AuthResponse.serializer(), bodyStr)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
            SeldaroLogger.d(tag, "$method: success")
            return Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Any other I/O failure becomes ApiError.Network with code network_error, keeping the
            // exception as the cause.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Performs registration using REST POST request.
     *
     * Token rules:
     * - Only uses explicit signupToken param. No fallbacks.
     * - Sends no Authorization header when the token is null or empty.
     */
    suspend fun registerAsync(
        signupToken: String?,
        request: AuthRequest
    ): Result<AuthResponse> {
        // The key is generated before the try, so the single POST below carries this value, and
        // the next registerAsync call produces a new one.
        val idempotencyKey = IdempotencyKey.fresh() // one key for the whole operation
        // Every outcome maps to exactly one ApiError variant.
        return try {
            // The client is wrapped with ensureExplicitAuthorizationWins before posting, so the
            // value given to explicitAuthorization inside the builder is the one the request is
            // meant to carry.
            val response = seldaroClient.ensureExplicitAuthorizationWins()
                .post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REGISTER")) {
                    contentType(ContentType.Application.Json)
                    // For a signupToken of abc, the header value built here is "Bearer abc". Any
                    // other non-empty text, whitespace included, is prefixed the same way without
                    // trimming.
                    if (!signupToken.isNullOrEmpty()) {
                        explicitAuthorization("Bearer $signupToken")
                    }
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            // The status is captured once and reused for every failure variant below.
            val statusCode = response.status.value

            // The extension form of the same body-reading helper is used here. Because onFailure
            // is inline, the return inside it leaves registerAsync directly. Without that return,
            // getOrThrow would rethrow the read error into the catch clauses and change how it is
            // reported.
            val bodyResult = response.readCappedResponseBody("AuthNetwork", "register")
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            // The if / else-if / else chain is the value of the try expression, so each branch
            // ends in a Result instead of a return statement.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("AuthNetwork", "register: HTTP error ($statusCode)")
                // A non-2xx status is mapped from the status code and raw body, just as in
                // loginAsync.
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e("AuthNetwork", "register: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = statusCode,
                    )
                )
            } else {
                // The inner try is the value of the else branch. Its decode_error therefore also
                // flows out as the method's result.
                try {
                    // The reified decodeFromString picks the AuthResponse serializer from the type
                    // argument, using the decoder this class inherits.
                    val parsed = decoder.decodeFromString<AuthResponse>(body)
                    SeldaroLogger.d("AuthNetwork", "register: success")
                    Result.success(parsed)
                } catch (ex: CancellationException) {
                    // Cancellation raised while decoding is rethrown here and then rethrown again
                    // by the outer clause, so it leaves the method.
                    throw ex
                } catch (ex: Exception) {
                    SeldaroLogger.e("AuthNetwork", "register: 2xx body failed to decode: ${ex.message}", ex)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${ex.message}",
                            httpStatus = statusCode,
                        )
                    )
                }
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: ResponseException) {
            // The ResponseException is converted by the helper's extension form, tagged with
            // register for its context.
            Result.failure(
                ex.apiErrorForResponseException("AuthNetwork", "register")
            )
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e("AuthNetwork", "register timed out: ${ex.message}", ex)
            // A timeout keeps the exception as the cause so the original stack trace is still
            // available to the caller.
            Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e("AuthNetwork", "register I/O error: ${ex.message}", ex)
            Result.failure(ApiError.Network(code = "network_error", message = ex.message ?: "Network I/O error", cause = ex))
        } catch (t: Throwable) {
            // The final clause also covers Errors and exceptions raised by the request builder,
            // all reported as network_error.
            SeldaroLogger.e("AuthNetwork", "register failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /** Sends the check-account request and maps every failure to an [ApiError] result. */
    suspend fun checkAccountAsync(request: CheckAccountRequest): Result<AuthResponse> {
        // The key is created per call, before the try, and sent on the single POST below.
        val idempotencyKey = IdempotencyKey.fresh()
        // The method name is used in every log line and passed to the helpers for context.
        val method = "checkAccount"
        return try {
            val response = seldaroClient
                .post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "CHECK_ACCOUNT")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            // The status code is read before the body so that every branch of the when can use it.
            val code = response.status.value
            // fold turns the read result straight into the method's result. onFailure passes a
            // read error through unchanged, and onSuccess yields the value of the when. Both
            // lambdas are inline, so an exception thrown inside them reaches the outer catch
            // clauses.
            readCappedResponseBody(response, LOG_TAG, method).fold(
                onSuccess = { raw ->
                    when {
                        // The branches are checked top to bottom: a 500 with a body goes to
                        // apiErrorForErrorBody, and a 200 with a blank body goes to
                        // empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(LOG_TAG, "$method: HTTP error ($code)")
                            Result.failure(apiErrorForErrorBody(code, raw))
                        }
                        // This branch can only match under a 2xx status, because the non-success
                        // branch above is tested first.
                        raw.isBlank() -> {
                            SeldaroLogger.e(LOG_TAG, "$method: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                        }
                        else -> try {
                            // The declared AuthResponse type drives the reified decodeFromString
                            // call that decodes the raw text.
                            val decoded: AuthResponse = decoder.decodeFromString(raw)
                            SeldaroLogger.d(LOG_TAG, "$method: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            // A 2xx body that fails to decode is reported as a server decode_error.
                            SeldaroLogger.e(LOG_TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    code,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (ce: CancellationException) {
            // Rethrow cancellation so structured concurrency unwinds correctly.
            throw ce
        } catch (e: ResponseException) {
            // The error is mapped with LOG_TAG, which has the same value as the tag used elsewhere
            // in this class.
            Result.failure(e.apiErrorForResponseException(LOG_TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(LOG_TAG, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Sends the GET_USER request as a POST, without an Idempotency-Key header, and returns the
     * decoded GetUserResponse or an ApiError failure.
     */
    suspend fun getUserAsync(request: GetUserRequest): Result<GetUserResponse> {
        val tag    = "AuthNetwork"
        val method = "getUser"
        return try {
            // The named arguments path and endpoint name the same two values that the other
            // methods pass by position.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                path     = "/api/auth/",
                endpoint = "GET_USER"
            )

            // Only the content type and body are set; no idempotency header is added to this
            // request.
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val statusCode = response.status.value
            // getOrElse runs its lambda only when the read failed. The return inside it exits
            // getUserAsync with that failure, and a successful read yields the body text.
            val bodyText   = readCappedResponseBody(response, tag, method).getOrElse { cause ->
                return Result.failure(cause)
            }

            // A non-2xx status is reported from the code and body before any blank check is made.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }

            // A blank 2xx body is reported as empty_response carrying the actual status.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code     = "empty_response",
                        message  = "Server returned empty response",
                        httpStatus = statusCode,
                    )
                )
            }

            // This try is the last expression of the outer try, so its success value becomes the
            // method's result. The decode-failure branch returns explicitly instead.
            try {
                val decoded = decoder.decodeFromString<GetUserResponse>(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation during decoding is rethrown, then rethrown again by the outer
                // cancellation clause.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code     = "decode_error",
                        message  = "Response could not be decoded: ${e.message}",
                        httpStatus = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The catch clauses return expression values, because the whole try is the method's
            // return expression.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Named arguments let cause come first here; the resulting Timeout is the same as in
            // the other methods.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    // Posts the refresh token and maps every outcome, including failures, to a Result.
    suspend fun refreshTokenAsync(refreshToken: String): Result<AuthResponse> {
        // The try is used as a statement here, so every branch inside it and every catch clause
        // needs its own return.
        try {
            val httpResponse: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REFRESH_TOKEN")) {
                contentType(ContentType.Application.Json)
                // The body is built from the refresh token string alone, and no idempotency header
                // is sent.
                setBody(RefreshTokenRequest(refreshToken = refreshToken))
            }

            val statusCode: Int = httpResponse.status.value
            // A failed read exits at once through the non-local return in getOrElse.
            val body: String = httpResponse.readCappedResponseBody(TAG, METHOD_REFRESH).getOrElse { return Result.failure(it) }

            // The error mapping and its log line use TAG and METHOD_REFRESH from the companion
            // object.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$METHOD_REFRESH: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A blank 2xx body under any success status, 200 for example, yields empty_response
            // with that status.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$METHOD_REFRESH: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = statusCode))
            }
            // The inner try is returned directly, giving either the decoded AuthResponse or
            // decode_error.
            return try {
                val response: AuthResponse = decoder.decodeFromString(body)
                SeldaroLogger.d(TAG, "$METHOD_REFRESH: success")
                Result.success(response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$METHOD_REFRESH: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ResponseException is mapped with the companion tag and method name.
            return Result.failure(apiErrorForResponseException(e, TAG, METHOD_REFRESH))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$METHOD_REFRESH timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$METHOD_REFRESH I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$METHOD_REFRESH failed: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Sends the password verification request and turns every outcome, success or
     * failure, into a [Result].
     */
    suspend fun verifyPasswordAsync(request: VerifyPasswordRequest): Result<AuthResponse> {
        // The key is created before the try and sent once with this verification POST.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "verifyPassword"
        return try {
            // The URL is resolved inside the try, so an exception from the config lookup is also
            // mapped by the clauses below.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "VERIFY_PASSWORD")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // A read failure is returned before the status is looked at.
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // A non-2xx status is mapped from the status code and body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // A blank body is checked only after the status, so a blank 4xx goes through the
            // error-body path above instead.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode
                    )
                )
            }

            // The result of this try is the value of the outer try, which the method returns.
            try {
                val result = decoder.decodeFromString<AuthResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = httpCode
                    )
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ResponseException is mapped with the local tag and method name.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /**
     * Update the authenticated user's profile. Posts the request with a fresh
     * Idempotency-Key header and maps the outcome (success, HTTP error, decode
     * failure, or a transport problem) into a [Result].
     */
    suspend fun updateProfileAsync(request: UpdateUserProfileRequest): Result<AuthResponse> {
        // The key is created outside runCatching, once per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"

        // runCatching takes the place of try/catch. It captures every Throwable,
        // CancellationException included, so the getOrElse below must rethrow cancellation itself.
        return runCatching {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_PROFILE")

            // An exception from the POST is held by runCatching and sorted by the when in
            // getOrElse.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value

            // The method name is passed as a literal string because this method declares no method
            // variable.
            val responseBodyResult =
                readCappedResponseBody(response, tag, "updateProfile")
            // runCatching is inline, so this return leaves updateProfileAsync with the read
            // failure and skips getOrElse entirely.
            responseBodyResult.onFailure { return Result.failure(it) }
            val responseBody = responseBodyResult.getOrThrow()
            // Every branch returns explicitly, so runCatching never produces a normal value.
            // getOrElse therefore runs only when something was thrown.
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "updateProfile: HTTP error ($httpCode)")
                    return Result.failure(apiErrorForErrorBody(httpCode, responseBody))
                }

                responseBody.isBlank() -> {
                    SeldaroLogger.e(tag, "updateProfile: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", httpCode)
                    )
                }

                else -> return try {
                    // A CancellationException from decoding is rethrown, caught again by the
                    // surrounding runCatching, and then rethrown by the first branch of the when
                    // below.
                    val decoded = decoder.decodeFromString<AuthResponse>(responseBody)
                    SeldaroLogger.d(tag, "updateProfile: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e // rethrow cancellation
                } catch (e: Exception) {
                    // A 2xx body that doesn't match the model is a contract violation, not a transport failure
                    SeldaroLogger.e(tag, "updateProfile: 2xx body failed to decode: ${e.message}", e)
                    // The decode_error keeps the real 2xx status alongside the decoder's message.
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException ->
                    throw throwable // rethrow cancellation

                is ResponseException ->
                    Result.failure(apiErrorForResponseException(throwable, tag, "updateProfile"))

                is HttpRequestTimeoutException -> {
                    // The when branches are tested in order, mirroring the catch order of the
                    // other methods. A timeout is matched before the IOException branch and
                    // becomes ApiError.Timeout.
                    SeldaroLogger.e(tag, "updateProfile timed out: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable)
                    )
                }

                is IOException -> {
                    // Any remaining I/O failure becomes ApiError.Network with code network_error.
                    SeldaroLogger.e(tag, "updateProfile I/O error: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            "network_error",
                            message = throwable.message ?: "Network I/O error",
                            cause = throwable
                        )
                    )
                }

                else -> {
                    // Any Throwable not matched above, Errors included, is reported as
                    // network_error.
                    SeldaroLogger.e(tag, "updateProfile failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            "network_error",
                            message = throwable.message ?: "Network request failed",
                            cause = throwable
                        )
                    )
                }
            }
        }
    }

    /**
     * Sets the user's password.
     *
     * A fresh `Idempotency-Key` is sent with each call. Errors surface as
     * [ApiError] variants; the response is decoded with [decoder].
     */
    @Suppress("LongMethod")
    suspend fun setPasswordAsync(
        request: SetPasswordRequest,
    ): Result<SetPasswordResponse> {
        // The key is generated once per call and sent on the single POST.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "setPassword"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "SET_PASSWORD")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read through the extension form of the helper before the status is
            // examined.
            val bodyResult = response.readCappedResponseBody(tag, method)
            // Because the arguments are named, onFailure can come first; the read error is passed
            // through unchanged. The value of the when in onSuccess becomes the method's result.
            bodyResult.fold(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    when {
                        // A non-2xx status is mapped from the code and raw body.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, body))
                        }
                        // This branch is reached only under a 2xx status with a body that is empty
                        // or whitespace.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$method: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    "empty_response",
                                    "Server returned empty response",
                                    httpCode,
                                ),
                            )
                        }
                        else -> {
                            try {
                                // The reified decodeFromString uses the SetPasswordResponse type
                                // argument to choose the serializer.
                                val data = decoder.decodeFromString<SetPasswordResponse>(body)
                                SeldaroLogger.d(tag, "$method: success")
                                Result.success(data)
                            } catch (e2: CancellationException) {
                                // Cancellation is rethrown out of the inline fold lambda and then
                                // rethrown again by the outer clause.
                                throw e2
                            } catch (e2: Exception) {
                                SeldaroLogger.e(
                                    tag, "$method: 2xx body failed to decode: ${e2.message}", e2,
                                )
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e2.message}",
                                        httpCode,
                                    ),
                                )
                            }
                        }
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by the shared helper with the tag and method name.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Sends the FCM token update to the UPDATE_FCM_TOKEN endpoint and maps the
     * response, or any failure, to a Result carrying a typed ApiError.
     */
    suspend fun updateTokenAsync(request: UpdateFCMTokenRequest): Result<UpdateFCMTokenResponse> {
        // A fresh idempotency key for this request.
        val key = IdempotencyKey.fresh()
        // The local tag and methodName label every log line and helper call in this method.
        val tag = "AuthNetwork"
        val methodName = "updateToken"

        try {
            // The endpoint is resolved inside the try, so a failure while resolving it is also
            // mapped to an ApiError.
            val apiEndpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_FCM_TOKEN")

            // The URL is set inside the builder with url(...) instead of being passed to post.
            // Both forms target the same endpoint.
            val response = seldaroClient.post {
                url(apiEndpoint)
                contentType(ContentType.Application.Json)
                // Idempotency-Key header.
                header("Idempotency-Key", key)
                setBody(request)
            }

            val code = response.status.value
            // getOrElse exits the method early with the read error; otherwise it yields the body
            // text.
            val raw = readCappedResponseBody(response, tag, methodName)
                .getOrElse { capErr -> return Result.failure(capErr) }

            // The when is returned directly, and each branch produces a Result.
            return when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$methodName: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, raw))
                }

                raw.isBlank() -> {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = code
                        )
                    )
                }

                else -> try {
                    // The serializer is passed explicitly instead of being taken from a reified
                    // type argument.
                    val decoded = decoder.decodeFromString(UpdateFCMTokenResponse.serializer(), raw)
                    SeldaroLogger.d(tag, "$methodName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpStatus = code
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by the helper using methodName for context.
            return Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Requests the language data from the RETRIEVE_ALL_LANGUAGE endpoint as a POST without an
     * idempotency header. It returns the decoded LanguageResponse or an ApiError failure.
     */
    suspend fun retrieveLanguageAsync(request: LanguageRequest): Result<LanguageResponse> {
        // className plays the role of the tag in this method's logging and helper calls.
        val className = "AuthNetwork"
        val method = "retrieveLanguage"
        return try {
            val url =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/auth/",
                    "RETRIEVE_ALL_LANGUAGE"
                )
            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val code = httpResponse.status.value
            // The read result is kept so that getOrElse can return its failure unchanged.
            val bodyResult = httpResponse.readCappedResponseBody(className, method)
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            // A non-2xx status is reported from the code and body before the blank check.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(className, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(className, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code
                    )
                )
            }
            // This try is the tail expression of the outer try, so its Result is what the method
            // returns.
            try {
                val decoded = decoder.decodeFromString(LanguageResponse.serializer(), bodyText)
                SeldaroLogger.d(className, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(className, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        code
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by the extension form of the helper.
            Result.failure(e.apiErrorForResponseException(className, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(className, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(className, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(className, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    t.message ?: "Network request failed",
                    t
                )
            )
        }
    }

    // ── Password reset ────────────────────────────────────────────────────────

    // Sends a password-reset OTP and maps the HTTP outcome (status, body, exceptions) into a Result.
    suspend fun sendPasswordResetOtpAsync(
        request: SendPasswordResetOtpRequest,
    ): Result<SendPasswordResetOtpResponse> {
        // The key is created per call and sent once with the OTP request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        // The dotted method name is used both in log lines and in the helper calls.
        val method = "passwordReset.send"

        return try {
            // This uses the single-argument form of getRestApiEndPointFor with a versioned path,
            // instead of the path-plus-name form used for the "/api/auth/" endpoints.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/password-reset/send")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // A failed read returns at once, before the status is examined.
            val body = readCappedResponseBody(response, tag, method)
                .getOrElse { return Result.failure(it) }

            // The status is read from the response at each use instead of being stored, giving the
            // same value every time.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, body))
            }
            // A blank body under a 2xx status yields empty_response with that status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", response.status.value))
            }
            try {
                // The SendPasswordResetOtpResponse serializer is passed explicitly to the decoder.
                val result = decoder.decodeFromString(SendPasswordResetOtpResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", response.status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by the extension form of the helper with the dotted
            // method name.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Hands reading, status checks, decoding and error mapping to safeApiCall, along with the
     * class's decoder, its tag and method name. The lambda only performs the POST, and the decoded
     * type follows from the declared return type.
     */
    public suspend fun verifyPasswordResetOtpAsync(request: VerifyPasswordResetOtpRequest): Result<PasswordResetResponse> {
        // Each call sends a newly generated Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(tag = "AuthNetwork", method = "passwordReset.verify", json = decoder) {
            // The request is sent to the versioned verify path with a JSON body and this call's
            // key.
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/password-reset/verify")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Toggles two-factor authentication through the versioned toggle endpoint. It returns the
     * decoded ToggleTwoFactorResponse or an ApiError failure, following the same order of checks
     * as the other methods.
     */
    suspend fun toggleTwoFactorAsync(request: ToggleTwoFactorRequest): Result<ToggleTwoFactorResponse> {
        // POST + body → carry an idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "twoFactor.toggle"
        return try {
            // The URL is resolved inside the try so that a config failure is also mapped to an
            // ApiError.
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/toggle")
            // The URL is applied inside the builder with url(...).
            val httpResponse = seldaroClient.post {
                url(endPointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = httpResponse.status.value
            // A failed body read returns through the non-local return in getOrElse.
            val body = httpResponse.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            // A non-2xx status is mapped from the code and body before the blank check.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        httpCode,
                    )
                )
            }
            try {
                // The ToggleTwoFactorResponse serializer is passed explicitly.
                val decoded = decoder.decodeFromString(ToggleTwoFactorResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by the shared helper.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Only completeTwoFactorAsync and revokeToken read this property. Every other method declares
     * a local tag with the same text, which shadows it.
     */
    private val tag = "AuthNetwork"

    /** Complete 2FA sign-in (`POST api/v1/auth/2fa/complete`). */
    suspend fun completeTwoFactorAsync(
        request: CompleteTwoFactorRequest,
    ): Result<AuthResponse> {
        // Fresh on every invocation of this function, so each call sends its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        // No local tag is declared here, so logging uses the class-level tag property.
        val method = "twoFactor.complete"
        return try {
            // The POST goes to the versioned complete path, with this call's key and a JSON body.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/complete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // A failed read exits through the non-local return before the status is examined.
            val rawBody = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // A non-2xx status is mapped from the code and raw body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            // A blank body under a 2xx status is reported as empty_response.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = code
                    )
                )
            }

            // 2xx but unparseable -> Server.
            try {
                // The AuthResponse serializer is passed explicitly, and the decoded value becomes
                // the result of the try.
                val parsed = decoder.decodeFromString(AuthResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpStatus = code
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (responseErr: ResponseException) {
            // A ResponseException is mapped by the extension form of the helper.
            Result.failure(responseErr.apiErrorForResponseException(tag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /** Revokes the given access token (`REVOKE_TOKEN`); it is sent as an explicit bearer so it wins over the client's token. */
    suspend fun revokeToken(accessToken: String): Result<Unit> {
        // No local tag is declared, so logging uses the class-level tag property.
        val method = "revokeToken"
        return try {
            // The client is wrapped so that the explicit Authorization set below governs this
            // request.
            val response = seldaroClient.ensureExplicitAuthorizationWins()
                .post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REVOKE_TOKEN")) {
                    // The header is built from the given access token. The request has no content
                    // type and no body.
                    explicitAuthorization("Bearer $accessToken")
                }
            // A 2xx reply succeeds with Unit without reading the body at all.
            if (response.status.isSuccess()) {
                SeldaroLogger.d(tag, "$method: success")
                Result.success(Unit)
            } else {
                // The body is read only on a non-2xx reply, so apiErrorForErrorBody can use it. A
                // failed read is returned in place of the HTTP error.
                val body = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
                SeldaroLogger.e(tag, "$method: HTTP error (${response.status.value})")
                Result.failure(apiErrorForErrorBody(response.status.value, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException is mapped by the extension form of the helper.
            Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
