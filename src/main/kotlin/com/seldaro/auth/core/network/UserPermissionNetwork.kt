/*
 * Sends user-permission create, update, delete and retrieve calls as JSON POSTs to one REST path,
 * passing a different operation key to the endpoint lookup for each call. Each operation comes in
 * two forms. The callback form hands the decoded response, or null, to onResult. The Async form
 * returns a Result whose failures are ApiError values. Both forms resolve the URL, post through
 * seldaroClient, read and check the body, then decode it with the inherited decoder; create,
 * update and delete attach a fresh Idempotency-Key header on every invocation, while retrieve
 * sends none.
 */
package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionResponse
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

/**
 * Declares no fields of its own; each call builds its request from its arguments and from
 * SeldaroConfig, so nothing here is kept between calls apart from what BaseNetwork supplies, such
 * as decoder.
 */
class UserPermissionNetwork : BaseNetwork() {

    companion object {
        /**
         * Resolves the instance from the Koin container on each call; whether callers share one
         * instance depends on how the container registers this class.
         */
        fun shared(): UserPermissionNetwork = SeldaroKoin.get()
        /**
         * Log tag for every message here; the Async methods copy it into a local that they also
         * pass to the shared response helpers.
         */
        private const val TAG = "UserPermissionNetwork"
    }

    /**
     * User permission create function
     * Calls the user permission create endpoint.
     */
    suspend fun create(
        request: CreateUserPermissionRequest,
        onResult: (CreateUserPermissionResponse?) -> Unit
    ) {
        // The path is the same for all operations; only the operation key tells the endpoint
        // lookup which call is meant. This runs outside the try, so an exception here propagates
        // to the caller instead of reaching onResult.
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/user-permission/", "user_permission.create"
        )
        try {
            // A new key is made on each invocation, so calling create twice with the same request
            // sends two different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body with no size cap, unlike the Async methods, which go through
            // readCappedResponseBody.
            val body = response.bodyAsText()
            // The blank check comes before the status check, so an error status with an empty
            // body, say HTTP 500 with nothing in it, is logged as a blank body and the status code
            // never reaches the log; either way the caller sees null.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "create: received blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: response received, ${body.length} bytes")
            // Any status outside 2xx yields null; the body, which may carry the server's error
            // details, is not parsed.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding to the nullable type lets a body holding the JSON literal null come through
            // as a null result, which looks the same to the caller as a failure; malformed JSON
            // throws and lands in the catch below.
            val decoded = decoder.decodeFromString<CreateUserPermissionResponse?>(body)
            onResult(decoded)
        } catch (t: Throwable) {
            // Rethrown so a cancelled coroutine stops instead of receiving onResult(null); every
            // other Throwable, decode errors included, is logged and reported as null.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create, with the update operation key and a fresh Idempotency-Key; a blank
     * body, a non-2xx status, a decode failure or any thrown error all end in onResult(null).
     */
    suspend fun update(
        request: UpdateUserPermissionRequest,
        onResult: (UpdateUserPermissionResponse?) -> Unit
    ) {
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/user-permission/", "user_permission.update"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "update: received blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<UpdateUserPermissionResponse?>(body)
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as create and update with the delete operation key; a response object reaches
     * onResult only on a 2xx status with a non-blank body that decodes.
     */
    suspend fun delete(
        request: DeleteUserPermissionRequest,
        onResult: (DeleteUserPermissionResponse?) -> Unit
    ) {
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/user-permission/", "user_permission.delete"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "delete: received blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "delete: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<DeleteUserPermissionResponse?>(body)
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Unlike the other three callback methods, no Idempotency-Key is created or sent here; the
     * checks and the null-on-failure handling are otherwise the same.
     */
    suspend fun retrieve(
        request: RetrieveUserPermissionRequest,
        onResult: (RetrieveUserPermissionResponse?) -> Unit
    ) {
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/user-permission/", "user_permission.retrieve"
        )
        try {
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: received blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrieve: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString<RetrieveUserPermissionResponse?>(body)
            onResult(decoded)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Returns a Result instead of calling back, so each failure carries an ApiError. An empty or
     * undecodable 2xx body gives Server, an error status gives whatever apiErrorForErrorBody
     * builds, and request timeouts give Timeout, while I/O and any other error give Network.
     * Example: HTTP 204 with an empty body becomes Result.failure(ApiError.Server(code =
     * "empty_response", httpStatus = 204)).
     */
    suspend fun createAsync(request: CreateUserPermissionRequest): Result<CreateUserPermissionResponse> {
        // Made outside the try, so an exception from IdempotencyKey.fresh() propagates to the
        // caller instead of becoming a Result.failure; each invocation gets its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        // The tag and operation name are held in locals that feed every log line and both shared
        // helpers, so the four Async methods differ only in these values, the types and the key
        // handling.
        val tag = TAG
        val method = "create"
        try {
            // Unlike the callback methods, the endpoint lookup sits inside the try, so an
            // exception from it becomes a Result.failure through whichever catch branch matches
            // its type.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/user-permission/", "user_permission.create"
            )
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read so every later failure, including decode errors,
            // can report the status code.
            val httpCode = response.status.value
            // readCappedResponseBody yields a Result; a failure from it is returned unchanged, so
            // that helper alone decides its error type.
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            // Status is checked before blankness here, the reverse of the callback methods: a 500
            // with an empty body goes to apiErrorForErrorBody(500, "") rather than to the
            // empty_response branch.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // Reached only on 2xx; an empty success body such as a 204 has nothing to decode into
            // the non-null response type, so it is reported as empty_response with the status
            // code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode,
                    )
                )
            }
            // Decoding has its own try so that a bad success body becomes a Server error with code
            // decode_error and the real status, instead of falling to the outer catch and being
            // labelled a network error.
            return try {
                val decoded = decoder.decodeFromString<CreateUserPermissionResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpStatus = httpCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            // Rethrown first so that no later branch, the Throwable one included, turns
            // cancellation into a failed Result.
            throw cancelled
        } catch (re: ResponseException) {
            // Reached when the client throws ResponseException; the helper builds the ApiError
            // from the exception, given the tag and method.
            return Result.failure(re.apiErrorForResponseException(tag, method))
        } catch (te: HttpRequestTimeoutException) {
            // Placed before the IOException branch, so a request timeout is reported as
            // ApiError.Timeout rather than taking the I/O branch; a null message falls back to
            // "Request timed out".
            SeldaroLogger.e(tag, "$method timed out: ${te.message}", te)
            return Result.failure(
                ApiError.Timeout(
                    message = te.message ?: "Request timed out",
                    cause = te,
                )
            )
        } catch (io: IOException) {
            // I/O problems such as a dropped connection map to ApiError.Network with code
            // network_error, keeping the exception as the cause.
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            // Catch-all: anything not matched above, such as an exception from the endpoint lookup
            // or an Error from decoding, becomes ApiError.Network with the same network_error code
            // as I/O failures, so the two differ only in message and cause.
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    /**
     * Same steps and error mapping as createAsync, with the update operation key and a fresh
     * Idempotency-Key made outside the try.
     */
    suspend fun updateAsync(request: UpdateUserPermissionRequest): Result<UpdateUserPermissionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val method = "update"
        try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/user-permission/", "user_permission.update"
            )
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode,
                    )
                )
            }
            return try {
                val decoded = decoder.decodeFromString<UpdateUserPermissionResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpStatus = httpCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (re: ResponseException) {
            return Result.failure(re.apiErrorForResponseException(tag, method))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${te.message}", te)
            return Result.failure(
                ApiError.Timeout(
                    message = te.message ?: "Request timed out",
                    cause = te,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    /**
     * Same steps as createAsync for the delete operation; because an empty 2xx body counts as a
     * failure, a delete answered with no content yields empty_response rather than success.
     */
    suspend fun deleteAsync(request: DeleteUserPermissionRequest): Result<DeleteUserPermissionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val method = "delete"
        try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/user-permission/", "user_permission.delete"
            )
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode,
                    )
                )
            }
            return try {
                val decoded = decoder.decodeFromString<DeleteUserPermissionResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpStatus = httpCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (re: ResponseException) {
            return Result.failure(re.apiErrorForResponseException(tag, method))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${te.message}", te)
            return Result.failure(
                ApiError.Timeout(
                    message = te.message ?: "Request timed out",
                    cause = te,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    /**
     * Same steps and error mapping as the other Async methods, except that no Idempotency-Key is
     * generated or sent, so the request carries only the JSON content type and the body.
     */
    suspend fun retrieveAsync(request: RetrieveUserPermissionRequest): Result<RetrieveUserPermissionResponse> {
        val tag = TAG
        val method = "retrieve"
        try {
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/user-permission/", "user_permission.retrieve"
            )
            val response = seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val httpCode = response.status.value
            val body = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode,
                    )
                )
            }
            return try {
                val decoded = decoder.decodeFromString<RetrieveUserPermissionResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (decodeErr: CancellationException) {
                throw decodeErr
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpStatus = httpCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (re: ResponseException) {
            return Result.failure(re.apiErrorForResponseException(tag, method))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${te.message}", te)
            return Result.failure(
                ApiError.Timeout(
                    message = te.message ?: "Request timed out",
                    cause = te,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

}
