package com.seldaro.auth.core.handler

import com.seldaro.auth.core.migration.GuestDataMigrator
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.core.network.UserPermissionNetwork
import com.seldaro.auth.core.repository.AuthRepository
import com.seldaro.auth.core.state.AuthState
import com.seldaro.auth.core.store.SecureStore
import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.core.country.CountryCode
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.SeldaroApiException
import com.seldaro.core.extension.uniqueId
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionRequest
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.model.UserProfile
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.handler.DomainHandler
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.app.StorageCleaner
import com.seldaro.storage.store.UserDefaults
import io.ktor.client.plugins.ClientRequestException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Core Authentication Handler
 * Manages login state, tokens, profiles, and logout
 */
class AuthHandler : DomainHandler<AuthViewModel>() {

    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed child from cancelling the others. The handler logs what
     * escapes a launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
            SeldaroLogger.e("AuthHandler", "Uncaught coroutine error: ${throwable.message}", throwable)
        }
    )
    val repository = SeldaroKoin.get<AuthRepository>()

    private val secureStore = SecureStore()
    /**
     * Serialises token refresh, tenant switch, fallback after logout and the clear after a 401.
     */
    private val refreshMutex = Mutex()

    // ===== AUTH STATE =====
    var deviceId: String = ""
    var dialCode: String = ""
    var otpId: String = ""
    var countryCode: CountryCode? = null
    
    // ===== TOKENS =====
    var accessToken: String = ""
        private set

    var refreshToken: String = ""
        private set
    var tokenExpiresAt: String = ""
        private set

    // Callback for logout events
    var onLogout: (() -> Unit)? = null

    // Callback for login-success events
    var onLoginSuccess: (() -> Unit)? = null

    // Callback that takes over guest → user data migration in [migrateGuestData] when set
    var onGuestLogin: ((guestId: String, realUserId: String) -> Unit)? = null

    // Cross-feature guest → user data migrator, resolved lazily
    private val guestDataMigrator: GuestDataMigrator by lazy { SeldaroKoin.get<GuestDataMigrator>() }

    private var cachedPermissions: List<String> = emptyList()
    private var permissionsCacheUserId: String = ""
    /**
     * Separates "never loaded" (UnknownYet) from "loaded but not granted" (Denied).
     */
    private var permissionsLoaded: Boolean = false
    private var permissionsFetchFailed: Boolean = false

    fun getAuthState(): StateFlow<AuthState> = repository.authStateSeal
    fun getPermissionsFlow(): StateFlow<List<String>> = repository.permissions
    fun getSessionState() = repository.sessionState


    // ===== HELPER: MULTI-TENANT STORAGE KEY BUILDER =====
    private fun tokenKey(base: String): String {
        val appId = requireAppId()
        return "$appId.$base"
    }

    /** Multi-tenant credential bucket key. `appId` must be non-empty. */
    private fun credentialKey(appId: String): String {
        // require throws IllegalArgumentException, so an empty appId never builds the key
        // ".UserLoginDetails".
        require(appId.isNotEmpty()) { "credentialKey requires a non-empty appId since SDK 2.3.0." }
        return "$appId.UserLoginDetails"
    }

    /**
     * Refresh the session-user snapshot so the next startup restores the latest profile. The
     * snapshot is written to secure storage and cleared from the plaintext tier.
     */
    internal fun persistSessionUserSnapshot(user: SeldaroUser) {
        val userJson = json.encodeToString(SeldaroUser.serializer(), user)
        storeCredentialSnapshot(credentialKey(SeldaroClientConfig.appId), userJson)
    }

    /**
     * Store the user-snapshot JSON under [key] in the secure tier, then REMOVE it from the
     * plaintext tier. Secure storage is authoritative and the legacy plaintext copy is always wiped.
     */
    private fun storeCredentialSnapshot(key: String, userJson: String) {
        secureStore.store(key, userJson)
        // The plaintext copy is removed after the secure write. A removal failure is ignored and
        // does not undo the write.
        runCatching { UserDefaults.shared().remove(key) }
    }

    // Helper for permission cache keys (multi-tenant)
    private fun permissionKey(userId: String): String = "permissions_${requireAppId()}_$userId"

    /** Multi-tenant key-builder precondition: appId must be set. */
    private fun requireAppId(): String =
        SeldaroClientConfig.appId.ifEmpty {
            // error throws IllegalStateException, so no key is ever built with an empty tenant
            // prefix.
            error(
                "SeldaroClientConfig.appId is empty — the app must call `SeldaroSDK.init { appId = \"...\" }` " +
                    "before any AuthHandler operation. Backward-compat flat-key storage was removed in SDK 2.3.0."
            )
        }

    // ===== LOAD TOKENS =====
    fun loadToken() {
        requireAppId()  // Validates appId is set; throws if empty.

        accessToken = secureStore.retrieve(tokenKey("accessToken")) ?: ""
        refreshToken = secureStore.retrieve(tokenKey("refreshToken")) ?: ""
        tokenExpiresAt = secureStore.retrieve(tokenKey("tokenExpiresAt")) ?: ""

        // Inject token provider into shared network config
        SeldaroClientConfig.tokenProvider = { accessToken }
        // These closures read the property on each call, not its value at load time.
        SeldaroClientConfig.onUnauthorized = { handleUnauthorized() }
        // Single-flight 401 recovery: the transport's refresh hook awaits this so the rejected
        // request can be replayed with the new token.
        SeldaroClientConfig.refreshOnUnauthorized = { refreshForRejectedRequest() }
    }

    /**
     * Single-flight 401 recovery for ONE in-flight request (called from the transport's
     * refresh hook). Runs at most one refresh across concurrent 401s by serialising on
     * [refreshMutex] and coalescing on the access-token fingerprint:
     *  - the caller's token was already replaced (another refresh won while we waited on the lock)
     *    → return true (replay with the current token, no redundant refresh);
     *  - else attempt the ONE refresh → return true iff it produced a NEW access token (the hook
     *    then replays the original request with the refreshed token); false if there is no refresh
     *    token, the caller's token is unchanged, or the refresh failed (the rejection propagates;
     *    a definitive auth-reject has already cleared the session).
     */
    private suspend fun refreshForRejectedRequest(): Boolean {
        // Read before waiting on the lock. If a refresh that ran first swaps "A" for "B", the
        // guard in attemptTokenRefresh sees "A" != "B" and skips the second refresh.
        val tokenAtCallTime = accessToken
        if (refreshToken.isEmpty()) return false
        refreshMutex.withLock {
            attemptTokenRefresh(trigger = RefreshTrigger.ServerRejected, tokenAtCallTime = tokenAtCallTime)
        }
        // Caller saw "A". A refresh yielding "B" returns true, so the request is replayed. A
        // failed refresh leaves "A", and a definitive reject leaves "", so both return false.
        return accessToken.isNotEmpty() && accessToken != tokenAtCallTime
    }

    /**
     * Follow-up to the transport's 401 handling: an authenticated request was rejected.
     *
     * When a refresh token is present, the transport's refresh hook owns the single-flight
     * refresh ([refreshForRejectedRequest]), so nothing more is done here. Without a refresh
     * token the 401 can't be recovered, so clear the token and prompt re-login.
     */
    private fun handleUnauthorized() {
        SeldaroLogger.w("AuthHandler", "Received 401 — attempting token refresh")
        if (refreshToken.isNotEmpty()) {
            // The transport hook (refreshForRejectedRequest) owns the refresh for this rejection;
            // a definitive auth-reject there has already cleared the session via handleRefreshFailure.
            SeldaroLogger.d("AuthHandler", "401 — refresh handled by the transport retry hook")
            return
        }
        // No refresh token → cannot refresh; this 401 is a definitive auth failure.
        SeldaroLogger.w("AuthHandler", "No refresh token available — clearing token and prompting re-login")
        scope.launch {
            refreshMutex.withLock {
                // handleUnauthorized does not suspend, so the clear is launched. The mutex makes
                // it wait for any refresh already running.
                clearTokenLocked()
            }
        }
        // This runs at once, usually before the launched clear has finished.
        showAuthContainer()
    }

    /**
     * Attempt to refresh the access token using the stored refresh token.
     * On success: update stored tokens and the cached profile. On failure: see [handleRefreshFailure].
     */
    private suspend fun attemptTokenRefresh(
        trigger: RefreshTrigger = RefreshTrigger.Proactive,
        // The access token the caller observed BEFORE taking the refresh lock; defaults to the
        // current token so the coalesce guard below doesn't fire for callers that don't track it.
        tokenAtCallTime: String = accessToken,
    ) {
        // ── Coalesce guard (single-flight contract)
        // A refresh that ran BEFORE us may already have replaced the token while this request was
        // in flight. If so, reuse the fresh token instead of refreshing again with an already-rotated
        // (consumed) refresh token — a second refresh would be rejected and wrongly force a logout.
        if (tokenAtCallTime != accessToken) {
            SeldaroLogger.d("AuthHandler", "attemptTokenRefresh: token already replaced by a concurrent refresh")
            return
        }

        // ── Gate: only refresh a PROACTIVE (expiry-based) attempt when the token is genuinely
        // expiring. A request-driven refresh ([RefreshTrigger.ServerRejected]) always goes
        // forward: the server rejected the access token even though its client-side expiry
        // may still look fine.
        if (trigger == RefreshTrigger.Proactive && !isTokenExpiringSoon()) {
            // A proactive refresh is skipped when another caller has already pushed the expiry
            // out.
            SeldaroLogger.d("AuthHandler", "attemptTokenRefresh: token no longer expiring — skipping redundant refresh")
            return
        }

        val existingRefreshToken = refreshToken
        if (existingRefreshToken.isEmpty()) {
            SeldaroLogger.w("AuthHandler", "attemptTokenRefresh: no refresh token — cannot refresh")
            return
        }

        SeldaroLogger.d("AuthHandler", "Attempting to refresh access token")
        val result = runCatching {
            AuthNetwork.shared()
                .refreshTokenAsync(existingRefreshToken)
        }
        // A logout (or a new session) replaced the refresh token while this refresh was in flight:
        // drop its result so it can't bring the old session back.
        if (refreshToken != existingRefreshToken) return
        // The network call returns a Result and runCatching wraps it in another. A response exists
        // only when both the outer call and the inner Result succeeded.
        val response = result.getOrNull()?.getOrNull()
        val refreshPayload = response?.payload
        val newAccessToken = response?.token
        val statusOk = response?.status == "SUCCESS"

        // All four conditions are required. A SUCCESS envelope with no payload or an empty token
        // is sent to handleRefreshFailure, which treats it as transient unless the message reports
        // revocation.
        if (response != null && statusOk && refreshPayload != null && !newAccessToken.isNullOrEmpty()) {
            // Success — store new tokens and update profile
            SeldaroLogger.d("AuthHandler", "Token refresh successful")
            // A response without a rotated refresh token keeps the existing one. A missing expiry
            // becomes "", which storeToken keeps in memory but does not write.
            val newRefreshToken = response.refreshToken ?: existingRefreshToken
            val newExpiresAt = response.expiresAt ?: ""
            storeToken(newAccessToken, newRefreshToken, newExpiresAt)
            persistSessionUserSnapshot(refreshPayload)
            repository.emitAuthState(refreshPayload)
            repository.emitIsLoggedIn(true)
            updateProfileTokens(refreshPayload, newAccessToken, newRefreshToken, newExpiresAt)
        } else {
            // The inner Result's exception comes first. The outer one, from the call itself
            // throwing, is used only when the inner Result was not reached.
            val failure = result.getOrNull()?.exceptionOrNull() ?: result.exceptionOrNull()
            handleRefreshFailure(failure, response, statusOk)
        }
    }

    /**
     * Decide what a failed refresh means. Only a DEFINITIVE auth rejection logs out — the server
     * rejected the token (typed revoked/invalid/expired → requiresReauth, a plain 401, or a
     * "token ... has been revoked" backend guard). Anything else (transient 5xx/429, offline,
     * timeout, a malformed 2xx body, a SUCCESS envelope with no tokens, a non-SUCCESS payload) is
     * TRANSIENT: keep the existing tokens and leave the session intact so a later retry or the next
     * 401 can try again.
     */
    private fun handleRefreshFailure(
        failure: Throwable?,
        response: AuthResponse?,
        statusOk: Boolean,
    ) {
        val apiError = failure as? SeldaroApiException
        val e = failure as? ClientRequestException
        val ktor401 = e?.response?.status?.value == 401
        val message = response?.message ?: failure?.message ?: ""
        // This is a case-insensitive substring match. The response message is checked first, then
        // the exception message.
        val revokedByMessage = message.contains("token has been revoked", ignoreCase = true)

        // Only these four signals log out. A 5xx, 429, timeout, or decode error keeps the current
        // tokens for a later retry.
        val definitiveAuthReject = (apiError?.requiresReauth == true) ||
            (apiError?.httpStatus == 401) || ktor401 || revokedByMessage
        // Used only for logging. With no failure message and no response, this reads
        // "status=null"; a non-SUCCESS response with a blank message gives "status=<its status>".
        val reason = failure?.message ?: response?.message?.takeIf { it.isNotBlank() }
            ?: if (!statusOk) "status=${response?.status ?: "null"}" else "unknown"

        if (definitiveAuthReject) {
            SeldaroLogger.w("AuthHandler", "Token refresh definitively rejected ($reason) — clearing token and prompting re-login")
            // This runs inside refreshMutex, which attemptTokenRefresh callers already hold.
            // clearTokenLocked never takes the mutex itself, and a kotlinx Mutex is not reentrant,
            // so taking it here would deadlock.
            clearTokenLocked()
            showAuthContainer()
        } else {
            SeldaroLogger.w(
                "AuthHandler",
                "Token refresh failed transiently ($reason) — keeping session, will retry on next request"
            )
        }
    }

    // ===== STORE TOKEN =====
    /** Persist access/refresh tokens to per-tenant secure storage and in-memory state. */
    fun storeToken(accessToken: String, refreshToken: String = "", expiresAt: String = "") {
        // In-memory fields are set before storage, so the token provider returns the new token
        // even if a storage write then throws.
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        this.tokenExpiresAt = expiresAt

        // Save to Per-Tenant Storage
        secureStore.store(tokenKey("accessToken"), accessToken)
        // Empty refresh tokens and expiries are not written, so the previously stored values stay
        // in secure storage. The in-memory fields still become empty.
        if (refreshToken.isNotEmpty()) secureStore.store(tokenKey("refreshToken"), refreshToken)
        if (expiresAt.isNotEmpty()) secureStore.store(tokenKey("tokenExpiresAt"), expiresAt)
    }

    /**
     * Install a full authenticated session: tokens + user metadata for the current tenant.
     * Identical to [storeToken] in token behaviour but additionally persists the user record,
     * replaces the tenant's slot in the `profiles` set, and emits typed [AuthState.Authenticated]
     * plus the active-context channels.
     */
    fun storeSession(
        user: SeldaroUser,
        accessToken: String,
        refreshToken: String = "",
        expiresAt: String = "",
    ) {
        val appId = SeldaroClientConfig.appId
        // Capture the tenant BEFORE mutating so a switch can be detected.
        val previousActiveAppId = repository.activeAppId.value

        storeToken(accessToken, refreshToken, expiresAt)

        val userJson = json.encodeToString(SeldaroUser.serializer(), user)
        storeCredentialSnapshot(credentialKey(appId), userJson)

        // Replace any existing slot for the same appId; otherwise append.
        val profile = UserProfile(
            appId = appId,
            user = user,
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAt = expiresAt,
        )
        // Dropping and re-adding the entry moves this tenant to the end of the list. Profiles [a,
        // b] become [b, a] after a new session for a.
        val updatedProfiles = repository.profiles.value
            .filterNot { it.appId == appId } + profile

        repository.emitAuthState(user)
        repository.emitIsLoggedIn(true)
        repository.emitAuthStateSeal(AuthState.Authenticated(user))
        repository.emitProfiles(updatedProfiles)
        repository.emitActiveAppId(appId)
        repository.emitSessionState(profile)
        // Only notify when a *different* tenant became active; re-applying the same tenant's
        // session leaves the tenant unchanged.
        if (previousActiveAppId != appId) {
            TenantSwitchBroadcast.notify(appId)
        }
        // Invoked only after every state channel has emitted, so the callback sees the new
        // session.
        onLoginSuccess?.invoke()
    }

    // ===== CLEAR TOKEN =====
    /**
     * Clear the active tenant's token state and stored credentials, drop its cached profile,
     * and emit [AuthState.Unauthenticated]. Other tenants' profiles are left alone.
     */
    fun clearToken() = clearTokenLocked()

    private fun clearTokenLocked() {
        val appId = SeldaroClientConfig.appId
        // Tokens are wiped before credential removal, which can throw, so a storage failure never
        // leaves usable tokens in memory.
        wipeTokenFieldsOnly()

        try {
            if (appId.isNotEmpty()) {
                val key = credentialKey(appId)
                secureStore.remove(key)
                UserDefaults.shared().remove(key)
            }
            // Also clean up any stale pre-multi-tenant flat keys.
            UserDefaults.shared().remove("UserLoginDetails")
            UserDefaults.shared().remove("user_credentials")
        } catch (e: Exception) {
            // Cancellation is rethrown rather than logged as a storage failure, so coroutine
            // cancellation still propagates.
            if (e is CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "clearToken: credential storage unavailable — ${e.message}")
        }

        // Drop the failing profile from the in-memory set. Profiles for OTHER tenants stay.
        if (appId.isNotEmpty()) {
            val remaining = repository.profiles.value.filterNot { it.appId == appId }
            // Emits only when an entry was actually removed.
            if (remaining.size != repository.profiles.value.size) {
                repository.emitProfiles(remaining)
            }
        }

        repository.emitAuthState(SeldaroUser())
        repository.emitIsLoggedIn(false)
        repository.emitAuthStateSeal(AuthState.Unauthenticated)
        repository.emitSessionState(null)

        // The active tenant just became "". Notify unconditionally so non-flow sources
        // drop cached state.
        TenantSwitchBroadcast.notify("")
    }

    /**
     * Wipe only the active tenant's in-memory and stored token fields. Callers own credential
     * cleanup, profile mutations and broadcasts.
     */
    private fun wipeTokenFieldsOnly() {
        // Wipe in-memory token fields before any storage work so the
        // process can't slip into a server call with stale tokens.
        accessToken = ""
        refreshToken = ""
        tokenExpiresAt = ""

        // Legacy flat token keys are removed as well, so no pre-tenant token survives a wipe.
        try {
            // Clear secure store
            secureStore.remove(tokenKey("accessToken"))
            secureStore.remove(tokenKey("refreshToken"))
            secureStore.remove(tokenKey("tokenExpiresAt"))

            // Clear legacy (safety)
            UserDefaults.shared().remove("accessToken")
            UserDefaults.shared().remove("refreshToken")
            UserDefaults.shared().remove("tokenExpiresAt")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "wipeTokenFieldsOnly: storage unavailable — ${e.message}")
        }
    }

    // ===== PROFILE SWITCHING =====
    /**
     * Switch the active profile to the one keyed [targetAppId].
     *
     * The cached tokens for [targetAppId] are reloaded into the active slot,
     * [SeldaroClientConfig.appId] flips so subsequent requests authenticate
     * against the target tenant, and
     * [com.seldaro.auth.core.repository.AuthRepository.sessionState] plus the
     * `activeAppId` channel emit so the host UI rehydrates against the
     * new profile.
     *
     * The read-modify-emit runs under [refreshMutex] so it never interleaves
     * with an in-flight token refresh that could observe a half-flipped tenant slot.
     *
     * @param targetAppId Tenant identifier to switch to. Must be present in
     * [repository.profiles]; otherwise this is a no-op with a log.
     */
    suspend fun switchProfile(targetAppId: String) {
        // Both lookups happen before the lock, so the target profile is the one from the list at
        // call time.
        val profiles = repository.profiles.value
        val target = profiles.firstOrNull { it.appId == targetAppId }
        if (target == null) {
            SeldaroLogger.w("AuthHandler", "switchProfile: no cached profile for appId '$targetAppId'")
            return
        }
        refreshMutex.withLock {
            // Both are read before appId flips, because getUserId falls back to credentials under
            // the current appId. The old tenant's permission key is built from them.
            val oldAppId = SeldaroClientConfig.appId
            val oldUserId = getUserId()
            // Flip the active context first so tokenKey() lookups in
            // [storeToken] + token-provider read from the new slot.
            SeldaroClientConfig.appId = targetAppId
            // Restore the target profile's cached tokens into the active slot.
            accessToken = target.accessToken
            refreshToken = target.refreshToken
            tokenExpiresAt = target.expiresAt
            // Re-bind the token provider — closure captures `this` so it
            // already evaluates lazily, but rebind explicitly so any future
            // snapshot-style provider also picks up the switched value.
            SeldaroClientConfig.tokenProvider = { accessToken }
            // Drop the previous tenant's permissions so UI can't briefly render them
            // against the new profile.
            clearPermissions(oldAppId, oldUserId)

            // Update the auth state VM with the target user so UIs reflect the switch.
            repository.emitAuthState(target.user)
            repository.emitIsLoggedIn(true)
            repository.emitAuthStateSeal(AuthState.Authenticated(target.user))
            repository.emitActiveAppId(targetAppId)
            repository.emitSessionState(target)
        }
        // Broadcast outside refreshMutex (observer effects may re-enter auth's mutex-guarded state).
        TenantSwitchBroadcast.notify(targetAppId)
        SeldaroLogger.d(
            "AuthHandler",
            "switchProfile: active context switched to '$targetAppId' (user ${target.user.id})",
        )
    }

    /**
     * Refresh the cached profile entry for the current tenant with the latest
     * user + token snapshot. Called after a successful token refresh.
     */
    private fun updateProfileTokens(
        user: SeldaroUser,
        newAccessToken: String,
        newRefreshToken: String,
        newExpiresAt: String,
    ) {
        val appId = SeldaroClientConfig.appId
        // Only the current tenant's entry changes. If no entry exists, the list is unchanged and
        // sessionState emits null.
        val updated = repository.profiles.value.map { p ->
            if (p.appId == appId) {
                p.copy(
                    user = user,
                    accessToken = newAccessToken,
                    refreshToken = newRefreshToken,
                    expiresAt = newExpiresAt,
                )
            } else {
                p
            }
        }
        repository.emitProfiles(updated)
        repository.emitSessionState(updated.firstOrNull { it.appId == appId })
    }

    // ===== USER MANAGEMENT =====
    fun showAuthContainer() {
        repository.emitIsAuthContainerVisible(true)
    }

    fun hideAuthContainer() {
        repository.emitIsAuthContainerVisible(false)
    }

    /**
     * Ensures the current user is loaded from persisted storage if not already in memory.
     *
     * Without this, getUserId() / getUserName() return "" on a fresh in-memory state even
     * though a valid session is stored. Unparseable stored credentials are cleared.
     */
    private fun ensureUser(): SeldaroUser {
        // The in-memory user is preferred. An empty appId returns that empty user instead of
        // throwing as requireAppId would.
        val user = repository.getAuthStateValue()
        if (user.id.isNotEmpty()) return user
        val appId = SeldaroClientConfig.appId
        if (appId.isEmpty()) return user
        val credentials = readCredentialsJson(appId)
        if (credentials.isNotEmpty()) {
            try {
                val userObj = json.decodeFromString<SeldaroUser>(credentials)
                repository.emitAuthState(userObj)
                repository.emitIsLoggedIn(true)
                return userObj
            } catch (e: SerializationException) {
                SeldaroLogger.e("AuthHandler", "ensureUser: failed to parse stored credentials, clearing: ${e.message}", e)
                // Clean-up is best effort, so a storage error here does not replace the parse
                // failure already logged.
                runCatching {
                    val key = credentialKey(SeldaroClientConfig.appId)
                    secureStore.remove(key)
                    UserDefaults.shared().remove(key)
                    UserDefaults.shared().remove("user_credentials")
                }
            }
        }
        return user
    }


    fun isGuest(): Boolean = repository.authStateSeal.value is AuthState.Guest

    /**
     * Returns the user ID — for authenticated users this is the real user ID,
     * for guests it's the guest ID.
     *
     * Reads the typed [AuthState] instead of pattern-matching an in-memory user snapshot.
     */
    fun getUserId(): String = when (val s = repository.authStateSeal.value) {
        is AuthState.Guest -> s.guestId
        else -> ensureUser().id
    }

    fun getUserName() = ensureUser().name
    fun getMobile() = ensureUser().mobile
    fun getEmail() = ensureUser().email ?: ""

    // Legacy compatibility
    fun getUserMobile() = repository.getAuthStateValue().mobile

    fun getInputMobile() = repository.mobile.value

    // ── Guest migration ────────────────────────────────────────────────────

    /**
     * Migrate guest data to the real user. Delegates to [onGuestLogin] when set (reporting
     * success immediately), otherwise runs the [GuestDataMigrator] in the background.
     */
    fun migrateGuestData(
        guestId: String,
        realUserId: String,
        onComplete: ((Result<Unit>) -> Unit)? = null,
    ) {
        // Copied to a local because a mutable property can't be smart-cast. This also guarantees
        // the checked callback is the one invoked.
        val callback = onGuestLogin
        if (callback != null) {
            callback.invoke(guestId, realUserId)
            // Success is reported as soon as the callback returns. Any work it starts elsewhere is
            // not awaited.
            onComplete?.invoke(Result.success(Unit))
        } else {
            scope.launch {
                val result = guestDataMigrator.migrate(guestId, realUserId)
                result.fold(
                    onSuccess = { SeldaroLogger.d("AuthHandler", "Guest data migrated: $guestId → $realUserId") },
                    onFailure = { SeldaroLogger.e("AuthHandler", "Guest data migration failed", it) },
                )
                // Runs on a Dispatchers.Default thread, not the caller's thread.
                onComplete?.invoke(result)
            }
        }
    }

    fun clearGuestId() {
        UserDefaults.shared().remove("guest_user_id")
        // Drop the typed Guest state so downstream gates don't see a stale guest session.
        if (repository.authStateSeal.value is AuthState.Guest) {
            repository.emitIsLoggedIn(false)
            repository.emitAuthStateSeal(AuthState.Unauthenticated)
        }
    }


    /**
     * Continue browsing as a guest without authentication
     * Generates a unique guest user ID and stores it locally
     */
    fun continueAsGuest() {
        // Check if guest ID already exists
        val existingGuestId = UserDefaults.shared().retrieve("guest_user_id")

        // An existing guest id is reused, so data stored under it carries across launches.
        val guestId = if (existingGuestId.isNotEmpty()) {
            existingGuestId
        } else {
            // Generate new unique guest ID
            val newGuestId = "guest_${uniqueId()}"
            UserDefaults.shared().store("guest_user_id", newGuestId)
            newGuestId
        }

        // Flip the typed AuthState into its Guest variant. [repository.isLoggedIn] stays false
        // and the user snapshot stays empty; downstream gates read [AuthState.Guest] directly.
        repository.emitAuthStateSeal(AuthState.Guest(guestId))
        repository.emitIsLoggedIn(false)
    }

    /**
     * Logout the user by clearing all authentication data for the current tenant and
     * falling back to the next available cached profile. Other tenants' profiles remain
     * available for switching.
     *
     * Clears accessToken, refreshToken, expiresAt — never the app credentials like API key/secret.
     */
    fun logout() {
        val appId = SeldaroClientConfig.appId
        // Best-effort revoke of the current access token so the server stops honouring it.
        // Captured from memory before the wipe below.
        val revokeBearer = accessToken
        // Revocation runs in the background and its failure is ignored. Logout does not wait for
        // it.
        if (revokeBearer.isNotEmpty()) scope.launch {
            runCatching { AuthNetwork.shared().revokeToken(revokeBearer) }
        }
        wipeTokenFieldsOnly()
        // Runs before the auth state is reset, so getUserId still returns the outgoing user and
        // that user's permission key is removed.
        clearPermissions()
        // Remove logged-in user data
        val remaining = repository.profiles.value.filterNot { profile -> profile.appId == appId }
        // The fallback is the first surviving profile in list order. storeSession appends
        // profiles, so this is the earliest one still stored.
        val fallback = remaining.firstOrNull()

        if (appId.isNotEmpty()) {
            secureStore.remove(credentialKey(appId))
            UserDefaults.shared().remove(credentialKey(appId))
        }
        UserDefaults.shared().remove("guest_user_id")
        // Flat pre-tenant keys are removed only when no other tenant's profile survives.
        if (remaining.isEmpty()) {
            UserDefaults.shared().remove("UserLoginDetails")
            UserDefaults.shared().remove("user_credentials")
        }
        // A purge failure is logged but does not stop logout.
        runCatching {
            StorageCleaner.purgeTenant(appId)
        }.onFailure { SeldaroLogger.e("AuthHandler", "logout: tenant purge failed", it) }
        repository.emitProfiles(remaining)
        // onLogout fires only when no profile remains. Falling back to another tenant does not
        // invoke it.
        if (fallback == null) {
            repository.emitAuthState(SeldaroUser())
            repository.emitIsLoggedIn(false)
            repository.emitAuthStateSeal(AuthState.Unauthenticated)
            repository.emitActiveAppId("")
            repository.emitSessionState(null)

            // Active tenant became "". Broadcast "" so non-flow sources drop cached state.
            TenantSwitchBroadcast.notify("")

            onLogout?.invoke()
            return
        }

        // The fallback switch happens later, under the mutex. Until then appId still names the
        // logged-out tenant and the tokens are empty.
        scope.launch {
            refreshMutex.withLock {
                SeldaroClientConfig.appId = fallback.appId
                accessToken = fallback.accessToken
                refreshToken = fallback.refreshToken
                tokenExpiresAt = fallback.expiresAt
                SeldaroClientConfig.tokenProvider = { accessToken }
                repository.emitAuthState(fallback.user)
                repository.emitIsLoggedIn(true)
                repository.emitAuthStateSeal(AuthState.Authenticated(fallback.user))
                repository.emitActiveAppId(fallback.appId)
                repository.emitSessionState(fallback)

                // Active tenant changed to fallback.appId; notify so non-flow sources rehydrate.
                TenantSwitchBroadcast.notify(fallback.appId)
                SeldaroLogger.d("AuthHandler", "logout: fell back to profile '${fallback.appId}'")
            }
        }
    }

    /**
     * Check if user is currently logged in
     */
    fun isLoggedIn(): Boolean = repository.isLoggedInValue()

    private fun readCredentialsJson(appId: String): String {
        val key = credentialKey(appId)
        val secure = secureStore.retrieve(key)
        if (!secure.isNullOrEmpty()) return secure
        // Fall back to the plaintext tier.
        return UserDefaults.shared().retrieve(key)
    }


    /** Three-state permission verdict used to render lock overlays. */
    sealed class Permissions {
        object Granted : Permissions()
        object Denied : Permissions()
        object UnknownYet : Permissions()
    }

    /**
     * Bearer-style permission check: **OWNER and ADMIN always return true**, otherwise
     * the `permission` value must appear (case-insensitively) in the API-provided permission list.
     * [Permissions.UnknownYet] is treated as not granted.
     */
    fun hasPermission(permission: String): Boolean = when (permissionState(permission)) {
        Permissions.Granted -> true
        Permissions.Denied -> false
        Permissions.UnknownYet -> false
    }

    /**
     * Three-state permission verdict (Granted / Denied / UnknownYet).
     *
     * **UnknownYet** is returned when the permission list has not yet been
     * loaded for the current user (cold-start / fetch failure). Callers that
     * render Lock overlays should treat UnknownYet as "hide the lock until
     * permissions resolve", NOT as Denied.
     */
    fun permissionState(permission: String): Permissions {
        // No resolvable user gives Denied, not UnknownYet.
        val user = getCurrentUserSilently() ?: return Permissions.Denied

        // 1. Owner/Admin bypass.
        if (user.roleType.equals("OWNER", ignoreCase = true) ||
            user.roleType.equals("ADMIN", ignoreCase = true)
        ) {
            return Permissions.Granted
        }


        // An empty cached list is not trusted. It falls through to storage and a new fetch.
        if (permissionsCacheUserId == user.id && cachedPermissions.isNotEmpty()) {
            return resolveFromCache(permission, user)
        }

        // Try to load from UserDefaults (offline support)
        val stored = UserDefaults.shared().retrieve(permissionKey(user.id))
        if (stored.isNotEmpty()) {
            try {
                cachedPermissions = json.decodeFromString<List<String>>(stored)
                permissionsCacheUserId = user.id
                permissionsLoaded = true
                permissionsFetchFailed = false
                return resolveFromCache(permission, user)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AuthHandler", "Failed to parse cached permissions: ${e.message}")
            }
        }

        // Trigger async fetch if not loaded
        scope.launch {
            fetchAndCachePermissions(user.id)
        }

        // If permissions have NEVER been successfully loaded for this user, return UnknownYet
        // instead of Denied. The caller decides whether to hide the lock.
        if (!permissionsLoaded) {
            SeldaroLogger.w(
                "AuthHandler",
                "Permissions not yet loaded for user ${user.id}; '$permission' state=UNKNOWN_YET " +
                    "(fetchFailed=$permissionsFetchFailed).",
            )
            return Permissions.UnknownYet
        }

        // Reached when a load succeeded earlier but nothing usable is cached for this user, for
        // example a fetch that returned an empty list.
        return Permissions.Denied
    }

    /**
     * True when the most recent [doFetchAndCachePermissions] threw.
     *
     * Callers that render Lock-overlaying UI should consult this so they prefer
     * showing the lock (when uncertain) over showing modules that may not be allowed.
     */
    fun permissionsLastFetchFailed(): Boolean = permissionsFetchFailed

    private fun resolveFromCache(permission: String, user: SeldaroUser): Permissions {
        // The match is exact apart from case: "orders.view" matches "ORDERS.VIEW" but not
        // "orders.view.all".
        val granted = cachedPermissions.any { it.equals(permission, ignoreCase = true) }
        if (!granted) {
            SeldaroLogger.w(
                "AuthHandler",
                "Access Denied: User ${user.id} (${user.roleType}) lacks '$permission'",
            )
            return Permissions.Denied
        }
        return Permissions.Granted
    }

    fun onPermissionsLoaded(permissions: List<String>) {
        updatePermissions(permissions)
    }

    fun updatePermissions(permissions: List<String>) {
        val user = getCurrentUserSilently()
        cachedPermissions = permissions
        // For a guest this is the guest id, while the per-user storage key below uses the resolved
        // user's id.
        permissionsCacheUserId = getUserId()
        permissionsLoaded = true
        permissionsFetchFailed = false
        try {
            val encoded = json.encodeToString(permissions)
            // The per-user key is written only when a user resolves. The legacy key is always
            // written.
            if (user != null) {
                UserDefaults.shared().store(permissionKey(user.id), encoded)
            }
            // Legacy key
            UserDefaults.shared().store("user_permissions", encoded)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "Failed to cache permissions: ${e.message}")
        }
        // Push the new permissions to subscribers.
        repository.emitPermissions(permissions)
    }

    /** Clear any cached permissions (called during logout). */
    fun clearPermissions() = clearPermissions(SeldaroClientConfig.appId, getUserId())

    private fun clearPermissions(appId: String, userId: String) {
        cachedPermissions = emptyList()
        permissionsCacheUserId = ""
        permissionsLoaded = false
        permissionsFetchFailed = false
        // The per-user key is removed only when both parts are known, because an empty part would
        // address a different key.
        if (appId.isNotEmpty() && userId.isNotEmpty()) {
            UserDefaults.shared().remove("permissions_${appId}_$userId")
        }
        UserDefaults.shared().remove("user_permissions")
        // Emit empty list so permission-gated subscribers see the cleared state
        // instead of keeping stale grants from the previous session.
        repository.emitPermissions(emptyList())
    }

    /**
     * Background permission fetch.
     *
     * On success, clears the fetch-failed flag.
     * On failure, sets `permissionsFetchFailed = true`; lock-bearing UI may
     * surface a "permissions couldn't be confirmed" inline note.
     */
    private suspend fun fetchAndCachePermissions(userId: String) {
        try {
            doFetchAndCachePermissions(userId)
            permissionsFetchFailed = false
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            permissionsFetchFailed = true
            SeldaroLogger.e(
                "AuthHandler",
                "fetchAndCachePermissions failed for $userId (state=UNKNOWN_YET): ${e.message}",
                e,
            )
        }
    }

    /**
     * To be overridden/implemented to fetch permissions from server and call updatePermissions
     * Throw on fetch failure so [permissionsFetchFailed] gets set.
     */
    private suspend fun doFetchAndCachePermissions(userId: String) {
        SeldaroLogger.d("AuthHandler", "doFetchAndCachePermissions: Override to fetch from server for user $userId")
        // getOrThrow makes a failed call set permissionsFetchFailed. A null payload becomes an
        // empty list and still counts as loaded.
        val response = UserPermissionNetwork.shared().retrieveAsync(RetrieveUserPermissionRequest(userId = userId)).getOrThrow()
        updatePermissions(response.payload.orEmpty())
    }

    /**
     * Ensure token is valid before making authenticated requests.
     * This helper can be called manually or relies on the Http Interceptor which catches 401s reactively.
     */
    suspend fun ensureValidToken() {
        // With neither token there is nothing to refresh.
        if (accessToken.isEmpty() && refreshToken.isEmpty()) return

        // Proactive refresh: if the access token expires within 5 minutes
        val shouldRefresh = isTokenExpiringSoon()

        if (shouldRefresh && refreshToken.isNotEmpty()) {
            refreshMutex.withLock {
                // Double-check: token might have been refreshed by another concurrent call
                // while we waited for the lock
                val stillNeedsRefresh = isTokenExpiringSoon()
                if (stillNeedsRefresh) {
                    attemptTokenRefresh()
                }
            }
        }
    }

    /**
     * Checks if the stored access token expires within 5 minutes.
     * An unparseable expiry counts as expiring.
     */
    private fun isTokenExpiringSoon(): Boolean {
        // A missing expiry counts as still valid, so proactive refresh never runs without one.
        if (tokenExpiresAt.isEmpty()) return false
        // Parse as epoch millis (stored from expiresAt field in milliseconds)
        val expiryMillis = tokenExpiresAt.toLongOrNull() ?: return true
        val threshold = 5 * 60 * 1000L // 5 minutes buffer
        // An expiry 1,000,000 ms ahead (about 16.7 minutes) gives false. One 200,000 ms ahead, or
        // already past, gives true.
        return expiryMillis - Clock.System.now().toEpochMilliseconds() < threshold
    }

    /**
     * Check login state on app launch.
     * Loads tokens from secure storage and restores the session from the stored credentials
     * for the current appId, or the guest state if a guest ID is stored.
     */

    fun checkIfLoggedIn() {
        // Load tokens from secure storage
        loadToken()

        // Read credentials from secure storage for the current appId.
        val appId = requireAppId()
        val credentials = readCredentialsJson(appId)
        if (credentials.isNotEmpty()) {
            SeldaroLogger.d("AuthHandler", "checkIfLoggedIn: credentials found (${credentials.length} chars)")
            // A parse failure resets state to signed out but leaves the stored JSON in place.
            val user = try {
                json.decodeFromString<SeldaroUser>(credentials)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AuthHandler", "checkIfLoggedIn: failed to parse stored credentials: ${e.message}", e)
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Unauthenticated)
                repository.emitSessionState(null)
                return
            }

            // Make sure the cached profiles set contains this entry so auth surfaces remain
            // stable across credential-reader sources.
            val existingProfiles = repository.profiles.value
            // An existing entry is kept as it is, even if its tokens differ from those just
            // loaded. A new entry is added only when missing.
            val activeProfile = existingProfiles.firstOrNull { it.appId == appId }
                ?: UserProfile(
                    appId = appId,
                    user = user,
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    expiresAt = tokenExpiresAt,
                ).also { repository.emitProfiles(existingProfiles + it) }

            repository.emitAuthState(user)
            repository.emitIsLoggedIn(true)
            repository.emitAuthStateSeal(AuthState.Authenticated(user))
            repository.emitActiveAppId(appId)
            repository.emitSessionState(activeProfile)

            // Check if token needs refresh
            if (shouldRefreshToken()) {
                SeldaroLogger.d("AuthHandler", "Token needs refresh on app launch")
                scope.launch {
                    refreshMutex.withLock {
                        // The launch test uses a 24-hour window, but this uses 5 minutes. A token
                        // 2 hours from expiry passes shouldRefreshToken yet is not refreshed here.
                        if (isTokenExpiringSoon()) {
                            attemptTokenRefresh()
                        }
                    }
                }
            } else {
                SeldaroLogger.d("AuthHandler", "Token is still valid")
                // Update token to server if already available
                updateExistingTokenToServer(user.id)
            }
        } else {
            // check if we have a saved guest ID to restore guest state without call [continueAsGuest]
            val storedGuestId = UserDefaults.shared().retrieve("guest_user_id")
            if (storedGuestId.isNotEmpty()) {
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Guest(storedGuestId))
            } else {
                // Not logged in
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Unauthenticated)
            }
            repository.emitSessionState(null)
        }
    }

    /**
     * Decide whether the on-launch token check should kick off a refresh.
     *
     * Returns true when:
     *  - we have a refresh token but no access token
     *  - the stored expiry can't be parsed as epoch millis (defensive)
     *  - token expiry is within 24 hours (proactive refresh window)
     */
    private fun shouldRefreshToken(): Boolean {
        return try {
            // With an access token but no refresh token, refreshing is impossible, so the expiry
            // is not checked.
            if (accessToken.isEmpty()) return refreshToken.isNotEmpty()
            if (refreshToken.isEmpty()) return false
            if (tokenExpiresAt.isEmpty()) return false
            val expiryTime = tokenExpiresAt.toLongOrNull() ?: return true
            // Integer division truncates toward zero. 25.9 hours gives 25 and no refresh; 23.9
            // gives 23; half an hour past expiry gives 0, and all refresh.
            val hoursUntilExpiry = (expiryTime - Clock.System.now().toEpochMilliseconds()) / 3_600_000
            SeldaroLogger.d("AuthHandler", "shouldRefreshToken: Token expires in $hoursUntilExpiry hours")
            hoursUntilExpiry < 24
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("AuthHandler", "shouldRefreshToken: Error parsing expiry: ${e.message}")
            true
        }
    }

    /**
     * Get logged-in user from stored credentials
     * Returns null if not logged in
     */
    fun getLoggedInUser(): SeldaroUser? {
        val appId = requireAppId()
        val credJson = readCredentialsJson(appId)
        if (credJson.isNotEmpty()) {
            return try {
                val user = json.decodeFromString<SeldaroUser>(credJson)
                repository.emitAuthState(user)
                repository.emitIsLoggedIn(true)
                repository.emitAuthStateSeal(AuthState.Authenticated(user))
                // Push the parsed profile so subscribers stay populated.
                val profile = repository.profiles.value.firstOrNull { it.appId == appId }
                    ?: UserProfile(
                        appId = appId,
                        user = user,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        expiresAt = tokenExpiresAt,
                    )
                repository.emitSessionState(profile)
                // Ensure token is updated to server
                updateExistingTokenToServer(user.id)
                user
            } catch (e: SerializationException) {
                SeldaroLogger.e("AuthHandler", "getLoggedInUser: failed to parse stored credentials: ${e.message}", e)
                repository.emitAuthState(SeldaroUser())
                repository.emitIsLoggedIn(false)
                repository.emitAuthStateSeal(AuthState.Unauthenticated)
                repository.emitSessionState(null)
                null
            }
        } else {
            repository.emitAuthState(SeldaroUser())
            repository.emitIsLoggedIn(false)
            repository.emitAuthStateSeal(AuthState.Unauthenticated)
            repository.emitSessionState(null)
            return null
        }
    }

    /**
     * Get current user without forcing checkIfLoggedIn
     * Used internally to avoid circular calls
     */
    private fun getCurrentUserSilently(): SeldaroUser? {
        // Read-only: unlike ensureUser, nothing is emitted, so permission checks don't change auth
        // state.
        val inMemory = repository.getAuthStateValue()
        if (inMemory.id.isNotEmpty()) return inMemory
        val appId = SeldaroClientConfig.appId
        if (appId.isEmpty()) return null
        val credJson = readCredentialsJson(appId)
        if (credJson.isEmpty()) return null
        return try {
            json.decodeFromString<SeldaroUser>(credJson)
        } catch (e: SerializationException) {
            SeldaroLogger.e("AuthHandler", "getCurrentUserSilently: failed to parse stored credentials: ${e.message}", e)
            null
        }
    }

    /**
     * Re-check the login state, then hand the given device token to [DeviceHandler].
     */
    fun updateTokenToServer(token: String) {
        // Reruns the full launch check, including reloading tokens, before the device token is
        // handed over.
        checkIfLoggedIn()
        DeviceHandler.shared().setCurrentDeviceToken(token)
    }

    /**
     * Private method to update existing token to server without circular call
     */
    private fun updateExistingTokenToServer(userId: String) {
        val token = UserDefaults.shared().retrieve("fcm_token") // Firebase messaging token key
        // The device token is forwarded only when both a user and a stored token exist.
        if (userId.isNotEmpty() && token.isNotEmpty()) {
            DeviceHandler.shared().setCurrentDeviceToken(token)
        }
    }

    /** What triggered a token refresh. */
    private enum class RefreshTrigger {
        Proactive,
        ServerRejected,
    }

    companion object {
        fun shared(): AuthHandler {
            return SeldaroKoin.get<AuthHandler>()
        }
    }
}
