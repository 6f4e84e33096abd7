package com.seldaro.auth.feature.accountdeletion

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.SeldaroClientConfig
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
import org.koin.mp.KoinPlatform

/**
 * Ktor wrapper over the compliance data-deletion endpoints:
 *   - create   → [createAsync]
 *   - retrieve → [retrieveAsync]
 *   - cancel   → [cancelAsync]
 *
 * Errors: mapped via [apiErrorForErrorBody] / [apiErrorForResponseException]
 * and the branches below so transport failures, HTTP error bodies, and
 * structured server errors all become a typed [ApiError].
 */
public class AccountDeletionNetwork : BaseNetwork() {

    /**
     * Two kinds of failure reach the caller by different paths. Failures made with
     * return@runCatching are already typed and pass through getOrElse unchanged. Only exceptions
     * that are thrown go through the when mapping below.
     */
    public suspend fun createAsync(reason: String): Result<CreateDataDeletionResponse> =
        runCatching {
            // Fresh key per call, sent as the Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            // The key is made inside this call, so each call to createAsync sends a new key, even
            // when the reason is the same.
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compliance/", "CREATE_DATA_DELETION")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(
                    CreateDataDeletionRequest(
                        app_id = SeldaroClientConfig.appId,
                        reason = reason
                    )
                )
            }
            // Read the body with a size cap; a failed read is returned as-is.
            val bodyText = response.readCappedResponseBody(TAG, "create")
                .getOrElse { return@runCatching Result.failure<CreateDataDeletionResponse>(it) }
            // The body is read before this status check so that apiErrorForErrorBody gets the
            // error body text. A non-2xx response never reaches decoding.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error (${response.status.value})")
                return@runCatching Result.failure<CreateDataDeletionResponse>(
                    apiErrorForErrorBody(response.status.value, bodyText)
                )
            }
            // Guard the 2xx path against a blank body so we surface a clean
            // typed failure instead of a raw kotlinx.serialization parse error.
            if (bodyText.isBlank()) {
                // isBlank also catches bodies of only whitespace, such as "  \n", not just
                // zero-length ones.
                SeldaroLogger.e(TAG, "create: blank response body")
                return@runCatching Result.failure<CreateDataDeletionResponse>(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = response.status.value
                    )
                )
            }
            // Decode failures surface as a structured `ApiError.Server`
            // carrying the real `httpStatus` rather than a network error.
            val parsed = try {
                // CancellationException is itself an Exception, so its catch must stay ahead of
                // the generic catch. Otherwise a cancelled call would come back as decode_error.
                decoder.decodeFromString(CreateDataDeletionResponse.serializer(), bodyText)
            } catch (e: CancellationException) {
                // Never swallow coroutine cancellation: let a cancelled
                // call propagate instead of surfacing as a typed failure.
                throw e
            } catch (e: Exception) {
                // The parser's message is both logged and copied into the ApiError message, so
                // callers can see decoder detail.
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                return@runCatching Result.failure<CreateDataDeletionResponse>(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = response.status.value
                    )
                )
            }
            SeldaroLogger.d(TAG, "create: success")
            Result.success(parsed)
        }.getOrElse { e ->
            // Re-throw cancellation so structured coroutine / `withTimeout`
            // cancellation propagates instead of being masked as a typed
            // `Result.failure`.
            if (e is CancellationException) throw e
            // Only thrown exceptions get here, for example from the request itself or from the
            // endpoint lookup. Typed failures returned earlier skip this block.
            when (e) {
                is ResponseException ->
                    Result.failure(apiErrorForResponseException(e, TAG, "create"))
                is HttpRequestTimeoutException -> {
                    // Checked before the IOException branch so timeouts get a typed `.Timeout`.
                    SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
                    Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
                }
                else -> {
                    SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                    // This catch-all also takes exceptions that are not I/O, such as a failure to
                    // look up the endpoint or to serialize the body. So network_error here does
                    // not prove a transport fault.
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
                }
            }
        }

    /**
     * page and limit are sent as given, with no range check. The defaults ask for page 1 with 20
     * entries. Unlike create, this POST carries no Idempotency-Key.
     */
    public suspend fun retrieveAsync(
        page: Int = 1,
        limit: Int = 20
    ): Result<RetrieveDataDeletionResponse> =
        runCatching {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compliance/", "RETRIEVE_DATA_DELETION")
            ) {
                contentType(ContentType.Application.Json)
                setBody(
                    RetrieveDataDeletionRequest(
                        page = page,
                        limit = limit
                    )
                )
            }
            // Read the body with a size cap; a failed read is returned as-is.
            val bodyText = response.readCappedResponseBody(TAG, "retrieve")
                .getOrElse { return@runCatching Result.failure<RetrieveDataDeletionResponse>(it) }
            // This follows the same order as create: the capped body is read first, so an error
            // status still passes its body text to apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error (${response.status.value})")
                return@runCatching Result.failure<RetrieveDataDeletionResponse>(
                    apiErrorForErrorBody(response.status.value, bodyText)
                )
            }
            // Guard the 2xx path against a blank body so we surface a clean
            // typed failure instead of a raw kotlinx.serialization parse error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return@runCatching Result.failure<RetrieveDataDeletionResponse>(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = response.status.value
                    )
                )
            }
            // Decode failures surface as a structured `ApiError.Server`
            // carrying the real `httpStatus` rather than a network error.
            val parsed = try {
                // The CancellationException catch must stay before the Exception catch, for the
                // same reason as in create.
                decoder.decodeFromString(RetrieveDataDeletionResponse.serializer(), bodyText)
            } catch (e: CancellationException) {
                // Never swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                return@runCatching Result.failure<RetrieveDataDeletionResponse>(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = response.status.value
                    )
                )
            }
            SeldaroLogger.d(TAG, "retrieve: success")
            Result.success(parsed)
        }.getOrElse { e ->
            // Re-throw cancellation so structured coroutine / `withTimeout`
            // cancellation propagates instead of being masked as a typed
            // `Result.failure`.
            if (e is CancellationException) throw e
            // As in create, failures returned with return@runCatching come out unchanged. Only
            // thrown exceptions reach this when.
            when (e) {
                is ResponseException ->
                    Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
                is HttpRequestTimeoutException -> {
                    // Checked before the IOException branch so timeouts get a typed `.Timeout`.
                    SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
                    Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
                }
                else -> {
                    SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
                }
            }
        }

    /**
     * id is sent unchecked, so an empty id still produces a request. Cancel sends no
     * Idempotency-Key, unlike create.
     */
    public suspend fun cancelAsync(id: String): Result<CancelDataDeletionResponse> =
        runCatching {
            val response = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/compliance/", "CANCEL_DATA_DELETION")
            ) {
                contentType(ContentType.Application.Json)
                setBody(CancelDataDeletionRequest(id = id))
            }
            // Read the body with a size cap; a failed read is returned as-is.
            val bodyText = response.readCappedResponseBody(TAG, "cancel")
                .getOrElse { return@runCatching Result.failure<CancelDataDeletionResponse>(it) }
            // The body is read before the status check so that error responses keep their body
            // text for apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "cancel: HTTP error (${response.status.value})")
                return@runCatching Result.failure<CancelDataDeletionResponse>(
                    apiErrorForErrorBody(response.status.value, bodyText)
                )
            }
            // Guard the 2xx path against a blank body so we surface a clean
            // typed failure instead of a raw kotlinx.serialization parse error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "cancel: blank response body")
                return@runCatching Result.failure<CancelDataDeletionResponse>(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = response.status.value
                    )
                )
            }
            // Decode failures surface as a structured `ApiError.Server`
            // carrying the real `httpStatus` rather than a network error.
            val parsed = try {
                // The CancellationException catch must stay ahead of the generic Exception catch,
                // or cancellation would become decode_error.
                decoder.decodeFromString(CancelDataDeletionResponse.serializer(), bodyText)
            } catch (e: CancellationException) {
                // Never swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "cancel: 2xx body failed to decode: ${e.message}", e)
                return@runCatching Result.failure<CancelDataDeletionResponse>(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = response.status.value
                    )
                )
            }
            SeldaroLogger.d(TAG, "cancel: success")
            Result.success(parsed)
        }.getOrElse { e ->
            // Re-throw cancellation so structured coroutine / `withTimeout`
            // cancellation propagates instead of being masked as a typed
            // `Result.failure`.
            if (e is CancellationException) throw e
            // Only thrown exceptions arrive here. Typed failures returned inside runCatching pass
            // through getOrElse as they are.
            when (e) {
                is ResponseException ->
                    Result.failure(apiErrorForResponseException(e, TAG, "cancel"))
                is HttpRequestTimeoutException -> {
                    // Checked before the IOException branch so timeouts get a typed `.Timeout`.
                    SeldaroLogger.e(TAG, "cancel timed out: ${e.message}", e)
                    Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "cancel I/O error: ${e.message}", e)
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
                }
                else -> {
                    SeldaroLogger.e(TAG, "cancel failed: ${e.message}", e)
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
                }
            }
        }

    /**
     * shared() asks Koin on every call. It needs Koin started and an AccountDeletionNetwork
     * definition registered; otherwise get() throws.
     */
    public companion object {
        /**
         * TAG prefixes every log line here and is passed to readCappedResponseBody and
         * apiErrorForResponseException.
         */
        private const val TAG: String = "AccountDeletionNetwork"

        /**
         * Instance resolved from the Koin root scope.
         */
        public fun shared(): AccountDeletionNetwork = KoinPlatform.getKoin().get()
    }
}
