package com.seldaro.auth.session

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.AuthResult
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach

/** A host app against a fresh stand-in: launched (checkIfLoggedIn installs the transport hooks), email/password registered. */
abstract class StubSession {
    val stub = SeldaroStubServer().start()
    val host = TestHost(stub.baseUrl)
    val auth: AuthHandler get() = AuthHandler.shared()

    init {
        AuthHandler.shared().checkIfLoggedIn()
        AuthProviderManager.register(EmailPasswordProvider())
    }

    @AfterEach
    fun stopAll() { host.close(); stub.stop() }

    /** Signs up [email] (when new) and signs it in through the provider manager. */
    fun signIn(email: String = "ada@example.com"): AuthResult = runBlocking {
        EmailPasswordProvider().signUp(mapOf("email" to email, "password" to "secret", "name" to "Ada"))
        AuthProviderManager.signIn("email_password", mapOf("email" to email, "password" to "secret")).getOrThrow()
    }

    /** Polls [done] for up to 5 s. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }
}
