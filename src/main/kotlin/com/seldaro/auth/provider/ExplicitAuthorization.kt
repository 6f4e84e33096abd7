/*
 * Pins a request's Authorization header: explicitAuthorization stores the value in the request
 * attributes and sets the header, and a client interceptor, installed once, compares the header
 * against it during the State phase.
 */
package com.seldaro.auth.provider

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.util.AttributeKey

private val ExplicitAuthorizationKey = AttributeKey<String>("com.seldaro.auth.ExplicitAuthorization")
private val ExplicitAuthorizationInstalledKey = AttributeKey<Unit>("com.seldaro.auth.ExplicitAuthorizationInstalled")

fun HttpRequestBuilder.explicitAuthorization(value: String) {
    attributes.put(ExplicitAuthorizationKey, value)
    header(HttpHeaders.Authorization, value)
}

internal fun HttpClient.ensureExplicitAuthorizationWins(): HttpClient {
    // The marker attribute makes this call idempotent, so calling it again on the same client
    // registers no second interceptor.
    if (attributes.contains(ExplicitAuthorizationInstalledKey)) {
        return this
    }

    attributes.put(ExplicitAuthorizationInstalledKey, Unit)
    // Re-applies the explicitly set Authorization value if anything else changed the header
    requestPipeline.intercept(HttpRequestPipeline.State) {
        val explicit = context.attributes.getOrNull(ExplicitAuthorizationKey) ?: return@intercept
        // Any header state other than exactly one value equal to the stored one triggers the
        // rewrite, for example two Authorization headers or none at all.
        if (context.headers.getAll(HttpHeaders.Authorization) != listOf(explicit)) {
            context.headers.remove(HttpHeaders.Authorization)
            context.headers.append(HttpHeaders.Authorization, explicit)
        }
    }

    return this
}
