package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.UpdateFCMTokenRequest
import com.seldaro.core.feature.auth.network.UpdateFCMTokenResponse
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

    /**
     * Sends the FCM token update to the UPDATE_FCM_TOKEN endpoint and maps the
     * response, or any failure, to a Result carrying a typed ApiError.
     */
    suspend fun updateTokenAsync(request: UpdateFCMTokenRequest): Result<UpdateFCMTokenResponse> {
        // A fresh idempotency key for this request.
        val key = IdempotencyKey.fresh()
        val tag = "AuthNetwork"
        val methodName = "updateToken"
        val json = decoder

        try {
            val apiEndpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_FCM_TOKEN")

            val response = seldaroClient.post {
                url(apiEndpoint)
                contentType(ContentType.Application.Json)
                // Idempotency-Key header.
                header("Idempotency-Key", key)
                setBody(request)
            }

            val code = response.status.value
            val raw = readCappedResponseBody(response, tag, methodName)
                .getOrElse { capErr -> return Result.failure(capErr) }

            return when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$methodName: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, raw))
                }

                raw.isBlank() -> {
                    SeldaroLogger.e(tag, "$methodName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpStatusCode = code
                        )
                    )
                }

                else -> try {
                    val decoded = json.decodeFromString(UpdateFCMTokenResponse.serializer(), raw)
                    SeldaroLogger.d(tag, "$methodName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpStatusCode = code
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$methodName timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$methodName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$methodName failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }
}
