package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.RefreshTokenRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthNetwork : BaseNetwork() {

    private companion object {
        const val TAG = "AuthNetwork"
        const val METHOD_REFRESH = "refreshToken"
    }

    // Posts the refresh token and maps every outcome, including failures, to a Result.
    suspend fun refreshTokenAsync(refreshToken: String): Result<AuthResponse> {
        val json = decoder
        try {
            val httpResponse: HttpResponse = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "REFRESH_TOKEN")) {
                contentType(ContentType.Application.Json)
                setBody(RefreshTokenRequest(refreshToken = refreshToken))
            }

            val statusCode: Int = httpResponse.status.value
            val body: String = httpResponse.readCappedResponseBody(TAG, METHOD_REFRESH).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$METHOD_REFRESH: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$METHOD_REFRESH: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = statusCode))
            }
            return try {
                val response: AuthResponse = json.decodeFromString(body)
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

}
