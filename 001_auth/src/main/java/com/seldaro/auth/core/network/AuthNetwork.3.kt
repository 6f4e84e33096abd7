package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.CheckAccountRequest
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
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthNetwork : BaseNetwork() {

    private companion object {
        const val LOG_TAG = "AuthNetwork"
    }

    /** Sends the check-account request and maps every failure to an [ApiError] result. */
    suspend fun checkAccountAsync(request: CheckAccountRequest): Result<AuthResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "checkAccount"
        val decoder: Json = decoder
        return try {
            val response = seldaroClient
                .post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "CHECK_ACCOUNT")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val code = response.status.value
            readCappedResponseBody(response, LOG_TAG, method).fold(
                onSuccess = { raw ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(LOG_TAG, "$method: HTTP error ($code)")
                            Result.failure(apiErrorForErrorBody(code, raw))
                        }
                        raw.isBlank() -> {
                            SeldaroLogger.e(LOG_TAG, "$method: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                        }
                        else -> try {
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

}
