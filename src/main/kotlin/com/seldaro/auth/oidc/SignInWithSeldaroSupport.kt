package com.seldaro.auth.oidc

import io.ktor.http.encodeURLParameter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** What [SignInWithSeldaro.start] returns: the authorize URL plus the values the host persists. */
data class SignInWithSeldaroStart(
    val url: String,
    val codeVerifier: String,
    val state: String,
    val nonce: String,
)

/** The token endpoint's response (RFC 6749 §5.1 + OIDC id_token). */
@Serializable
data class SignInWithSeldaroTokens(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("token_type") val tokenType: String = "",
    @SerialName("expires_in") val expiresIn: Long = 0,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("scope") val scope: String? = null,
)

/**
 * Unknown keys are ignored so extra claims or fields do not make decoding fail.
 */
internal val CLAIMS_JSON = Json { ignoreUnknownKeys = true }

/**
 * One shared instance supplies the random bytes for every code verifier.
 */
private val secureRandom = SecureRandom()

/**
 * Padding is dropped, so 32 bytes encode to 43 characters rather than 44.
 */
private fun base64UrlNoPad(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/** RFC 7636 code_verifier: 32 random bytes, base64url without padding (43 chars). */
internal fun randomVerifier(): String = base64UrlNoPad(ByteArray(32).also { secureRandom.nextBytes(it) })

/** RFC 7636 S256 code_challenge: BASE64URL(SHA256(ASCII(verifier))) without padding. */
internal fun s256(verifier: String): String =
    base64UrlNoPad(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

internal fun urlEncode(value: String): String = value.encodeURLParameter()

/**
 * MessageDigest.isEqual does not stop at the first differing byte. Inputs of different byte length
 * simply return false.
 */
internal fun constantTimeEquals(a: String, b: String): Boolean =
    MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

/** `aud` may be a single string or an array of strings. */
internal fun audienceMatches(aud: JsonElement?, clientId: String): Boolean = when (aud) {
    is JsonArray -> aud.any { (it as? JsonPrimitive)?.contentOrNull == clientId }
    is JsonPrimitive -> aud.contentOrNull == clientId
    else -> false
}

/** Decodes base64url (padding optional); null when malformed. */
internal fun base64UrlDecodeToString(value: String): String? = try {
    // The URL decoder accepts input with or without padding. Characters outside the URL alphabet,
    // such as '+', throw and yield null. Invalid UTF-8 bytes are replaced rather than rejected.
    String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
} catch (e: IllegalArgumentException) {
    null
}
