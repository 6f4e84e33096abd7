package com.seldaro.auth.provider

/**
 * Interface every provider bridge must implement.
 */
interface AuthProviderHandler {
    /**
     * Callers may omit params on signIn and signUp, so implementations must handle an empty map.
     */
    val id: String
    val displayName: String

    /**
     * Perform sign-in. Return AuthResult on success or Result.failure on error.
     *
     * @param params Provider-specific parameters.
     */
    suspend fun signIn(params: Map<String, String> = emptyMap()): Result<AuthResult>

    /**
     * Sign up / register.
     */
    suspend fun signUp(params: Map<String, String> = emptyMap()): Result<AuthResult>

    /** Whether this provider is currently configured and usable. */
    val isAvailable: Boolean
}
