package com.seldaro.auth.oidc

import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import java.util.concurrent.CancellationException

/**
 * "Sign in with SeldaroAuth" — the native-client (PKCE) half of the SeldaroAuth OIDC
 * provider.
 *
 * Flow:
 *   1. [start] builds the S256-PKCE authorize URL; you redirect the system browser
 *      to it, and persist {state, codeVerifier}.
 *   2. The provider redirects back to your `redirectUri` with `?code=&state=`.
 *      Check [verifyState] (against the persisted state) to close the CSRF loop.
 *   3. [exchange] POSTs the code + PKCE verifier to `<issuer>/oauth/token`.
 *   4. [validateIdToken] checks `iss` / `aud` / `exp` / `nonce` minimally.
 *
 * Public-PKCE by default (client_secret is an OPTIONAL param for confidential
 * clients). It is a pure client (start/verifyState/exchange/validateIdToken) —
 * not a button component.
 *
 * state and code_verifier are only ever returned (for the host to persist) and are
 * not logged. client_secret is sent only in the exchange body, not logged.
 */
object SignInWithSeldaro {

    /**
     * Build the authorize URL with PKCE. The caller persists the returned [state]
     * and [codeVerifier], then redirects the system browser to [SignInWithSeldaroStart.url].
     */
    fun start(
        issuer: String,
        clientId: String,
        redirectUri: String,
        scopes: List<String> = listOf("openid", "profile", "email"),
        nonce: String? = null,
    ): SignInWithSeldaroStart {
        val codeVerifier = randomVerifier()
        val codeChallenge = s256(codeVerifier)
        // State comes from the same generator as the verifier but is an independent value.
        val state = randomVerifier()

        val params = buildList {
            add("response_type" to "code")
            add("client_id" to clientId)
            add("redirect_uri" to redirectUri)
            add("scope" to scopes.joinToString(" "))
            add("state" to state)
            add("code_challenge" to codeChallenge)
            add("code_challenge_method" to "S256")
            if (!nonce.isNullOrBlank()) add("nonce" to nonce)
        }
        // Scopes are space-joined before encoding, so the spaces are percent-encoded along with
        // each key and value.
        val query = params.joinToString("&") { (k, v) -> "${urlEncode(k)}=${urlEncode(v)}" }
        val url = "${issuer.trimEnd('/')}/oauth/authorize?$query"
        return SignInWithSeldaroStart(url, codeVerifier, state, nonce ?: "")
    }

    /**
     * Exchange the authorization [code] for tokens at `<issuer>/oauth/token`, posting
     * [codeVerifier] (PKCE). Returns null on a non-2xx or any other failure;
     * cancellation is rethrown. Confidential clients may pass [clientSecret];
     * public/PKCE clients omit it.
     *
     * [httpClient] defaults to a client with lenient JSON content negotiation.
     */
    suspend fun exchange(
        issuer: String,
        code: String,
        codeVerifier: String,
        clientId: String,
        redirectUri: String,
        clientSecret: String? = null,
        httpClient: io.ktor.client.HttpClient = sharedClient(),
    ): SignInWithSeldaroTokens? {
        return try {
            val tokenUrl = "${issuer.trimEnd('/')}/oauth/token"
            val response = httpClient.submitForm(
                url = tokenUrl,
                formParameters = io.ktor.http.parameters {
                    append("grant_type", "authorization_code")
                    append("code", code)
                    append("client_id", clientId)
                    append("redirect_uri", redirectUri)
                    append("code_verifier", codeVerifier)
                    // A blank secret is treated as absent, so the public PKCE form is sent.
                    if (!clientSecret.isNullOrBlank()) {
                        append("client_secret", clientSecret)
                    }
                }
            )
            // A non-2xx status returns null without reading the body.
            if (!response.status.isSuccess()) null else response.body<SignInWithSeldaroTokens>()
        } catch (e: Exception) {
            // Cancellation must propagate to the caller rather than turn into a null result like
            // other failures.
            if (e is CancellationException) throw e
            null
        }
    }

    /**
     * CSRF check: [returnedState] from the redirect query MUST equal [persistedState]
     * from [start]. Constant-time; a null/blank value fails.
     */
    fun verifyState(returnedState: String?, persistedState: String?): Boolean {
        // Rejecting blanks first stops two empty states from comparing equal.
        if (returnedState.isNullOrBlank() || persistedState.isNullOrBlank()) return false
        return constantTimeEquals(returnedState, persistedState)
    }

    /**
     * Minimal id_token validation (decode-only; no signature verification):
     *   - iss == issuer, aud contains clientId, exp > now (when non-zero),
     *   - nonce matches the one passed to start() when supplied.
     * Returns true only when all present checks pass.
     */
    fun validateIdToken(
        idToken: String,
        issuer: String,
        clientId: String,
        nonce: String?,
        nowEpochSeconds: Long = 0,
    ): Boolean {
        val claims = decodeIdTokenClaims(idToken) ?: return false
        val iss = (claims["iss"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
            ?: return false
        // Trailing slashes are ignored on both sides, so "issuer/" matches "issuer".
        if (iss.trimEnd('/') != issuer.trimEnd('/')) return false
        if (!audienceMatches(claims["aud"], clientId)) return false
        // Nonce is enforced only when the caller supplies one. Then a token without a nonce claim
        // fails.
        if (!nonce.isNullOrBlank()) {
            val tokenNonce = (claims["nonce"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
            if (tokenNonce == null || !constantTimeEquals(tokenNonce, nonce)) return false
        }
        // The default of 0 skips the expiry check entirely. When it runs, a missing or non-numeric
        // exp fails, and exp equal to now counts as expired.
        if (nowEpochSeconds > 0) {
            val exp = (claims["exp"] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull
                ?: return false
            if (exp <= nowEpochSeconds) return false
        }
        return true
    }

    /** Decode the id_token's claims JSON; null on a malformed token. */
    fun decodeIdTokenClaims(idToken: String): kotlinx.serialization.json.JsonObject? {
        val parts = idToken.split(".")
        // Only the payload segment is decoded. The signature segment is never read, so a two-part
        // token is enough.
        if (parts.size < 2) return null
        val payloadJson = base64UrlDecodeToString(parts[1]) ?: return null
        return try {
            CLAIMS_JSON.parseToJsonElement(payloadJson) as? kotlinx.serialization.json.JsonObject
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            null
        }
    }

    private fun sharedClient(): io.ktor.client.HttpClient = io.ktor.client.HttpClient {
        install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation) {
            json(
                kotlinx.serialization.json.Json {
                    // Extra fields in the token response are skipped instead of failing the
                    // decode.
                    ignoreUnknownKeys = true
                    isLenient = true
                }
            )
        }
    }
}
