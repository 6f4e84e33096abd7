/*
 * Turns Ktor responses and exceptions into Result values carrying the SDK's ApiError. safeApiCall
 * sends through seldaroClient, reads the body with readCappedResponseBody, lets
 * apiErrorForErrorBody read any non-2xx body, then decodes a 2xx body; thrown exceptions are
 * mapped by type. Coroutine cancellation is rethrown at every catch instead of becoming a failure.
 */
package com.seldaro.core.network.rest

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readBuffer
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.util.concurrent.CancellationException

/** Largest response body the SDK reads. */
const val MAX_RESPONSE_BODY_BYTES = 4L * 1024 * 1024

/**
 * Compared with the lowercased code, so a server code of TOKEN_EXPIRED matches too; only
 * apiErrorForErrorBody consults this set.
 */
private val REAUTH_CODES = setOf("token_revoked", "token_expired", "invalid_token", "revoked_token", "expired_token")

/** Reads the body as text, refusing one larger than [MAX_RESPONSE_BODY_BYTES]. */
suspend fun HttpResponse.readCappedResponseBody(tag: String, method: String): Result<String> = try {
    // Reading at most one byte past the cap is enough to detect overflow: a body of exactly
    // 4,194,304 bytes passes, while one of 4,194,305 or more reads as 4,194,305 bytes and is
    // refused.
    val bytes = bodyAsChannel().readBuffer(MAX_RESPONSE_BODY_BYTES + 1).readByteArray()
    if (bytes.size > MAX_RESPONSE_BODY_BYTES) {
        SeldaroLogger.e(tag, "$method: response body over $MAX_RESPONSE_BODY_BYTES bytes")
        Result.failure(ApiError.Server("response_too_large", "Response body too large", status.value))
    } else {
        Result.success(bytes.decodeToString())
    }
} catch (e: CancellationException) {
    // On the JVM the coroutine CancellationException is this class, so rethrowing keeps
    // cancellation from being reported as a read error.
    throw e
} catch (e: Exception) {
    SeldaroLogger.e(tag, "$method: failed to read response body: ${e.message}", e)
    Result.failure(ApiError.Network("read_error", e.message ?: "Failed to read response body", e))
}

/**
 * The extension and this function compile to the same JVM signature, so this one needs its own JVM
 * name.
 */
@JvmName("readCappedResponseBodyOf")
suspend fun readCappedResponseBody(response: HttpResponse, tag: String, method: String): Result<String> =
    response.readCappedResponseBody(tag, method)

/**
 * The error a non-2xx answer stands for, read from the server's error body (`code`/`error` and
 * `message`). A 401, or a revoked/expired/invalid-token code, requires signing in again.
 */
fun apiErrorForErrorBody(status: Int, body: String): ApiError {
    // A body that is not a JSON object leaves fields null, so every lookup falls back: status 503
    // with an HTML body gives code http_503 and message "HTTP error 503".
    val fields = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    fun field(name: String) = (fields?.get(name) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
    val code = field("code") ?: field("error") ?: "http_$status"
    val message = field("message") ?: field("error_description") ?: "HTTP error $status"
    // Example: 403 with {"error":"Token_Expired"} gives code Token_Expired and requiresReauth
    // true.
    return ApiError.Server(code, message, status, status == 401 || code.lowercase() in REAUTH_CODES)
}

/** The error a Ktor [ResponseException] stands for. */
fun ResponseException.apiErrorForResponseException(tag: String, method: String): ApiError {
    val status = response.status.value
    SeldaroLogger.e(tag, "$method: HTTP error ($status)", this)
    // Neither the body nor REAUTH_CODES is consulted here, so only a 401 requires signing in
    // again.
    return ApiError.Server("http_$status", message ?: "HTTP error $status", status, status == 401)
}

@JvmName("apiErrorForResponseExceptionOf")
fun apiErrorForResponseException(e: ResponseException, tag: String, method: String): ApiError =
    e.apiErrorForResponseException(tag, method)

/**
 * Runs [call] with the shared client and maps its outcome as the SDK's network methods do: an HTTP
 * error, a blank or undecodable body, a timeout and an I/O failure each become their [ApiError].
 */
suspend inline fun <reified T> safeApiCall(
    tag: String,
    method: String,
    json: Json,
    crossinline call: suspend HttpClient.() -> HttpResponse,
): Result<T> = try {
    val response = seldaroClient.call()
    val status = response.status.value
    // The body is read before the status is checked so an error body can still be parsed; a failed
    // read takes precedence over the status.
    val read = response.readCappedResponseBody(tag, method)
    val body = read.getOrDefault("")
    when {
        read.isFailure -> Result.failure(read.exceptionOrNull()!!)
        !response.status.isSuccess() -> Result.failure(apiErrorForErrorBody(status, body))
        // A 2xx with a blank body, such as a 204, is a failure rather than a default-constructed
        // T.
        body.isBlank() -> Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
        else -> try {
            Result.success(json.decodeFromString<T>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
        }
    }
} catch (e: CancellationException) {
    throw e
} catch (e: ResponseException) {
    Result.failure(e.apiErrorForResponseException(tag, method))
} catch (e: HttpRequestTimeoutException) {
    // Ktor's timeout exception is an IOException, so this catch must stay before the IOException
    // one or timeouts would be reported as network errors.
    SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
    Result.failure(ApiError.Timeout(e.message ?: "Request timed out", e))
} catch (e: IOException) {
    SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
    Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
} catch (e: Exception) {
    SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
    Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
}
