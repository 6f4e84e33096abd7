package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.SetPasswordRequest
import com.seldaro.core.feature.auth.network.SetPasswordResponse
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

/**
 * Network calls for the auth feature, each turning its outcome into a [Result]
 * whose failures are [ApiError] variants.
 */
class AuthNetwork : BaseNetwork() {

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
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "setPassword"
        val json = decoder
        return try {
            val response = seldaroClient.post(
                "${SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "SET_PASSWORD")}"
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, method)
            bodyResult.fold(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                            Result.failure(apiErrorForErrorBody(httpCode, body))
                        }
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
                                val data = json.decodeFromString<SetPasswordResponse>(body)
                                SeldaroLogger.d(tag, "$method: success")
                                Result.success(data)
                            } catch (e2: CancellationException) {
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
}
