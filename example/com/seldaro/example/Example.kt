package com.seldaro.example

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.di.authModule
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.rest.SeldaroClientConfig
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import kotlin.system.exitProcess

/**
 * A host app's part, and no more: start Koin with the auth module, set the app id and the API base URL
 * (`-Dseldaro.api.baseUrl`, the local stand-in by default), check the kept session at launch, sign a new account
 * up and in, restore the session as the next launch would, print the user and log out.
 * Arguments: `[email] [password] [name]`.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val email = args.getOrElse(0) { "ada@example.com" }
    val password = args.getOrElse(1) { "correct horse" }
    val name = args.getOrElse(2) { "Ada Lovelace" }

    startKoin { modules(authModule) }
    SeldaroClientConfig.appId = "example-app"
    SeldaroConfig.shared().baseUrl = System.getProperty("seldaro.api.baseUrl", "http://127.0.0.1:8080")

    val auth = AuthHandler.shared()
    auth.checkIfLoggedIn() // at launch: restores a kept session and joins the session to the transport

    val provider = EmailPasswordProvider()
    AuthProviderManager.register(provider)
    provider.signUp(mapOf("email" to email, "password" to password, "name" to name)).getOrElse {
        println("Sign-up failed: ${it.message}")
    }
    val signedIn = AuthProviderManager.signIn(EmailPasswordProvider.PROVIDER_ID, mapOf("email" to email, "password" to password))
    if (signedIn.isFailure) {
        println("Sign-in failed: ${signedIn.exceptionOrNull()?.message}")
        exitProcess(1)
    }

    auth.checkIfLoggedIn()
    println("Signed in as: ${auth.getLoggedInUser()}")
    auth.logout()
    println("Logged out: isLoggedIn=${auth.isLoggedIn()}")
    stopKoin()
    exitProcess(0)
}
