/*
 * Runs the authorization-code flow with PKCE against the stub, which acts as the issuer. authorize
 * plays the browser: it opens the start URL with a login hint, expects a 302 to the redirect URI
 * and parses that redirect's query. The main test checks the S256 challenge in the URL, the state
 * check, the code exchange, and id_token validation, which fails for a wrong issuer, client, nonce
 * or time. The second test shows that a code cannot be exchanged with another start's verifier.
 */
package com.seldaro.auth.provider

import com.seldaro.auth.oidc.SignInWithSeldaro
import com.seldaro.auth.oidc.SignInWithSeldaroStart
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64

class SignInWithSeldaroTest {
    private val stub = SeldaroStubServer().start()
    private val issuer = stub.baseUrl
    private val redirect = "app://callback"

    @AfterEach
    fun tearDown() = stub.stop()

    /** What the browser does: opens the authorize URL; returns the redirect's query parameters. */
    private fun authorize(start: SignInWithSeldaroStart): Map<String, String> {
        // %40 encodes "@", so the hint is the email that the id_token's claim must carry. The "&"
        // relies on start.url already having a query.
        val request = HttpRequest.newBuilder(URI("${start.url}&login_hint=ada%40example.com")).build()
        // HttpClient does not follow redirects by default, so the 302 itself comes back.
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding())
        assertEquals(302, response.statusCode())
        val location = response.headers().firstValue("Location").get()
        assertTrue(location.startsWith("$redirect?"))
        // Splits the query on "&" and "=" and decodes only the values.
        return location.substringAfter('?').split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
    }

    @Test
    fun `Sign in with Seldaro authorizes with PKCE, checks the state, exchanges the code and validates the id_token`() = runBlocking {
        val start = SignInWithSeldaro.start(issuer, "client-1", redirect, nonce = "nonce-1")
        // The expected challenge is the SHA-256 of the verifier, base64url-encoded without
        // padding.
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(start.codeVerifier.toByteArray()))
        assertTrue(start.url.startsWith("$issuer/oauth/authorize?"))
        assertTrue("code_challenge=$challenge&code_challenge_method=S256" in start.url)
        val query = authorize(start)
        assertTrue(SignInWithSeldaro.verifyState(query["state"], start.state))
        // Any state other than the one from start is rejected.
        assertFalse(SignInWithSeldaro.verifyState("other-state", start.state))

        // exchange returns null when the exchange fails, so !! makes a failed exchange fail the
        // test.
        val tokens = SignInWithSeldaro.exchange(issuer, query.getValue("code"), start.codeVerifier, "client-1", redirect)!!
        assertTrue(tokens.accessToken.isNotEmpty())
        val idToken = tokens.idToken!!
        val claims = SignInWithSeldaro.decodeIdTokenClaims(idToken)!!
        assertEquals("ada@example.com", claims["email"]!!.jsonPrimitive.content)
        // Seconds since the epoch, the unit the id_token's exp claim uses.
        val now = System.currentTimeMillis() / 1000
        assertTrue(SignInWithSeldaro.validateIdToken(idToken, issuer, "client-1", "nonce-1", now))
        assertFalse(SignInWithSeldaro.validateIdToken(idToken, "http://127.0.0.1:1", "client-1", "nonce-1", now))
        assertFalse(SignInWithSeldaro.validateIdToken(idToken, issuer, "client-2", "nonce-1", now))
        assertFalse(SignInWithSeldaro.validateIdToken(idToken, issuer, "client-1", "nonce-2", now))
        // A time equal to exp is already rejected, so the token counts as expired at its own exp
        // second.
        assertFalse(SignInWithSeldaro.validateIdToken(idToken, issuer, "client-1", "nonce-1", claims["exp"]!!.jsonPrimitive.long))
    }

    @Test
    fun `the code is exchanged only with its own verifier`() = runBlocking {
        val start = SignInWithSeldaro.start(issuer, "client-1", redirect)
        val other = SignInWithSeldaro.start(issuer, "client-1", redirect)
        val code = authorize(start).getValue("code")
        // The code is tied to the verifier sent by its own start, so another start's verifier
        // gives null.
        assertNull(SignInWithSeldaro.exchange(issuer, code, other.codeVerifier, "client-1", redirect))
    }
}
