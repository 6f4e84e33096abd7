package com.seldaro.auth.session

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.stub.SeldaroStubServer
import org.junit.jupiter.api.AfterEach

/** A host app against a fresh stand-in: launched (checkIfLoggedIn installs the transport hooks), email/password registered. */
abstract class StubSession {
    /**
     * JUnit 5 creates a new instance for each test method by default, so every test gets its own
     * in-memory server and port.
     */
    val stub = SeldaroStubServer().start()
    val host = TestHost(stub.baseUrl)
    val auth: AuthHandler get() = AuthHandler.shared()

    init {
        AuthHandler.shared().checkIfLoggedIn()
        AuthProviderManager.register(EmailPasswordProvider())
    }

    @AfterEach
    fun stopAll() { host.close(); stub.stop() }

}
