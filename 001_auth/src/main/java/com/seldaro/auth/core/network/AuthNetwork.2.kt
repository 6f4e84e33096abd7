package com.seldaro.auth.core.network

import com.seldaro.auth.provider.ensureExplicitAuthorizationWins
import com.seldaro.auth.provider.explicitAuthorization
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthRequest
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
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthNetwork : BaseNetwork() {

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
        val idempotencyKey = IdempotencyKey.fresh() // one key for the whole operation
        // Every outcome maps to exactly one ApiError variant.
        return try {
            val response = seldaroClient.ensureExplicitAuthorizationWins()
                .post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REGISTER")) {
                    contentType(ContentType.Application.Json)
                    if (!signupToken.isNullOrEmpty()) {
                        explicitAuthorization("Bearer $signupToken")
                    }
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val statusCode = response.status.value

            val bodyResult = response.readCappedResponseBody("AuthNetwork", "register")
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("AuthNetwork", "register: HTTP error ($statusCode)")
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
                try {
                    val parsed = getDecoder().decodeFromString<AuthResponse>(body)
                    SeldaroLogger.d("AuthNetwork", "register: success")
                    Result.success(parsed)
                } catch (ex: CancellationException) {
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
            Result.failure(
                ex.apiErrorForResponseException("AuthNetwork", "register")
            )
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e("AuthNetwork", "register timed out: ${ex.message}", ex)
            Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e("AuthNetwork", "register I/O error: ${ex.message}", ex)
            Result.failure(ApiError.Network(code = "network_error", message = ex.message ?: "Network I/O error", cause = ex))
        } catch (t: Throwable) {
            SeldaroLogger.e("AuthNetwork", "register failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }

}
