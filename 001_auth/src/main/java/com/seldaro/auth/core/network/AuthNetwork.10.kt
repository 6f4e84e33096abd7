package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.auth.network.LanguageResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthNetwork : BaseNetwork() {

    suspend fun retrieveLanguageAsync(request: LanguageRequest): Result<LanguageResponse> {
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
            val bodyResult = httpResponse.readCappedResponseBody(className, method)
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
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
}
