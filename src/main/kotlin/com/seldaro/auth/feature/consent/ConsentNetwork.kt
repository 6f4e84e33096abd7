/*
 * Sends consent grant, revoke and retrieve requests as JSON POSTs and turns every outcome into a
 * Kotlin Result instead of a thrown exception. Each of the three suspend methods takes the same
 * path: it resolves the endpoint from SeldaroConfig, builds a request carrying
 * SeldaroClientConfig.appId, reads a capped body, checks the HTTP status, rejects a blank body and
 * decodes with the inherited decoder. Transport failures are mapped to ApiError kinds by the order
 * of the catch blocks. The only exception that escapes is coroutine cancellation, which is
 * rethrown.
 */
package com.seldaro.auth.feature.consent

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.model.ConsentType
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.GrantConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.SeldaroClientConfig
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

/**
 * Name: ConsentNetwork
 * Purpose: Network facade for consent (grant / revoke / retrieve), returning Result<T>.
 * Dependencies:
 *  - SeldaroKoin (DI)
 *  - seldaroClient (ktor client from core)
 *  - SeldaroConfig (REST endpoints)
 *  - SeldaroClientConfig (appId)
 */
class ConsentNetwork : BaseNetwork() {

    companion object {
        private const val TAG = "ConsentNetwork"

        /**
         * The instance comes from the Koin container, so whether callers share one object depends
         * on how ConsentNetwork is registered there.
         */
        fun shared(): ConsentNetwork = SeldaroKoin.get()
    }

    /**
     * Grants consent of [consentType].
     *
     * **Suspending** — failures are returned as a failed [Result]; cancellation is rethrown.
     */
    suspend fun grantConsentAsync(
        consentType: ConsentType,
        source: String = "",
    ): Result<GrantConsentResponse> {
        // Used as the prefix for every log line and passed to the shared body-reading and
        // error-mapping helpers, so failures can be traced to this call.
        val apiName = "grantConsent"

        return try {
            // The endpoint is looked up on every call rather than cached, so a configuration
            // change takes effect on the next request.
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "GRANT_CONSENT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(
                    GrantConsentRequest(
                        appId = SeldaroClientConfig.appId,
                        consentType = consentType.value,
                        source = source,
                    )
                )
            }

            // The status code is kept so the decode and empty-body failures below can report it.
            val httpCode = response.status.value
            // getOrElse returns from grantConsentAsync itself, because the lambda is inlined, so a
            // failed capped read skips the status and decode steps entirely.
            val body = readCappedResponseBody(response, TAG, apiName).getOrElse { return Result.failure(it) }

            // Status is checked before blankness, so a non-2xx reply is always handed to
            // apiErrorForErrorBody, even with an empty body. For example, a 500 with no body
            // becomes an error-body failure, while a 204 with no body becomes
            // ApiError.Server("empty_response", …, 204).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$apiName: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = decoder.decodeFromString<GrantConsentResponse>(body)
                    SeldaroLogger.d(TAG, "$apiName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 2xx body that is not valid GrantConsentResponse JSON still yields a
                    // failure, with the real status code attached.
                    SeldaroLogger.e(TAG, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // This branch comes first because the Throwable branch below would otherwise capture
            // cancellation and stop it from propagating to the caller's coroutine.
            throw e
        } catch (e: ResponseException) {
            // This is reached only if the client throws on non-2xx statuses. Otherwise those
            // statuses are handled by the status check above.
            Result.failure(apiErrorForResponseException(e, TAG, apiName))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this branch must precede the
            // IOException branch for timeouts to map to ApiError.Timeout.
            SeldaroLogger.e(TAG, "$apiName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Revokes consent of [consentType].
     *
     * **Suspending** — failures are returned as a failed [Result]; cancellation is rethrown.
     */
    suspend fun revokeConsentAsync(
        consentType: ConsentType,
        source: String = "",
    ): Result<RevokeConsentResponse> {
        // Same read, status, blank and decode sequence as grantConsentAsync. Only the endpoint
        // key, the request type and the decoded type differ.
        val apiName = "revokeConsent"

        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "REVOKE_CONSENT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(
                    RevokeConsentRequest(
                        appId = SeldaroClientConfig.appId,
                        consentType = consentType.value,
                        source = source,
                    )
                )
            }

            val httpCode = response.status.value
            // As in the grant call, a failed capped read leaves revokeConsentAsync at once through
            // the inlined getOrElse.
            val body = readCappedResponseBody(response, TAG, apiName).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$apiName: HTTP error ($httpCode)")
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    val decoded = decoder.decodeFromString<RevokeConsentResponse>(body)
                    SeldaroLogger.d(TAG, "$apiName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            // Keeps cancellation flowing out of the suspend call instead of becoming a failed
            // Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, apiName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$apiName timed out: ${e.message}", e)
            // The fallback text covers timeout exceptions whose message is null.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Fetches recorded consents, optionally filtered to one [consentType].
     *
     * When [consentType] is null the request carries an empty `consent_type`. `appId` is
     * taken from [SeldaroClientConfig].
     *
     * **Suspending** — failures are returned as a failed [Result]; cancellation is rethrown.
     */
    suspend fun retrieveConsentsAsync(
        consentType: ConsentType? = null,
        page: Int = 1,
        limit: Int = 50,
    ): Result<RetrieveConsentResponse> {
        // This method differs from the other two in its request shape: it carries paging fields
        // and no source.
        val apiName = "retrieveConsents"

        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "RETRIEVE_CONSENT")
            // A null consentType is sent as an empty string, not omitted. page and limit are
            // passed through unchecked, so values such as 0 or negative numbers reach the server
            // as given.
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(
                    RetrieveConsentRequest(
                        appId = SeldaroClientConfig.appId,
                        consentType = consentType?.value ?: "",
                        page = page,
                        limit = limit,
                    )
                )
            }

            // Captured before the body is read so every later failure can carry it.
            val httpCode = response.status.value
            val body = readCappedResponseBody(response, TAG, apiName).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$apiName: HTTP error ($httpCode)")
                // An unsuccessful status takes priority over an empty body, matching the other two
                // methods.
                Result.failure(apiErrorForErrorBody(httpCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$apiName: blank response body")
                Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpCode))
            } else {
                try {
                    // The decoded response is returned whole. Any paging or filtering of its
                    // contents is left to the caller.
                    val decoded = decoder.decodeFromString<RetrieveConsentResponse>(body)
                    SeldaroLogger.d(TAG, "$apiName: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$apiName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpCode)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // As in the other methods, this applies only if the client raises on non-success
            // statuses.
            Result.failure(apiErrorForResponseException(e, TAG, apiName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$apiName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$apiName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // This is the last branch, so every remaining throwable still ends as a failed Result
            // rather than escaping to the caller.
            SeldaroLogger.e(TAG, "$apiName failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
