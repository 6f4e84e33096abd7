package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.ToggleTwoFactorRequest
import com.seldaro.core.feature.auth.network.ToggleTwoFactorResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthNetwork : BaseNetwork() {

    suspend fun toggleTwoFactorAsync(request: ToggleTwoFactorRequest): Result<ToggleTwoFactorResponse> {
        // POST + body → carry an idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "twoFactor.toggle"
        val decoder = getDecoder()
        return try {
            val client = seldaroClient
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/toggle")
            val httpResponse = client.post {
                url(endPointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = httpResponse.status.value
            val body = httpResponse.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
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
}
