/*
 * Sends device retrieve, create, update and delete requests as JSON POSTs and turns each reply
 * into a typed response. Each operation exists in two forms: a callback form that reports every
 * failure as null through onResult, and an Async form that returns a Result whose failure carries
 * an ApiError naming the kind of problem. Both forms resolve the URL from SeldaroConfig with a
 * per-operation key, post through seldaroClient and decode with the decoder inherited from
 * BaseNetwork, so the config, client and decoder must be ready before any call. Only the callback
 * create, update and delete attach an Idempotency-Key header. Coroutine cancellation is rethrown
 * on every path rather than reported as a failure.
 */
package com.seldaro.auth.features.device.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceCreateResponse
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceDeleteResponse
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveResponse
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.feature.device.network.DeviceUpdateResponse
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
import kotlinx.serialization.builtins.nullable

/**
 * Declares no fields of its own; each call reads only its request argument plus the shared config,
 * client and inherited decoder.
 */
class DeviceNetwork: BaseNetwork() {

    /**
     * POSTs [request] to the device endpoint resolved through `SeldaroConfig.getRestApiEndPointFor`
     * and passes the decoded response, or null on any failure, to [onResult].
     */
    suspend fun retrieve(request: DeviceRetrieveRequest, onResult: (DeviceRetrieveResponse?) -> Unit) {
        // tag names the class in log output and method names the operation, which is prefixed to
        // each message below.
        val tag = "DeviceNetwork"
        val method = "retrieve"

        // The endpoint is resolved before the try, so if getRestApiEndPointFor throws, the
        // exception reaches the caller instead of becoming onResult(null); the Async variants
        // resolve it inside their try.
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "RETRIEVE_DEVICE")

        try {
            // The request object becomes the JSON body; retrieve sends no Idempotency-Key header,
            // unlike the callback create, update and delete.
            val response =seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)

                setBody(request)
            }
            // The whole body is read as text before the status is looked at, so error replies are
            // consumed here too.
            val bodyText = response.bodyAsText()
            // Blankness is tested before the status, so an error with an empty body, such as a 500
            // with no content, yields null without the HTTP status log below; a blank 200 also
            // yields null.
            if (bodyText.isBlank()) { onResult(null); return }
            SeldaroLogger.d(tag, "$method: response received, ${bodyText.length} bytes")

            // Example: a 404 with a non-blank JSON error body logs its length at debug, then logs
            // "retrieve: HTTP 404" and reports null; the body content itself is never logged.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a 2xx body of the JSON literal null decode to a null
            // response instead of failing; a body that does not match the schema throws and lands
            // in the catch below.
            val obj = decoder.decodeFromString(DeviceRetrieveResponse.serializer().nullable,bodyText)
            onResult(obj)
        } catch (e: Throwable) {
            // Catching Throwable would otherwise swallow coroutine cancellation; rethrowing it
            // lets the caller's scope cancel normally and skips onResult.
            if (e is CancellationException) throw e
            // Every other failure, whether network, serialization or decoding, is logged with its
            // stack trace and collapsed to null, so callers of this form cannot tell failure kinds
            // apart; retrieveAsync keeps them distinct.
            SeldaroLogger.e(tag, "retrieve failed", e)
            onResult(null)
        }
    }

    /**
     * POSTs [request] to the device endpoint resolved through `SeldaroConfig.getRestApiEndPointFor`
     * and passes the decoded response, or null on any failure, to [onResult].
     */
    suspend fun create(request: DeviceCreateRequest, onResult: (DeviceCreateResponse?) -> Unit) {
        val tag = "DeviceNetwork"
        val method = "create"

        // CREATE_DEVICE selects the create endpoint under the same /api/device/ base; as in
        // retrieve, it is resolved outside the try.
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "CREATE_DEVICE")

        try {
            // Fresh Idempotency-Key for each call.
            val idempotencyKey = IdempotencyKey.fresh()

            val response =seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                // Because the key is made inside this method, a caller that retries by calling
                // create again sends a new key each time; the key labels only this single
                // invocation.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // Same order as retrieve: a blank body returns null before the status or any logging
            // is considered.
            if (bodyText.isBlank()) { onResult(null); return }
            SeldaroLogger.d(tag, "$method: response received, ${bodyText.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // With nullable decoding, onResult(null) can mean either a JSON null body or any
            // failure on the way.
            val obj = decoder.decodeFromString(DeviceCreateResponse.serializer().nullable,bodyText)
            onResult(obj)
        } catch (e: Throwable) {
            // Rethrown before logging so a cancelled create neither logs an error nor calls
            // onResult.
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "create failed", e)
            onResult(null)
        }
    }

    /**
     * POSTs [request] to the device endpoint resolved through `SeldaroConfig.getRestApiEndPointFor`
     * and passes the decoded response, or null on any failure, to [onResult].
     */
    suspend fun update(request: DeviceUpdateRequest, onResult: (DeviceUpdateResponse?) -> Unit) {
        val tag = "DeviceNetwork"
        val method = "update"

        // UPDATE_DEVICE picks the update endpoint; the path base is shared with the other three
        // operations.
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "UPDATE_DEVICE")

        try {
            // Fresh Idempotency-Key for each call.
            val idempotencyKey = IdempotencyKey.fresh()

            val response =seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                // Each update carries its own freshly made key, so two identical update calls are
                // sent with different keys.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) { onResult(null); return }
            SeldaroLogger.d(tag, "$method: response received, ${bodyText.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A 2xx body that fails to decode as DeviceUpdateResponse throws here and is reported
            // as null by the catch.
            val obj = decoder.decodeFromString(DeviceUpdateResponse.serializer().nullable,bodyText)
            onResult(obj)
        } catch (e: Throwable) {
            // Cancellation passes through untouched; only the remaining throwables become
            // onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "update failed", e)
            onResult(null)
        }
    }

    /**
     * POSTs [request] to the device endpoint resolved through `SeldaroConfig.getRestApiEndPointFor`
     * and passes the decoded response, or null on any failure, to [onResult].
     */
    suspend fun delete(request: DeviceDeleteRequest, onResult: (DeviceDeleteResponse?) -> Unit) {
        val tag = "DeviceNetwork"
        val method = "delete"

        // DELETE_DEVICE picks the delete endpoint; note the request still goes out as a POST with
        // a JSON body, not an HTTP DELETE.
        val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "DELETE_DEVICE")

        try {
            // Fresh Idempotency-Key for each call.
            val idempotencyKey = IdempotencyKey.fresh()

            val response =seldaroClient.post(urlString) {
                contentType(ContentType.Application.Json)
                // As with create and update, a fresh key goes with every delete call.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) { onResult(null); return }
            SeldaroLogger.d(tag, "$method: response received, ${bodyText.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding follows the same nullable rule as the other callback methods, so a JSON
            // null body also arrives as null.
            val obj = decoder.decodeFromString(DeviceDeleteResponse.serializer().nullable,bodyText)
            onResult(obj)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "delete failed", e)
            // Logged with the exception attached, then collapsed to null like every other callback
            // failure.
            onResult(null)
        }
    }


    /**
     * Suspending POST variant that returns the decoded response, or a failure
     * describing what went wrong (HTTP error, empty or undecodable body,
     * timeout, I/O or other network error). Cancellation is rethrown.
     */
    suspend fun retrieveAsync(request: DeviceRetrieveRequest): Result<DeviceRetrieveResponse> {
        val tag = "DeviceNetwork"
        val method = "retrieve"

        // The try is the returned expression, so each branch, catch clauses included, produces the
        // Result handed back.
        return try {
            // The URL is resolved inside the try here, so a failing config lookup becomes
            // ApiError.Network through the last catch rather than escaping.
            val response =seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "RETRIEVE_DEVICE")) {
                contentType(ContentType.Application.Json)

                setBody(request)
            }
            // The status code is captured once so every ApiError built below reports the same
            // httpStatus.
            val httpCode = response.status.value
            // readCappedResponseBody yields a Result; its failure is passed on unchanged by
            // onFailure below, so whatever error it produced reaches the caller as is.
            val bodyResult = readCappedResponseBody(response, tag, method)
            // fold maps the body Result into the final Result; the success branch checks status
            // first, then blankness, then decodes.
            bodyResult.fold(
                onSuccess = { bodyText ->
                if (!response.status.isSuccess()) {
                    // Status is tested before blankness, so a 503 with an empty body goes to
                    // apiErrorForErrorBody with status 503 and body "" rather than to
                    // empty_response, unlike the callback retrieve, which returns null for any
                    // blank body.
                    SeldaroLogger.e(tag, "$method: HTTP error (${httpCode})")
                    Result.failure(
                        apiErrorForErrorBody(
                            status = httpCode,
                            body = bodyText,
                        )
                    )
                } else if (bodyText.isBlank()) {
                    // Reached only for a 2xx status; for example a 204, or a 200 whose body is
                    // only spaces, becomes ApiError.Server with code empty_response and httpStatus
                    // 204 or 200.
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = httpCode,
                        )
                    )
                } else {
                    try {
                        // The non-nullable serializer is used here, so a 2xx body of the JSON
                        // literal null fails to decode and is reported as decode_error, whereas
                        // the callback retrieve passes it on as null.
                        val obj = decoder.decodeFromString(DeviceRetrieveResponse.serializer(),bodyText)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        // Caught before Exception so cancellation raised during decoding is not
                        // turned into a decode_error.
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that doesn't match the expected schema is
                        // reported as a server-side decode error.
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = httpCode,
                            )
                        )
                    }
                }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, never wrapped in a Result.
            throw e
        } catch (e: ResponseException) {
            // apiErrorForResponseException builds the failure from the exception; this clause
            // writes no log line itself.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // The first matching clause wins, so timeouts are caught ahead of the broader
            // IOException and Throwable clauses and get ApiError.Timeout.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // A timeout with a null message still gets the fixed text "Request timed out"; the
            // exception is kept as cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, map to ApiError.Network with code
            // network_error.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Everything else, including a failing endpoint lookup, also becomes network_error;
            // only the fallback message differs from the I/O clause.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Suspending POST variant that returns the decoded response, or a failure
     * describing what went wrong (HTTP error, empty or undecodable body,
     * timeout, I/O or other network error). Cancellation is rethrown.
     */
    suspend fun createAsync(request: DeviceCreateRequest): Result<DeviceCreateResponse> {
        val tag = "DeviceNetwork"
        val method = "create"

        return try {
            // Unlike the callback create, this post sends no Idempotency-Key header.
            val response =seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "CREATE_DEVICE")) {
                contentType(ContentType.Application.Json)

                setBody(request)
            }
            val httpCode = response.status.value
            // Any failure from reading the body skips the status and decode checks and is returned
            // as the Result.
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.fold(
                onSuccess = { bodyText ->
                if (!response.status.isSuccess()) {
                    // Example: a 409 with a JSON error body is passed with status 409 to
                    // apiErrorForErrorBody, which decides the shape of the ApiError.
                    SeldaroLogger.e(tag, "$method: HTTP error (${httpCode})")
                    Result.failure(
                        apiErrorForErrorBody(
                            status = httpCode,
                            body = bodyText,
                        )
                    )
                } else if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = httpCode,
                        )
                    )
                } else {
                    try {
                        // A 200 body missing a required field throws from decodeFromString and is
                        // caught below as decode_error with httpStatus 200.
                        val obj = decoder.decodeFromString(DeviceCreateResponse.serializer(),bodyText)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that doesn't match the expected schema is
                        // reported as a server-side decode error.
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = httpCode,
                            )
                        )
                    }
                }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, never wrapped in a Result.
            throw e
        } catch (e: ResponseException) {
            // Same mapping as retrieveAsync, with "create" as the method label handed to the
            // helper.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // The timeout message, or its fallback, is what callers see in ApiError.Timeout.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Suspending POST variant that returns the decoded response, or a failure
     * describing what went wrong (HTTP error, empty or undecodable body,
     * timeout, I/O or other network error). Cancellation is rethrown.
     */
    suspend fun updateAsync(request: DeviceUpdateRequest): Result<DeviceUpdateResponse> {
        val tag = "DeviceNetwork"
        val method = "update"

        return try {
            // Resolved with UPDATE_DEVICE inside the try; a throwing lookup ends in the Throwable
            // clause as network_error.
            val response =seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "UPDATE_DEVICE")) {
                contentType(ContentType.Application.Json)

                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read once here and reused by every branch of the fold below.
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.fold(
                onSuccess = { bodyText ->
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error (${httpCode})")
                    Result.failure(
                        apiErrorForErrorBody(
                            status = httpCode,
                            body = bodyText,
                        )
                    )
                } else if (bodyText.isBlank()) {
                    // Only a 2xx update with a blank body reaches this branch; error statuses were
                    // handled above.
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = httpCode,
                        )
                    )
                } else {
                    try {
                        // Decoding must match DeviceUpdateResponse exactly as the decoder is
                        // configured; any mismatch becomes decode_error rather than an exception.
                        val obj = decoder.decodeFromString(DeviceUpdateResponse.serializer(),bodyText)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that doesn't match the expected schema is
                        // reported as a server-side decode error.
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = httpCode,
                            )
                        )
                    }
                }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, never wrapped in a Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // The exception is kept as cause so the original I/O error remains available to
            // whoever handles the failure.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Suspending POST variant that returns the decoded response, or a failure
     * describing what went wrong (HTTP error, empty or undecodable body,
     * timeout, I/O or other network error). Cancellation is rethrown.
     */
    suspend fun deleteAsync(request: DeviceDeleteRequest): Result<DeviceDeleteResponse> {
        val tag = "DeviceNetwork"
        val method = "delete"

        return try {
            // Resolved with DELETE_DEVICE; as with the other Async variants, the post carries no
            // Idempotency-Key header.
            val response =seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "DELETE_DEVICE")) {
                contentType(ContentType.Application.Json)

                setBody(request)
            }
            val httpCode = response.status.value
            // A failed body read is returned unchanged, before the status of the delete is
            // examined.
            val bodyResult = readCappedResponseBody(response, tag, method)
            bodyResult.fold(
                onSuccess = { bodyText ->
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error (${httpCode})")
                    Result.failure(
                        apiErrorForErrorBody(
                            status = httpCode,
                            body = bodyText,
                        )
                    )
                } else if (bodyText.isBlank()) {
                    // A successful delete with an empty body, such as a 204, is still reported as
                    // a failure with code empty_response.
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpStatus = httpCode,
                        )
                    )
                } else {
                    try {
                        // The non-nullable DeviceDeleteResponse serializer means the server must
                        // send an object body for a delete to count as success.
                        val obj = decoder.decodeFromString(DeviceDeleteResponse.serializer(),bodyText)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that doesn't match the expected schema is
                        // reported as a server-side decode error.
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = httpCode,
                            )
                        )
                    }
                }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, never wrapped in a Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // Timeouts during the delete map to ApiError.Timeout exactly as in the other Async
            // variants.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // The final fallback ensures that no exception other than cancellation escapes
            // deleteAsync.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    companion object {
        /**
         * Resolves the instance from SeldaroKoin instead of constructing one, so the Koin
         * definition decides whether callers share a single DeviceNetwork.
         */
        fun shared(): DeviceNetwork = SeldaroKoin.get()
    }
}
