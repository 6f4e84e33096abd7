package com.seldaro.auth.provider

import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * POSTs a provider credential to [endpoint] and maps the server's [AuthResponse] to an [AuthResult]
 * (the flow PasskeyProvider writes inline). [configure] sets the request body.
 * A response carrying a two-factor challenge yields an AuthResult with [AuthResult.twoFactorChallenge]
 * set and no tokens; [allowSignUp] marks the result as a new user (registration endpoints).
 */
internal suspend fun exchangeCredentialForSession(
    tag: String,
    endpoint: String,
    providerId: String,
    operation: String,
    allowSignUp: Boolean = false,
    configure: HttpRequestBuilder.() -> Unit,
): Result<AuthResult> {
    // Any failure from safeApiCall is returned as is, before the response is inspected.
    val authResponse = safeApiCall<AuthResponse>(tag, operation, AppJson.json) {
        seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            configure()
        }
    }.getOrElse { return Result.failure(it) }

    val payload = authResponse.payload
    val challenge = authResponse.twoFactorChallenge
    // The challenge is checked before the status, so it wins even when status is not SUCCESS. In
    // that case the tokens are empty and expiresAt is 0.
    return if (challenge != null) {
        Result.success(AuthResult(
            userId = payload?.id ?: "",
            accessToken = "",
            refreshToken = "",
            expiresAt = 0L,
            provider = providerId,
            twoFactorChallenge = challenge,
            user = payload,
        ))
    } else if (authResponse.status == "SUCCESS" && payload != null) {
        // A missing or non-numeric expiresAt becomes 0; "3600" becomes 3600L. isNewUser is true
        // whenever allowSignUp is set, whatever the server says.
        Result.success(AuthResult(
            userId = payload.id,
            accessToken = authResponse.token ?: "",
            refreshToken = authResponse.refreshToken ?: "",
            expiresAt = authResponse.expiresAt?.toLongOrNull() ?: 0L,
            provider = providerId,
            isNewUser = allowSignUp || authResponse.isNewUser,
            linkedProviders = listOf(providerId),
            user = payload,
        ))
    } else {
        // A null server message shows up as the text "null" in both the log and the exception.
        SeldaroLogger.e(tag, "$operation failed: ${authResponse.message}")
        Result.failure(Exception("$operation failed: ${authResponse.message}"))
    }
}
