package com.seldaro.auth

import com.seldaro.auth.di.authModule
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.SeldaroClientConfig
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
        stopKoin()
        launch()
    }

    fun close() {
        stopKoin()
        SeldaroClientConfig.tokenProvider = { "" }
        dir.toFile().deleteRecursively()
    }
}
