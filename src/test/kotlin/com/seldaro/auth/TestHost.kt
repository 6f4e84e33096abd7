package com.seldaro.auth

import com.seldaro.auth.di.authModule
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.AuthResult
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.SeldaroClientConfig
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.nio.file.Files
import java.nio.file.Path

/**
 * Does a host app's part for a test: storage in a fresh temporary directory, Koin started with
 * [authModule], the app id and the API base URL set. [relaunch] is the next launch of the same app:
 * new SDK objects over the same storage.
 */
class TestHost(val baseUrl: String = "", val appId: String = "app-test") {
    val dir: Path = Files.createTempDirectory("seldaro-test")

    init {
        // Set before the first launch, so nothing started by it can use directories other than
        // this test's own temporary ones.
        System.setProperty("seldaro.securestore.dir", dir.resolve("secure").toString())
        System.setProperty("seldaro.storage.dir", dir.resolve("storage").toString())
        launch()
    }

    private fun launch() {
        SeldaroClientConfig.appId = appId
        SeldaroConfig.shared().baseUrl = baseUrl
        startKoin { modules(authModule) }
    }

    fun relaunch() {
        // Koin holds one global context, and startKoin fails while one is running, so it is
        // stopped before launch starts it again.
        stopKoin()
        launch()
    }

    fun close() {
        stopKoin()
        // SeldaroClientConfig is global and outlives Koin. The token provider a session installed
        // is replaced so its bearer cannot reach the next test.
        SeldaroClientConfig.tokenProvider = { "" }
        dir.toFile().deleteRecursively()
    }
}

/** Polls [done] for up to 5 s. */
fun eventually(done: () -> Boolean) {
    // Absolute deadline. A condition already true returns at once, and polls run every 20 ms until
    // about 5 s have passed.
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met within 5 s" }
        Thread.sleep(20)
    }
}

/** Signs [email] up (when new) and in through the provider manager, as a host app does. */
fun signIn(email: String = "ada@example.com", password: String = "secret"): AuthResult = runBlocking {
    // Registering the provider each call lets signIn run without any other setup.
    AuthProviderManager.register(EmailPasswordProvider())
    // The result is ignored: for an email already registered the sign-up fails, and the sign-in
    // below still goes ahead.
    EmailPasswordProvider().signUp(mapOf("email" to email, "password" to password, "name" to "Ada"))
    // getOrThrow turns a failed sign-in into a failed test.
    AuthProviderManager.signIn(EmailPasswordProvider.PROVIDER_ID, mapOf("email" to email, "password" to password)).getOrThrow()
}
