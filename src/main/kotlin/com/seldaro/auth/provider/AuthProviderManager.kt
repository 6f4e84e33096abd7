package com.seldaro.auth.provider

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.AuthCredentials
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.LinkRequest
import com.seldaro.core.feature.auth.network.UnlinkRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.storage.store.UserDefaults
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Central manager for multi-provider authentication.
 *
 * Supports multiple providers (Google, GitHub, Facebook, Phone OTP),
 * linking/unlinking accounts, and provider lifecycle management.
 *
 * Usage:
 * ```kotlin
 * // Sign in with a provider
 * AuthProviderManager.signIn("google")
 *
 * // Link another provider to the current account
 * AuthProviderManager.link("facebook", params = mapOf("accessToken" to token))
 *
 * // Unlink a provider
 * AuthProviderManager.unlink("github")
 *
 * // Get list of linked providers
 * val providers = AuthProviderManager.linkedProviders()
 * ```
 */
object AuthProviderManager {

    private const val TAG = "AuthProviderManager"

    /**
     * Keyed by provider.id. Registering another provider with the same id replaces the earlier
     * one.
     */
    private val providers: MutableMap<String, AuthProviderHandler> = mutableMapOf()
    private val json = AppJson.json

    private const val LINKED_PROVIDERS_KEY = "auth_linked_providers"

    // ── Provider registration ──

    /**
     * Register an authentication provider.
     */
    fun register(provider: AuthProviderHandler) {
        providers[provider.id] = provider
        SeldaroLogger.d(TAG, "Registered provider: ${provider.id} (${provider.displayName})")
    }

    /**
     * Unregister a provider by ID.
     */
    fun unregister(providerId: String) {
        // Removes the handler only. The stored list of linked providers is left as it is.
        providers.remove(providerId)
    }

    /**
     * Get all registered providers.
     */
    fun registeredProviders(): List<AuthProviderHandler> = providers.values.toList()

    /**
     * Get all available (registered + platform-supported) providers.
     */
    fun availableProviders(): List<AuthProviderHandler> =
        providers.values.filter { it.isAvailable }

    // ── Sign in ──

    /**
     * Sign in with a registered provider.
     * On success, persists tokens via AuthHandler and records the provider.
     */
    suspend fun signIn(
        providerId: String,
        params: Map<String, String> = emptyMap(),
    ): Result<AuthResult> {
        val provider = providers[providerId]
            ?: return Result.failure(IllegalArgumentException("Unknown provider: $providerId"))

        if (!provider.isAvailable) {
            return Result.failure(UnsupportedOperationException("Provider $providerId is not available on this platform"))
        }

        // A failed result is returned unchanged and nothing is persisted.
        val result = provider.signIn(params)
        if (result.isSuccess) {
            // persistTokens stores nothing for signup-token-only or two-factor results, so success
            // here does not always mean a session was stored.
            persistTokens(result.getOrThrow())
        }
        return result
    }

    // ── Linking ──

    /**
     * Link a new provider to the currently authenticated account.
     *
     * @param providerId The provider to link (e.g., "google", "facebook").
     * @param params Provider-specific credentials.
     * @return AuthResult with the updated linked providers on success.
     */
    suspend fun link(
        providerId: String,
        params: Map<String, String> = emptyMap(),
    ): Result<AuthResult> {
        val provider = providers[providerId]
            ?: return Result.failure(IllegalArgumentException("Unknown provider: $providerId"))

        if (!provider.isAvailable) {
            return Result.failure(UnsupportedOperationException("Provider $providerId is not available on this platform"))
        }

        // An empty user id means no session, so nothing is sent to the provider or the server.
        val userId = AuthHandler.shared().getUserId()
        if (userId.isEmpty()) {
            return Result.failure(IllegalStateException("No user is currently signed in"))
        }

        // Authenticate with the provider first
        val authResult = provider.signIn(params)
        // The provider is authenticated first. Unlike signIn, its tokens are not persisted here. A
        // failure returns before LINK is called.
        if (authResult.isFailure) return authResult

        return try {
            // Call LINK endpoint
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "LINK")
            // The credentials come from the raw params, not from the provider's result. Providers
            // other than google, github, facebook and phone_otp fall back to email and password.
            // Missing keys become empty strings.
            val linkRequest = LinkRequest(
                userId = userId,
                credentials = providerToCredentials(providerId, params),
            )

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(linkRequest)
            }

            val body = response.bodyAsText()
            // A blank body is rejected before decoding, so it does not surface as a decoding
            // exception.
            if (body.isBlank()) {
                return Result.failure(Exception("Empty response from LINK endpoint"))
            }

            val linkResponse = json.decodeFromString<AuthResponse>(body)
            // Both a SUCCESS status and a non-null payload are required. Only then is the provider
            // recorded locally.
            return if (linkResponse.status == "SUCCESS" && linkResponse.payload != null) {
                addLinkedProvider(providerId)
                // Keeps the provider's sign-in result but replaces linkedProviders with the full
                // stored list, which now includes providerId.
                Result.success(authResult.getOrThrow().copy(linkedProviders = linkedProviders()))
            } else {
                Result.failure(Exception("Link failed: ${linkResponse.message}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "link($providerId) failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Unlink a provider from the currently authenticated account.
     * Fails if this is the user's only remaining provider.
     *
     * @param providerId The provider to unlink.
     * @return Success if unlinked, failure if not allowed.
     */
    suspend fun unlink(providerId: String): Result<Unit> {
        val userId = AuthHandler.shared().getUserId()
        if (userId.isEmpty()) {
            return Result.failure(IllegalStateException("No user is currently signed in"))
        }

        val linked = linkedProviders()
        // The check uses the locally stored list, not the server. An empty stored list also blocks
        // unlinking. Whether providerId is in the list is never checked.
        if (linked.size <= 1) {
            return Result.failure(IllegalStateException(
                "Cannot unlink the only remaining provider. Link another provider first."
            ))
        }

        return try {
            // Call UNLINK endpoint
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UNLINK")
            val unlinkRequest = UnlinkRequest(userId = userId, provider = providerId)

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(unlinkRequest)
            }

            val body = response.bodyAsText()
            if (body.isBlank()) {
                return Result.failure(Exception("Empty response from UNLINK endpoint"))
            }

            // A body that is not valid JSON throws and ends in the generic catch below.
            val unlinkResponse = json.decodeFromString<UnlinkResponse>(body)
            if (unlinkResponse.status == "SUCCESS") {
                // The local list changes only after the server reports success.
                removeLinkedProvider(providerId)
                Result.success(Unit)
            } else {
                Result.failure(Exception("Unlink failed: ${unlinkResponse.message}"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "unlink($providerId) failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ── Auto-Linking by Email ──

    /**
     * Link the target provider to the current account, passing the given email
     * along with the provider credentials.
     *
     * @param email The email shared by the accounts.
     * @param currentProviderId The provider used for the current sign-in.
     * @param targetProviderId The provider to link.
     * @param params Provider-specific credentials.
     * @return Result of the link attempt.
     */
    suspend fun autoLinkByEmail(
        email: String,
        currentProviderId: String,
        targetProviderId: String,
        params: Map<String, String> = emptyMap(),
    ): Result<AuthResult> {
        SeldaroLogger.d(TAG, "autoLinkByEmail: linking $targetProviderId to $currentProviderId for email=$email")

        // Add the email to the credentials and perform a regular link.
        val enrichedParams = params + ("email" to email)
        return link(targetProviderId, enrichedParams)
    }

    /**
     * Link accounts by provider credentials.
     * Used when a user explicitly chooses to link two accounts.
     *
     * @param providerId The provider to link.
     * @param params Provider-specific credentials.
     * @return AuthResult after successful linking.
     */
    suspend fun manualLink(
        providerId: String,
        params: Map<String, String> = emptyMap(),
    ): Result<AuthResult> {
        // Behaves exactly like link.
        return link(providerId, params)
    }

    // ── Provider tracking ──

    /**
     * Get the list of providers currently linked to the account.
     */
    fun linkedProviders(): List<String> {
        // A read failure becomes an empty string, which is treated as no linked providers.
        val stored = try {
            UserDefaults.shared().retrieve(LINKED_PROVIDERS_KEY)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ""
        }

        // Apart from cancellation this never throws. An empty or undecodable stored value gives an
        // empty list.
        return if (stored.isEmpty()) emptyList()
        else try {
            json.decodeFromString<List<String>>(stored)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun addLinkedProvider(providerId: String) {
        // The contains check keeps the stored list free of duplicates. Nothing is written when the
        // provider is already present.
        val current = linkedProviders().toMutableList()
        if (!current.contains(providerId)) {
            current.add(providerId)
            try {
                UserDefaults.shared().store(LINKED_PROVIDERS_KEY, json.encodeToString(current))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed write is only logged, so the local list can miss a provider the server
                // has linked.
                SeldaroLogger.e(TAG, "Failed to persist linked providers: ${e.message}")
            }
        }
    }

    private fun removeLinkedProvider(providerId: String) {
        val current = linkedProviders().toMutableList()
        // Removes the first match only. The list is stored again even when providerId was absent.
        current.remove(providerId)
        try {
            UserDefaults.shared().store(LINKED_PROVIDERS_KEY, json.encodeToString(current))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "Failed to persist linked providers: ${e.message}")
        }
    }

    // ── Persistence ──

    private fun persistTokens(authResult: AuthResult) {
        // Nothing to store yet when only a signup token was issued
        if (authResult.accessToken.isEmpty() && !authResult.signupToken.isNullOrEmpty()) return
        // While a two-factor challenge is pending, no tokens are stored and the provider is not
        // recorded.
        if (authResult.twoFactorChallenge != null) return

        val user = authResult.user
        if (user != null && authResult.accessToken.isNotEmpty()) {
            // expiresAt is stored as its decimal string, so an unknown expiry of 0 is stored as
            // "0".
            AuthHandler.shared().storeSession(
                user = user,
                accessToken = authResult.accessToken,
                refreshToken = authResult.refreshToken,
                expiresAt = authResult.expiresAt.toString(),
            )
        } else {
            AuthHandler.shared().storeToken(
                accessToken = authResult.accessToken,
                refreshToken = authResult.refreshToken,
                expiresAt = authResult.expiresAt.toString(),
            )
        }

        // Track the provider
        addLinkedProvider(authResult.provider)
    }

    // ── Helper: Convert params to typed credentials ──

    private fun providerToCredentials(providerId: String, params: Map<String, String>): AuthCredentials =
        when (providerId) {
            "google" -> AuthCredentials.Google(params["idToken"] ?: "")
            "github" -> AuthCredentials.GitHub(params["accessToken"] ?: "")
            "facebook" -> AuthCredentials.Facebook(params["accessToken"] ?: "")
            "phone_otp" -> AuthCredentials.Mobile(
                mobileNumber = params["mobile"] ?: "",
                dialCode = params["dialCode"] ?: "",
            )
            else -> AuthCredentials.Email(
                email = params["email"] ?: "",
                password = params["password"] ?: "",
            )
        }
}
