package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.admin.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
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
import kotlinx.serialization.decodeFromString

class AuthNetwork : BaseNetwork() {

    /**
     * Update the authenticated user's profile. Posts the request with a fresh
     * Idempotency-Key header and maps the outcome (success, HTTP error, decode
     * failure, or a transport problem) into a [Result].
     */
    suspend fun updateProfileAsync(request: UpdateUserProfileRequest): Result<AuthResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"

        return runCatching {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_PROFILE")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value

            val responseBodyResult =
                readCappedResponseBody(response, tag, "updateProfile")
            responseBodyResult.onFailure { return Result.failure(it) }
            val responseBody = responseBodyResult.getOrThrow()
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
                    val decoded = decoder.decodeFromString<AuthResponse>(responseBody)
                    SeldaroLogger.d(tag, "updateProfile: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e // rethrow cancellation
                } catch (e: Exception) {
                    // A 2xx body that doesn't match the model is a contract violation, not a transport failure
                    SeldaroLogger.e(tag, "updateProfile: 2xx body failed to decode: ${e.message}", e)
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
                    SeldaroLogger.e(tag, "updateProfile timed out: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable)
                    )
                }

                is IOException -> {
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
}
