/*
 * Tests account linking through AuthProviderManager against a stub. A GitHub sign-in is followed
 * by link, unlink, manualLink and autoLinkByEmail, and each step is checked with linkedProviders,
 * which lists provider ids in the order they were linked. The second test expects
 * IllegalStateException from every linking call when nobody is signed in. The launch check runs
 * while the fields are built, after the stub has started.
 */
package com.seldaro.auth.provider

import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.provider.AuthProviderManager.linkedProviders
import com.seldaro.stub.SeldaroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProviderLinkTest {
    private val stub = SeldaroStubServer().start()
    private val host = TestHost(stub.baseUrl).also { AuthHandler.shared().checkIfLoggedIn() }
    private val google = mapOf("idToken" to "g-1", "nonce" to "n")
    private val facebook = mapOf("accessToken" to "fb-1")

    init {
        // Registered in every test instance so that each provider id can be found by signIn and
        // link.
        listOf(GoogleProvider(), GitHubProvider(), FacebookProvider()).forEach(AuthProviderManager::register)
    }

    @AfterEach
    fun tearDown() { host.close(); stub.stop() }

    @Test
    fun `providers are linked to and unlinked from the signed-in account, never the last one`() = runBlocking {
        val user = AuthProviderManager.signIn("github", mapOf("accessToken" to "gh-1")).getOrThrow().userId
        // The link result already holds the account's full provider list.
        assertEquals(listOf("github", "google"), AuthProviderManager.link("google", google).getOrThrow().linkedProviders)
        // A Google sign-in with the linked token lands on the GitHub user's account.
        assertEquals(user, AuthProviderManager.signIn("google", google).getOrThrow().userId) // linked at the server
        AuthProviderManager.unlink("google").getOrThrow()
        assertEquals(listOf("github"), linkedProviders())
        AuthProviderManager.manualLink("facebook", facebook).getOrThrow()
        // Links google to the account that github owns, found by the email given.
        AuthProviderManager.autoLinkByEmail("gh@example.com", "github", "google", google).getOrThrow()
        // The order follows the links: github, then facebook, then google.
        assertEquals(listOf("github", "facebook", "google"), linkedProviders())
        AuthProviderManager.unlink("facebook").getOrThrow()
        assertTrue(AuthProviderManager.unlink("facebook").isFailure) // gone at the server too
        AuthProviderManager.unlink("google").getOrThrow()
        // github is now the only provider, so unlinking it fails and the list stays the same.
        assertTrue(AuthProviderManager.unlink("github").isFailure)
        assertEquals(listOf("github"), linkedProviders())
    }

    @Test
    fun `with no user signed in, link, unlink, autoLinkByEmail and manualLink fail`() = runBlocking {
        // Each call must fail with IllegalStateException because no user is signed in.
        for (result in listOf(
            AuthProviderManager.link("google", google),
            AuthProviderManager.unlink("google"),
            AuthProviderManager.autoLinkByEmail("a@example.com", "github", "facebook", facebook),
            AuthProviderManager.manualLink("facebook", facebook),
        )) assertInstanceOf(IllegalStateException::class.java, result.exceptionOrNull())
    }
}
