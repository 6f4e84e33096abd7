package com.seldaro.core.network.rest

import com.seldaro.core.network.AppJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Session hooks the auth module installs into the shared transport. */
object SeldaroClientConfig {
    var appId: String = ""

    /** The session's access token ("" when signed out). */
    var tokenProvider: () -> String = { "" }

    /** Called when a request sent with the session's token is rejected (401) and no refresh recovered it. */
    var onUnauthorized: () -> Unit = {}

    /** Awaited on such a 401: true when the token was refreshed and the request may be replayed. */
    var refreshOnUnauthorized: suspend () -> Boolean = { false }
}

/**
 * The one HTTP client of the SDK. Requests without an Authorization header of their own carry
 * `Bearer <token>`; when the server answers 401 to such a request, the refresh hook runs once and the
 * request is replayed with the new token. The refresh request itself never runs the hook.
 */
val seldaroClient: HttpClient by lazy {
    HttpClient(CIO) {
        install(ContentNegotiation) { json(AppJson.json) }
        install(HttpTimeout) {
            requestTimeoutMillis = System.getProperty("seldaro.http.timeoutMillis")?.toLong() ?: 30_000
        }
    }.apply {
        plugin(HttpSend).intercept { request ->
            val token = SeldaroClientConfig.tokenProvider()
            val sessionRequest = token.isNotEmpty() && !request.headers.contains(HttpHeaders.Authorization)
            if (sessionRequest) request.bearer(token)
            val call = execute(request)
            if (!sessionRequest || call.response.status != HttpStatusCode.Unauthorized ||
                request.url.pathSegments.lastOrNull() == "REFRESH_TOKEN" // bodyType is gone once the body is serialised
            ) {
                return@intercept call
            }
            // A token replaced since this request was sent was refreshed by another 401: replay with it.
            if (SeldaroClientConfig.tokenProvider() != token || SeldaroClientConfig.refreshOnUnauthorized()) {
                request.bearer(SeldaroClientConfig.tokenProvider())
                execute(request)
            } else {
                SeldaroClientConfig.onUnauthorized()
                call
            }
        }
    }
}

private fun HttpRequestBuilder.bearer(token: String) = headers.set(HttpHeaders.Authorization, "Bearer $token")

/** Base of the SDK's network classes. */
open class BaseNetwork {
    val decoder: Json = AppJson.json
}
