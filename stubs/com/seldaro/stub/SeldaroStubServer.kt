// A stand-in for the Seldaro API (the REST sign-in service and its OIDC issuer), used by the SDK's
// tests and the example. It is NOT the real service: state lives in memory only, with no persistence,
// no rate limits and no hardening. Codes and tokens it would send by SMS or email are printed to its
// console and can be read back through its test hooks.
package com.seldaro.stub

import com.seldaro.auth.provider.PasskeyAuthenticateRequest
import com.seldaro.auth.provider.PasskeyChallengeRequest
import com.seldaro.auth.provider.PasskeyChallengeResponse
import com.seldaro.auth.provider.PasskeyRegisterRequest
import com.seldaro.auth.provider.SendMagicLinkRequest
import com.seldaro.auth.provider.SendMagicLinkResponse
import com.seldaro.auth.provider.UnlinkResponse
import com.seldaro.auth.provider.VerifyMagicLinkRequest
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionRequest
import com.seldaro.core.feature.admin.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.AuthCredentials
import com.seldaro.core.feature.auth.network.AuthRequest
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.feature.auth.network.CheckAccountRequest
import com.seldaro.core.feature.auth.network.CompleteTwoFactorRequest
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.auth.network.LanguageResponse
import com.seldaro.core.feature.auth.network.LinkRequest
import com.seldaro.core.feature.auth.network.LoginRequest
import com.seldaro.core.feature.auth.network.PasswordResetResponse
import com.seldaro.core.feature.auth.network.RefreshTokenRequest
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpRequest
import com.seldaro.core.feature.auth.network.SendPasswordResetOtpResponse
import com.seldaro.core.feature.auth.network.SetPasswordRequest
import com.seldaro.core.feature.auth.network.SetPasswordResponse
import com.seldaro.core.feature.auth.network.ToggleTwoFactorRequest
import com.seldaro.core.feature.auth.network.ToggleTwoFactorResponse
import com.seldaro.core.feature.auth.network.TwoFactorChallenge
import com.seldaro.core.feature.auth.network.UnlinkRequest
import com.seldaro.core.feature.auth.network.UpdateFCMTokenRequest
import com.seldaro.core.feature.auth.network.UpdateFCMTokenResponse
import com.seldaro.core.feature.auth.network.VerifyPasswordRequest
import com.seldaro.core.feature.auth.network.VerifyPasswordResetOtpRequest
import com.seldaro.core.feature.compliance.model.ConsentRecord
import com.seldaro.core.feature.compliance.model.DataDeletionRecord
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.GrantConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceCreateResponse
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceDeleteResponse
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveResponse
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.feature.device.network.DeviceUpdateResponse
import com.seldaro.core.feature.locale.Localization
import com.seldaro.core.feature.otp.network.SendOtpEmailRequest
import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse
import com.seldaro.core.network.AppJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random

private const val SUCCESS = "SUCCESS"

/**
 * The stand-in server, on 127.0.0.1 (`port` 0 picks a free port). [baseUrl] is both the REST base
 * URL and the OIDC issuer. Every error body is `{"code": …, "message": …}`.
 *
 * Mobile numbers are keyed as `dialCode + mobile` exactly as the SDK sends them (e.g. "+44" and
 * "7700900123" → "+447700900123"): that is the key of [lastOtp] for SMS codes; email codes (email OTP
 * and password reset) are keyed by the email.
 */
class SeldaroStubServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { handle(it) } }
    private val pool = Executors.newCachedThreadPool()
    private val oidc = StubOidc(this)

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /** Lifetime of the access tokens it issues; a session's `expiresAt` is now + this. */
    @Volatile var accessTokenTtlMillis: Long = 3_600_000

    /** How many refreshes were served. */
    val refreshCount: Int get() = synchronized(this) { refreshes }

    fun start(): SeldaroStubServer = apply { http.executor = pool; http.start() }

    fun stop() { http.stop(0); pool.shutdownNow() }

    // ── Test hooks: what it "sent" ──
    /** The last SMS OTP for `dialCode + mobile`, or the last email OTP / password-reset code for an email. */
    fun lastOtp(target: String): String = sent("otp:$target")
    fun lastMagicLinkToken(email: String): String = sent("link:$email")
    fun lastTwoFactorCode(challengeId: String): String = sent("2fa:$challengeId")

    /** From now on the server refuses [token] with 401 `token_expired`. */
    fun expireAccessToken(token: String) {
        synchronized(this) { checkNotNull(access[token]) { "The stub did not issue access token $token" }.expiresAt = 0 }
    }

    private fun sent(key: String) = synchronized(this) { sentCodes[key] } ?: error("The stub issued nothing for $key")

    // ── State ──
    internal class Account(val id: String, var name: String, var email: String, var mobile: String, var dialCode: String, var password: String) {
        var twoFactor = false
        val providers = linkedSetOf<String>()
        fun user() = SeldaroUser(id = id, name = name, mobile = mobile, email = email.ifEmpty { null }, roleType = "USER")
    }
    private class Access(val userId: String, var expiresAt: Long)
    private class Refresh(val userId: String, val accessToken: String, var spent: Boolean = false)
    private class Signup(val mobile: String = "", val dialCode: String = "", val email: String = "")

    private val accounts = linkedMapOf<String, Account>()
    private val access = mutableMapOf<String, Access>()
    private val refreshTokens = mutableMapOf<String, Refresh>()
    private var refreshes = 0
    private val signups = mutableMapOf<String, Signup>()          // signup token → what was verified
    private val sentCodes = mutableMapOf<String, String>()        // what the hooks read
    private val smsOtps = mutableMapOf<String, Pair<String, String>>() // otpId → (dialCode+mobile, code)
    private val emailOtps = mutableMapOf<String, String>()        // email → code
    private val resetCodes = mutableMapOf<String, String>()       // email → code
    private val verifiedMobiles = mutableSetOf<String>()          // dialCode+mobile with a verified OTP, for AUTHENTICATE
    private val challenges = mutableMapOf<String, Pair<String, String>>() // 2FA challengeId → (userId, code)
    private val magicLinks = mutableMapOf<String, String>()       // email → token
    private val passkeyChallenges = mutableMapOf<Pair<String, String>, String>()
    private val passkeys = mutableMapOf<String, String>()         // credentialId → userId
    private val external = mutableMapOf<String, String>()         // "<provider>:<token>" → userId
    private val devices = linkedMapOf<String, Device>()
    private val permissions = mutableMapOf<String, MutableList<String>>()
    private val consents = linkedMapOf<Triple<String, String, String>, ConsentRecord>() // (userId, appId, type)
    private val deletions = mutableMapOf<String, MutableList<DataDeletionRecord>>()
    private val languages = mapOf(
        "en" to mapOf("welcome" to "Welcome", "sign_in" to "Sign in"),
        "fr" to mapOf("welcome" to "Bienvenue", "sign_in" to "Se connecter"),
    )

    // ── Helpers ──
    private fun byEmail(email: String) = accounts.values.firstOrNull { it.email.isNotEmpty() && it.email.equals(email, ignoreCase = true) }
    private fun byMobile(key: String) = accounts.values.firstOrNull { it.mobile.isNotEmpty() && it.dialCode + it.mobile == key }
    internal fun account(id: String) = accounts.getValue(id)

    internal fun newAccount(name: String, email: String = "", mobile: String = "", dialCode: String = "", password: String = "", provider: String): Account {
        if (email.isNotEmpty() && byEmail(email) != null) throw Fail(409, "account_exists", "An account with email $email exists")
        if (mobile.isNotEmpty() && byMobile(dialCode + mobile) != null) throw Fail(409, "account_exists", "An account with mobile $dialCode$mobile exists")
        return Account("usr_${UUID.randomUUID()}", name, email, mobile, dialCode, password).also { accounts[it.id] = it; it.providers += provider }
    }

    /** The account signed in at `/oauth/authorize`: the `login_hint` email's (created if new), else a default user. */
    internal fun oidcUser(hint: String): Account {
        val email = hint.ifEmpty { "seldaro.user@example.com" }
        return (byEmail(email) ?: newAccount(email.substringBefore('@'), email = email, provider = "seldaro")).also { it.providers += "seldaro" }
    }

    internal fun session(a: Account, newUser: Boolean = false): AuthResponse {
        val token = newToken("at_"); val refresh = newToken("rt_")
        val expiresAt = System.currentTimeMillis() + accessTokenTtlMillis
        access[token] = Access(a.id, expiresAt)
        refreshTokens[refresh] = Refresh(a.id, token)
        return AuthResponse(SUCCESS, "Signed in", a.user(), token, refresh, expiresAt.toString(), isNewUser = newUser)
    }

    /** A session, or a two-factor challenge (no tokens) while the account has two-factor on. */
    private fun signIn(a: Account): AuthResponse {
        if (!a.twoFactor) return session(a)
        val id = newToken("tfa_")
        challenges[id] = a.id to send("2fa:$id", code(), "two-factor code for ${a.email.ifEmpty { a.dialCode + a.mobile }} (challenge $id)")
        return AuthResponse(SUCCESS, "Two-factor code sent", twoFactorChallenge = TwoFactorChallenge(id, "EMAIL"))
    }

    private fun liveUser(token: String?): Account? =
        token?.let(access::get)?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { accounts[it.userId] }

    /** The bearer's account; 401 when the access token is missing, unknown, revoked or expired. */
    private fun Call.me(): Account {
        val s = bearer?.let(access::get) ?: throw Fail(401, "invalid_token", "Missing, unknown or revoked access token")
        if (s.expiresAt <= System.currentTimeMillis()) throw Fail(401, "token_expired", "Access token expired")
        return accounts.getValue(s.userId)
    }

    private fun sameUser(a: Account, userId: String) {
        if (userId != a.id) throw Fail(403, "forbidden", "userId $userId is not the signed-in user")
    }

    private fun send(key: String, value: String, what: String): String {
        sentCodes[key] = value
        println("[seldaro-stub] $what: $value")
        return value
    }

    private fun otpVerified(a: Account?, signup: Signup): VerifyOtpResponse {
        if (a == null) {
            val token = newToken("st_").also { signups[it] = signup }
            return VerifyOtpResponse(SUCCESS, "OTP verified; new user", success = true, verified = true, isNewUser = true, token = token)
        }
        val s = session(a)
        return VerifyOtpResponse(SUCCESS, "OTP verified", success = true, verified = true, payload = s.payload, token = s.token, refreshToken = s.refreshToken, expiresAt = s.expiresAt)
    }

    private fun <T> page(list: List<T>, page: Int, limit: Int) = if (limit <= 0) list else list.drop((page.coerceAtLeast(1) - 1) * limit).take(limit)

    // ── Routes ──
    private val routes = HashMap<String, Call.() -> Reply>()
    private fun route(path: String, handler: Call.() -> Reply) { routes[path] = handler }

    init {
        // Accounts and sessions
        route("/api/auth/REGISTER") {
            val b = obj()
            // A signup token (from VERIFY_OTP) registers what it verified; a live access token or none is ignored.
            val signup = bearer?.let { t -> signups.remove(t) ?: if (liveUser(t) != null) null else throw Fail(401, "invalid_token", "Unknown signup token") }
            val a = when {
                signup != null -> newAccount(b.str("name"), signup.email, signup.mobile, signup.dialCode, b.str("password"),
                    if (signup.mobile.isNotEmpty()) "phone_otp" else "email_password")
                b.str("email").isNotEmpty() -> {
                    if (b.str("password").isEmpty()) throw Fail(400, "bad_request", "password is required")
                    newAccount(b.str("name"), email = b.str("email"), password = b.str("password"), provider = "email_password")
                }
                b.str("mobile").isNotEmpty() -> newAccount(b.str("name"), mobile = b.str("mobile"), dialCode = b.str("dialCode"), provider = "phone_otp")
                else -> throw Fail(400, "bad_request", "email or mobile is required")
            }
            ok(session(a, newUser = true))
        }
        route("/api/auth/LOGIN_EMAIL") {
            val r = read<LoginRequest>()
            val a = byEmail(r.email)?.takeIf { it.password.isNotEmpty() && it.password == r.password }
                ?: throw Fail(401, "invalid_credentials", "Wrong email or password")
            ok(signIn(a))
        }
        route("/api/auth/AUTHENTICATE") {
            val key = read<AuthRequest>().let { it.dialCode + it.mobile }
            if (!verifiedMobiles.remove(key)) throw Fail(401, "invalid_credentials", "Verify an OTP for $key first")
            ok(signIn(byMobile(key) ?: throw Fail(404, "account_not_found", "No account for $key")))
        }
        route("/api/auth/CHECK_ACCOUNT") {
            val r = read<CheckAccountRequest>()
            val a = if (r.email.isNotEmpty()) byEmail(r.email) else byMobile(r.dialCode + r.mobile)
            ok(AuthResponse(SUCCESS, if (a != null) "Account exists" else "No account", a?.user(), isNewUser = a == null))
        }
        route("/api/auth/GET_USER") {
            me()
            val userId = read<GetUserRequest>().userId
            ok(GetUserResponse(SUCCESS, "OK", (accounts[userId] ?: throw Fail(404, "account_not_found", "No user $userId")).user()))
        }
        route("/api/auth/UPDATE_PROFILE") {
            val a = me(); val r = read<UpdateUserProfileRequest>()
            if (r.userId.isNotEmpty()) sameUser(a, r.userId)
            if (r.email.isNotEmpty() && byEmail(r.email).let { it != null && it !== a }) throw Fail(409, "account_exists", "An account with email ${r.email} exists")
            if (r.name.isNotEmpty()) a.name = r.name
            if (r.email.isNotEmpty()) a.email = r.email
            if (r.mobile.isNotEmpty()) a.mobile = r.mobile
            ok(AuthResponse(SUCCESS, "Profile updated", a.user()))
        }
        route("/api/auth/VERIFY_PASSWORD") {
            val a = me()
            // 403, not 401: a wrong password must not look like a rejected session to the client.
            if (a.password.isEmpty() || a.password != read<VerifyPasswordRequest>().password) throw Fail(403, "invalid_credentials", "Wrong password")
            ok(AuthResponse(SUCCESS, "Password verified", a.user()))
        }
        route("/api/auth/SET_PASSWORD") {
            val a = me(); val password = read<SetPasswordRequest>().password
            if (password.isEmpty()) throw Fail(400, "bad_request", "password is required")
            a.password = password
            ok(SetPasswordResponse(SUCCESS, "Password set"))
        }
        route("/api/auth/UPDATE_FCM_TOKEN") {
            val a = me(); val r = read<UpdateFCMTokenRequest>()
            val id = r.deviceId.ifEmpty { newToken("dev_") }
            devices[id] = (devices[id] ?: Device(id = id, userId = r.userId.ifEmpty { a.id })).copy(fcmToken = r.fcmToken, token = r.fcmToken)
            ok(UpdateFCMTokenResponse(SUCCESS, "Token updated"))
        }
        route("/api/auth/REFRESH_TOKEN") {
            val r = refreshTokens[read<RefreshTokenRequest>().refreshToken] ?: throw Fail(401, "invalid_token", "Unknown refresh token")
            if (r.spent) throw Fail(401, "token_revoked", "Refresh token already used or revoked")
            r.spent = true
            refreshes++
            ok(session(account(r.userId)))
        }
        route("/api/auth/REVOKE_TOKEN") {
            val token = bearer ?: throw Fail(401, "invalid_token", "Missing access token")
            access.remove(token) ?: throw Fail(401, "invalid_token", "Unknown or revoked access token")
            refreshTokens.values.filter { it.accessToken == token }.forEach { it.spent = true }
            ok(mapOf("status" to SUCCESS, "message" to "Token revoked"))
        }
        route("/api/auth/RETRIEVE_ALL_LANGUAGE") {
            val code = read<LanguageRequest>().code
            ok(LanguageResponse(SUCCESS, "OK", languages[code]?.let { Localization(code, it) }))
        }

        // Passwords and two-factor
        route("/api/v1/auth/password-reset/send") {
            val email = read<SendPasswordResetOtpRequest>().email
            byEmail(email) ?: throw Fail(404, "account_not_found", "No account for $email")
            resetCodes[email] = send("otp:$email", code(), "password-reset code for $email")
            ok(SendPasswordResetOtpResponse(SUCCESS, "Reset code sent"))
        }
        route("/api/v1/auth/password-reset/verify") {
            val r = read<VerifyPasswordResetOtpRequest>()
            if (r.otp.isEmpty() || resetCodes[r.email] != r.otp) throw Fail(400, "invalid_code", "Wrong or used reset code")
            if (r.newPassword.isEmpty()) throw Fail(400, "bad_request", "newPassword is required")
            resetCodes.remove(r.email)
            byEmail(r.email)!!.password = r.newPassword
            ok(PasswordResetResponse(SUCCESS, "Password reset"))
        }
        route("/api/v1/auth/2fa/toggle") {
            val a = me()
            a.twoFactor = read<ToggleTwoFactorRequest>().enabled
            ok(ToggleTwoFactorResponse(SUCCESS, "Two-factor " + if (a.twoFactor) "enabled" else "disabled"))
        }
        route("/api/v1/auth/2fa/complete") {
            val r = read<CompleteTwoFactorRequest>()
            val (userId, code) = challenges[r.challengeId] ?: throw Fail(401, "invalid_code", "Unknown two-factor challenge")
            if (code != r.code) throw Fail(401, "invalid_code", "Wrong two-factor code")
            challenges.remove(r.challengeId)
            ok(session(account(userId)))
        }

        // OTP by SMS and email
        route("/api/otp/SEND_OTP") {
            val r = read<SendOtpRequest>()
            if (r.mobile.isEmpty()) throw Fail(400, "bad_request", "mobile is required")
            val otpId = newToken("otp_"); val key = r.dialCode + r.mobile
            smsOtps[otpId] = key to send("otp:$key", code(), "SMS OTP for $key (otpId $otpId)")
            ok(SendOtpResponse(SUCCESS, "OTP sent", otpId))
        }
        route("/api/otp/VERIFY_OTP") {
            val r = read<VerifyOtpRequest>()
            val key = r.dialCode + r.mobile
            if (r.otp.isEmpty() || smsOtps[r.otpId] != (key to r.otp)) return@route ok(VerifyOtpResponse("FAILED", "Wrong or used OTP"))
            smsOtps.remove(r.otpId)
            verifiedMobiles += key
            ok(otpVerified(byMobile(key), Signup(mobile = r.mobile, dialCode = r.dialCode)))
        }
        route("/api/otp/send-otp-email") {
            val email = read<SendOtpEmailRequest>().email
            if (email.isEmpty()) throw Fail(400, "bad_request", "email is required")
            emailOtps[email] = send("otp:$email", code(), "email OTP for $email")
            ok(SendOtpResponse(SUCCESS, "OTP sent", newToken("otp_")))
        }
        route("/api/otp/verify-otp-email") {
            val r = read<VerifyOtpEmailRequest>()
            if (r.otp.isEmpty() || emailOtps[r.email] != r.otp) return@route ok(VerifyOtpResponse("FAILED", "Wrong or used OTP"))
            emailOtps.remove(r.email)
            ok(otpVerified(byEmail(r.email), Signup(email = r.email)))
        }

        // Magic link and passkeys
        route("/api/v1/auth/magic-link/send") {
            val email = read<SendMagicLinkRequest>().email
            if (email.isEmpty()) throw Fail(400, "bad_request", "email is required")
            magicLinks[email] = send("link:$email", newToken("ml_"), "magic-link token for $email")
            ok(SendMagicLinkResponse(SUCCESS, "Magic link sent"))
        }
        route("/api/v1/auth/magic-link/verify") {
            val r = read<VerifyMagicLinkRequest>()
            if (magicLinks[r.email] != r.token) throw Fail(401, "invalid_link", "Unknown or used magic link")
            magicLinks.remove(r.email)
            val existing = byEmail(r.email)
            val a = existing ?: newAccount(r.email.substringBefore('@'), email = r.email, provider = "email_magic_link")
            a.providers += "email_magic_link"
            ok(session(a, newUser = existing == null))
        }
        for (type in listOf("register", "authenticate")) route("/api/v1/auth/passkey/challenge/$type") {
            val r = read<PasskeyChallengeRequest>()
            ok(PasskeyChallengeResponse(SUCCESS, "OK", newToken("ch_").also { passkeyChallenges[r.userId to r.type] = it }))
        }
        route("/api/v1/auth/passkey/register") {
            val r = read<PasskeyRegisterRequest>()
            if (r.credentialId.isEmpty()) throw Fail(400, "bad_request", "credentialId is required")
            if (r.credentialId in passkeys) throw Fail(409, "credential_exists", "Passkey ${r.credentialId} is already registered")
            // The signed-in user's, else the email's account, else a new one.
            val existing = liveUser(bearer) ?: r.email.takeIf { it.isNotEmpty() }?.let(::byEmail)
            val a = existing ?: newAccount(r.name.ifEmpty { "Passkey user" }, email = r.email, provider = "passkey")
            a.providers += "passkey"
            passkeys[r.credentialId] = a.id
            ok(session(a, newUser = existing == null))
        }
        route("/api/v1/auth/passkey/authenticate") {
            val userId = passkeys[read<PasskeyAuthenticateRequest>().credentialId] ?: throw Fail(401, "invalid_credentials", "Unknown passkey")
            ok(session(account(userId)))
        }

        // Social tokens are taken as they come: there is no provider to ask.
        for ((provider, field) in listOf("google" to "idToken", "apple" to "idToken", "github" to "accessToken", "facebook" to "accessToken")) {
            route("/api/v1/auth/$provider") {
                val b = obj(); val token = b.str(field)
                if (token.isEmpty()) throw Fail(400, "bad_request", "$field is required")
                val existing = external["$provider:$token"]?.let(accounts::get)
                val a = existing ?: newAccount(b.str("name").ifEmpty { "${provider.replaceFirstChar(Char::titlecase)} user" }, email = b.str("email"), provider = provider)
                external["$provider:$token"] = a.id
                a.providers += provider
                ok(session(a, newUser = existing == null))
            }
        }

        // Linked providers
        route("/api/auth/LINK") {
            val a = me(); val r = read<LinkRequest>()
            sameUser(a, r.userId)
            val provider = when (val c = r.credentials) {
                is AuthCredentials.Google -> "google".also { external["google:${c.idToken}"] = a.id }
                is AuthCredentials.GitHub -> "github".also { external["github:${c.accessToken}"] = a.id }
                is AuthCredentials.Facebook -> "facebook".also { external["facebook:${c.accessToken}"] = a.id }
                is AuthCredentials.Mobile -> "phone_otp".also { a.mobile = c.mobileNumber; a.dialCode = c.dialCode }
                is AuthCredentials.Email -> "email_password".also {
                    if (byEmail(c.email).let { o -> o != null && o !== a }) throw Fail(409, "account_exists", "Email ${c.email} belongs to another account")
                    if (c.email.isNotEmpty()) a.email = c.email
                    if (c.password.isNotEmpty()) a.password = c.password
                }
            }
            a.providers += provider
            ok(AuthResponse(SUCCESS, "Linked $provider", a.user()))
        }
        route("/api/auth/UNLINK") {
            val a = me(); val r = read<UnlinkRequest>()
            sameUser(a, r.userId)
            if (r.provider !in a.providers) throw Fail(404, "not_linked", "${r.provider} is not linked")
            if (a.providers.size <= 1) throw Fail(409, "last_provider", "Cannot unlink the only provider")
            a.providers -= r.provider
            external.entries.removeIf { it.key.startsWith("${r.provider}:") && it.value == a.id }
            ok(UnlinkResponse(SUCCESS, "Unlinked ${r.provider}"))
        }

        // Devices (update and FCM token upsert by id, generating one when empty)
        route("/api/device/RETRIEVE_DEVICE") {
            val a = me(); val userId = read<DeviceRetrieveRequest>().userId.ifEmpty { a.id }
            ok(DeviceRetrieveResponse(SUCCESS, "OK", devices.values.filter { it.userId == userId }))
        }
        route("/api/device/CREATE_DEVICE") {
            val a = me(); val r = read<DeviceCreateRequest>()
            val d = Device(id = newToken("dev_"), userId = r.userId.ifEmpty { a.id }, businessId = r.businessId, appType = r.appType,
                platform = r.platform, operatingSystem = r.operatingSystem, fcmToken = r.fcmToken, token = r.fcmToken)
            devices[d.id] = d
            ok(DeviceCreateResponse(SUCCESS, "Device created", d))
        }
        route("/api/device/UPDATE_DEVICE") {
            val a = me(); val r = read<DeviceUpdateRequest>()
            val id = r.id.ifEmpty { newToken("dev_") }
            val old = devices[id] ?: Device(id = id, userId = a.id)
            val d = old.copy(userId = r.userId.ifEmpty { old.userId }, businessId = r.businessId.ifEmpty { old.businessId },
                appType = r.appType.ifEmpty { old.appType }, platform = r.platform.ifEmpty { old.platform },
                operatingSystem = r.operatingSystem.ifEmpty { old.operatingSystem },
                fcmToken = r.fcmToken.ifEmpty { old.fcmToken }, token = r.fcmToken.ifEmpty { old.token })
            devices[id] = d
            ok(DeviceUpdateResponse(SUCCESS, "Device saved", d))
        }
        route("/api/device/DELETE_DEVICE") {
            me(); val r = read<DeviceDeleteRequest>()
            ok(DeviceDeleteResponse(SUCCESS, "Device deleted", devices.remove(r.deviceId) ?: throw Fail(404, "not_found", "No device ${r.deviceId}")))
        }

        // User permissions: every reply carries the user's resulting list
        fun permissionRoute(op: String, change: MutableList<String>.(List<String>) -> Unit) = route("/api/user-permission/user_permission.$op") {
            val a = me(); val r = read<UpdateUserPermissionRequest>()
            val list = permissions.getOrPut(r.userId.ifEmpty { a.id }) { mutableListOf() }
            list.change(r.permissions)
            ok(RetrieveUserPermissionResponse(SUCCESS, "OK", list.toList()))
        }
        permissionRoute("create") { given -> given.forEach { if (it !in this) add(it) } }
        permissionRoute("update") { given -> clear(); addAll(given.distinct()) }
        permissionRoute("delete") { given -> removeAll(given.toSet()) }
        permissionRoute("retrieve") { }

        // Compliance: consents per (user, app_id, consent_type), deletion requests per user
        for ((name, status) in listOf("GRANT_CONSENT" to "GRANTED", "REVOKE_CONSENT" to "REVOKED")) route("/api/compliance/$name") {
            val a = me(); val r = read<GrantConsentRequest>()
            if (r.consentType.isEmpty()) throw Fail(400, "bad_request", "consent_type is required")
            val key = Triple(a.id, r.appId, r.consentType)
            val record = ConsentRecord(consents[key]?.id ?: newToken("con_"), r.consentType, r.source, status)
            consents[key] = record
            ok(GrantConsentResponse(SUCCESS, "Consent $status", record))
        }
        route("/api/compliance/RETRIEVE_CONSENT") {
            val a = me(); val r = read<RetrieveConsentRequest>()
            val list = consents.filterKeys { (user, app, type) -> user == a.id && app == r.appId && (r.consentType.isEmpty() || type == r.consentType) }
            ok(RetrieveConsentResponse(SUCCESS, "OK", page(list.values.toList(), r.page, r.limit)))
        }
        route("/api/compliance/CREATE_DATA_DELETION") {
            val a = me()
            val record = DataDeletionRecord(newToken("del_"), read<CreateDataDeletionRequest>().reason, "PENDING")
            deletions.getOrPut(a.id) { mutableListOf() } += record
            ok(CreateDataDeletionResponse(SUCCESS, "Deletion requested", record))
        }
        route("/api/compliance/RETRIEVE_DATA_DELETION") {
            val a = me(); val r = read<RetrieveDataDeletionRequest>()
            ok(RetrieveDataDeletionResponse(SUCCESS, "OK", page(deletions[a.id].orEmpty(), r.page, r.limit)))
        }
        route("/api/compliance/CANCEL_DATA_DELETION") {
            val list = deletions[me().id] ?: mutableListOf(); val id = read<CancelDataDeletionRequest>().id
            val i = list.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw Fail(404, "not_found", "No deletion request $id")
            val record = list[i].copy(status = "CANCELLED").also { list[i] = it }
            ok(CancelDataDeletionResponse(SUCCESS, "Deletion cancelled", record))
        }

        // OIDC issuer
        route("/oauth/authorize") { oidc.authorize(query) }
        route("/oauth/token") { oidc.token(parseForm(raw)) }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            // Handlers are chosen by path alone, so any HTTP method reaches them, including
            // /oauth/token; an OAuth token endpoint as the standard defines it accepts only POST.
            val handler = routes[path] ?: throw Fail(404, "not_found", "No route ${ex.requestMethod} $path")
            val call = Call(parseForm(ex.requestURI.rawQuery.orEmpty()), ex.requestBody.readBytes().decodeToString(),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            synchronized(this) { call.handler() }
        } catch (f: Fail) {
            errorReply(f.status, f.code, f.message.orEmpty())
        } catch (e: IllegalArgumentException) { // includes undecodable JSON
            errorReply(400, "bad_request", e.message ?: "Malformed request")
        } catch (e: Exception) {
            errorReply(500, "server_error", e.toString())
        }
        ex.responseHeaders.set("Content-Type", "application/json")
        reply.location?.let { ex.responseHeaders.set("Location", it) }
        val bytes = reply.body.toByteArray()
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

// ── Plumbing shared with StubOidc ──
internal class Call(val query: Map<String, String>, val raw: String, val bearer: String?) {
    fun obj(): JsonObject = AppJson.json.parseToJsonElement(raw.ifBlank { "{}" }).jsonObject
}
internal class Reply(val status: Int, val body: String, val location: String? = null)
internal class Fail(val status: Int, val code: String, message: String) : Exception(message)

internal inline fun <reified T> Call.read(): T = AppJson.json.decodeFromString(raw.ifBlank { "{}" })
internal inline fun <reified T> ok(value: T) = Reply(200, AppJson.json.encodeToString(value))
internal fun errorReply(status: Int, code: String, message: String) =
    Reply(status, buildJsonObject { put("code", code); put("message", message) }.toString())

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
internal fun newToken(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")
internal fun code() = Random.nextInt(1_000_000).toString().padStart(6, '0')
internal fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
}

/** Starts the stand-in on port args[0] (default 8080) and runs until killed. */
fun main(args: Array<String>) {
    val server = SeldaroStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Seldaro stub API (a stand-in, not the real service) listening on ${server.baseUrl}")
}
