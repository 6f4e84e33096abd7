package com.seldaro.auth.core.network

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
import java.io.IOException
import java.util.concurrent.CancellationException

public class AuthNetwork : BaseNetwork() {
    // Sends the login request, reads the reply body and maps every outcome to a Result.
    public suspend fun loginAsync(request: AuthRequest): Result<AuthResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val method = "login"
        try {
            val httpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "AUTHENTICATE")) {
                contentType(ContentType.Application.Json)
                // A fresh key for each login call.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyResult = readCappedResponseBody(httpResponse, tag, method)
            bodyResult.exceptionOrNull()?.let { err ->
                return Result.failure(err)
            }
            val bodyStr = bodyResult.getOrThrow()
            val code = httpResponse.status.value
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyStr))
            }
            if (bodyStr.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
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
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
