/*
 * Sends and verifies one-time passcodes over REST, with an SMS-style path and an email path. The
 * callback methods launch on the class's own coroutine scope and call the suspend methods. Those
 * send any request whose channel is "EMAIL" to the email variants. Each suspend method looks up
 * its endpoint, encodes the body with otpRequestJson, posts it with a fresh Idempotency-Key and
 * reads a capped body. It then turns the HTTP status, blank bodies, decode errors and thrown
 * exceptions into a Result carrying an ApiError. Cancellation is rethrown rather than wrapped, so
 * callers' coroutine cancellation still propagates.
 */
package com.seldaro.auth.features.otp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class OtpNetwork : BaseNetwork() {

    companion object {
        /**
         * Resolves the instance from the SeldaroKoin container, so callers get whatever the Koin
         * module registers for OtpNetwork.
         */
        fun shared(): OtpNetwork = SeldaroKoin.get()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or other requests in flight,
     * and Dispatchers.Default means onResult runs on a background thread rather than the caller's
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Used only to decode response bodies; request bodies go through otpRequestJson instead.
     */
    private val json = AppJson.json

    /**
     * Json used to encode the OTP request bodies. Unlike [json] it has
     * encodeDefaults = true, so fields that carry Kotlin defaults are still sent.
     */
    private val otpRequestJson = Json(AppJson.json) { encodeDefaults = true }

    /**
     * Callback form of sendOtpAsync: it returns at once, and a failure is never thrown to the
     * caller but delivered as a SendOtpResponse whose message starts with "Failed: ".
     */
    fun sendOtp(request: SendOtpRequest, onResult: (SendOtpResponse) -> Unit) {
        scope.launch {
            try {
                val response = sendOtpAsync(request)
                // getOrThrow rethrows the ApiError held in a failed Result, so the catch below
                // handles HTTP, decode and network failures alike.
                onResult(response.getOrThrow())
            } catch (e: Throwable) {
                // Only message is set, so every other field of the response takes its constructor
                // default.
                onResult(SendOtpResponse(message = "Failed: ${e.message}"))
            }
        }
    }

    /**
     * Callback form of verifyOtpAsync; failures arrive as a VerifyOtpResponse with success set to
     * false and a "Failed: " message.
     */
    fun verifyOtp(request: VerifyOtpRequest, onResult: (VerifyOtpResponse) -> Unit) {
        scope.launch {
            try {
                val response = verifyOtpAsync(request)
                onResult(response.getOrThrow())
            } catch (e: Throwable) {
                onResult(VerifyOtpResponse(message = "Failed: ${e.message}", success = false))
            }
        }
    }

    // ── SMS OTP ─────────────────────────────────────────────────────────────
    suspend fun sendOtpAsync(request: SendOtpRequest): Result<SendOtpResponse> {
        // Route EMAIL channel to the email endpoint
        if (request.channel == "EMAIL") {
            // The comparison is exact and case-sensitive, so "email" goes down the SMS path. Only
            // email and purpose are carried over; the other SendOtpRequest fields are not sent on
            // the email route.
            return sendEmailOtpAsync(SendOtpEmailRequest(email = request.email, purpose = request.purpose))
        }
        // A new key is made on every call, so calling the method again never reuses an earlier
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val method = "sendOtp"
        return try {
            // Looked up inside the try, so a failure to resolve the endpoint falls to the
            // catch-all below and comes back as a network_error failure.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "SEND_OTP")
            // Encoding with encodeDefaults = true keeps fields that still hold their default
            // values in the JSON body.
            val bodyStr = otpRequestJson.encodeToString(SendOtpRequest.serializer(), request)
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(bodyStr)
            }
            val httpCode = response.status.value
            // The body is read before the status check so an error body can be passed to
            // apiErrorForErrorBody. If reading fails, the non-local return exits the whole method
            // with that failure and skips the status checks.
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            // Status is checked before blankness. A 404 with an empty body goes to
            // apiErrorForErrorBody(404, ""), while a 200 with an empty body becomes empty_response
            // carrying 200.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(SendOtpResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (cause: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${cause.message}", cause)
                    // The HTTP code is kept even though the status was a success, so a 2xx with
                    // unparseable JSON can be told apart from a real server error.
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Covers a client that throws on non-2xx statuses instead of returning the response;
            // the shared helper builds the ApiError from the exception.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    suspend fun verifyOtpAsync(request: VerifyOtpRequest): Result<VerifyOtpResponse> {
        // Route EMAIL channel to the email endpoint
        if (request.channel == "EMAIL") {
            // Five fields are copied into the email request: email, otp, purpose, deviceId and
            // platform. Any other VerifyOtpRequest fields are not sent.
            return verifyEmailOtpAsync(
                VerifyOtpEmailRequest(
                    email = request.email,
                    otp = request.otp,
                    purpose = request.purpose,
                    deviceId = request.deviceId,
                    platform = request.platform,
                )
            )
        }
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val method = "verifyOtp"
        return try {
            // Same base path as sending; only the second argument selects the verify route.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "VERIFY_OTP")
            val bodyStr = otpRequestJson.encodeToString(VerifyOtpRequest.serializer(), request)
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(bodyStr)
            }
            val httpCode = response.status.value
            // Same early exit as in sendOtpAsync: a failed capped read returns at once with that
            // failure.
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                // A rejected code depends on the server: if it answers with a non-2xx status, the
                // failure comes from apiErrorForErrorBody. If it answers 2xx, the decoded
                // VerifyOtpResponse is returned as a success and the caller must check its fields.
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = json.decodeFromString(VerifyOtpResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (cause: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${cause.message}", cause)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Errors here are labelled "verifyOtp" in the logs, which separates them from the
            // email variant's "verifyOtpEmail".
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    // ── Email OTP ────────────────────────────────────────────────────────────
    suspend fun sendEmailOtpAsync(request: SendOtpEmailRequest): Result<SendOtpResponse> {
        // Called directly or reached through sendOtpAsync when the channel is "EMAIL"; it does no
        // channel routing of its own.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val method = "sendOtpEmail"
        return try {
            // The route key here is passed in lower-case hyphenated form, unlike the upper-case
            // keys on the SMS path.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "send-otp-email")
            val bodyStr = otpRequestJson.encodeToString(SendOtpEmailRequest.serializer(), request)
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(bodyStr)
            }
            val httpCode = response.status.value
            // A failed body read returns here before the status is inspected, exactly as on the
            // SMS path.
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // Decodes into the same SendOtpResponse type as the SMS path, so callers
                    // handle both channels with one response shape.
                    val decoded = json.decodeFromString(SendOtpResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (cause: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${cause.message}", cause)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Uses the "sendOtpEmail" label so log lines and helper messages name the email
            // operation.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

    /**
     * Final step of the email flow and the target of verifyOtpAsync for the "EMAIL" channel; it
     * returns the same VerifyOtpResponse type as the SMS verify.
     */
    suspend fun verifyEmailOtpAsync(request: VerifyOtpEmailRequest): Result<VerifyOtpResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OtpNetwork"
        val method = "verifyOtpEmail"
        return try {
            // Posts to the verify-otp-email route under the shared /api/otp/ base path.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/otp/", "verify-otp-email")
            val bodyStr = otpRequestJson.encodeToString(VerifyOtpEmailRequest.serializer(), request)
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(bodyStr)
            }
            val httpCode = response.status.value
            // Same capped read and early return as the other three methods.
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // A successful decode is returned as it is; whether the code was accepted is
                    // left to the response's own fields.
                    val decoded = json.decodeFromString(VerifyOtpResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (cause: Exception) {
                    SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${cause.message}", cause)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", httpCode))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine is not converted into a network_error
            // failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            // The message falls back to "Network request failed" when the throwable has none, so
            // the ApiError always carries some text.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}
