// A stand-in for the Seldaro OIDC issuer (authorization code + PKCE S256), used by the SDK's tests
// and the example. It is NOT the real service: in memory only, and its id_tokens are unsigned.
package com.seldaro.stub

import com.seldaro.auth.oidc.SignInWithSeldaroTokens
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64

/** The issuer is [SeldaroStubServer.baseUrl]; its routes are `/oauth/authorize` and `/oauth/token`. */
internal class StubOidc(private val server: SeldaroStubServer) {
    private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val nonce: String, val scope: String, val userId: String)
    private val grants = mutableMapOf<String, Grant>()

    /**
     * GET `/oauth/authorize`: there is no login page, so it signs in the account of the `login_hint`
     * email (created if new; a default user without a hint) and redirects (302) to
     * `redirect_uri?code=…&state=…`.
     */
    fun authorize(q: Map<String, String>): Reply {
        val clientId = q["client_id"].orEmpty(); val redirectUri = q["redirect_uri"].orEmpty(); val challenge = q["code_challenge"].orEmpty()
        if (q["response_type"] != "code" || clientId.isEmpty() || redirectUri.isEmpty() || challenge.isEmpty() || q["code_challenge_method"] != "S256") {
            throw Fail(400, "invalid_request", "response_type=code, client_id, redirect_uri and an S256 code_challenge are required")
        }
        val code = newToken("ac_")
        grants[code] = Grant(clientId, redirectUri, challenge, q["nonce"].orEmpty(), q["scope"].orEmpty(), server.oidcUser(q["login_hint"].orEmpty()).id)
        val state = q["state"]?.let { "&state=${URLEncoder.encode(it, Charsets.UTF_8)}" }.orEmpty()
        return Reply(302, "", location = "$redirectUri${if ('?' in redirectUri) '&' else '?'}code=$code$state")
    }

    /** POST `/oauth/token` (form): checks the single-use code and the PKCE verifier, returns tokens and an unsigned id_token. */
    fun token(form: Map<String, String>): Reply {
        if (form["grant_type"] != "authorization_code") throw Fail(400, "unsupported_grant_type", "Only authorization_code is supported")
        val g = grants.remove(form["code"].orEmpty()) ?: throw Fail(400, "invalid_grant", "Unknown or used authorization code")
        if (g.clientId != form["client_id"] || g.redirectUri != form["redirect_uri"]) {
            throw Fail(400, "invalid_grant", "client_id or redirect_uri differ from the authorization request")
        }
        if (s256(form["code_verifier"].orEmpty()) != g.challenge) throw Fail(400, "invalid_grant", "code_verifier does not match code_challenge")
        val account = server.account(g.userId)
        val session = server.session(account)
        val now = System.currentTimeMillis() / 1000
        val claims = buildJsonObject {
            put("iss", server.baseUrl); put("aud", g.clientId); put("sub", account.id); put("iat", now); put("exp", now + 3600)
            if (g.nonce.isNotEmpty()) put("nonce", g.nonce)
            put("name", account.name); put("email", account.email)
        }
        val idToken = "${b64("""{"alg":"none","typ":"JWT"}""".toByteArray())}.${b64(claims.toString().toByteArray())}."
        return ok(SignInWithSeldaroTokens(session.token!!, "Bearer", server.accessTokenTtlMillis / 1000, session.refreshToken, idToken, g.scope))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun s256(verifier: String) = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}
