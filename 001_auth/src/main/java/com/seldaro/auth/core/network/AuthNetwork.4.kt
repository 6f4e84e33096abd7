package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * `AuthNetwork` — request implementations for auth endpoints.
 */
internal class AuthNetwork : BaseNetwork() {

    suspend fun getUserAsync(request: GetUserRequest): Result<GetUserResponse> {
        val tag    = "AuthNetwork"
        val method = "getUser"
        val decoder = getDecoder()
        return try {
            val client   = getSeldaroClient()
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                path     = "/api/auth/",
                endpoint = "GET_USER"
            )

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val statusCode = response.status.value
            val bodyText   = readCappedResponseBody(response, tag, method).getOrElse { cause ->
                return Result.failure(cause)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code     = "empty_response",
                        message  = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }

            try {
                val decoded = decoder.decodeFromString<GetUserResponse>(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code     = "decode_error",
                        message  = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(t = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", t = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", t = e, message = e.message ?: "Network request failed"))
        }
    }

}
