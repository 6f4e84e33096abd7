package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.CompleteTwoFactorRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class AuthNetwork : BaseNetwork() {

    companion object {
        fun shared(): AuthNetwork = SeldaroKoin.get()
    }

    private val tag = "AuthNetwork"

    /** Complete 2FA sign-in (`POST api/v1/auth/2fa/complete`). */
    suspend fun completeTwoFactorAsync(
        request: CompleteTwoFactorRequest,
    ): Result<AuthResponse> {
        // Fresh on every invocation of this function, so each call sends its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        val method = "twoFactor.complete"
        val json = decoder
        return try {
            val response = seldaroClient.post("${SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/2fa/complete")}") {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            val rawBody = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = code
                    )
                )
            }

            // 2xx but unparseable -> Server.
            try {
                val parsed = json.decodeFromString(AuthResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpStatus = code
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (responseErr: ResponseException) {
            Result.failure(responseErr.apiErrorForResponseException(tag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }
}
