/*
 * Tests the user-permission network client against a local stub server, and against small servers
 * that give one fixed reply. The suspend "Async" calls return a Result, and the callback forms
 * pass the decoded response, or null on failure, to a lambda. The first test runs create, update,
 * delete and retrieve on one user and checks the list the server holds after each call. The second
 * test points SeldaroConfig's base URL at each fixed-reply server and checks that every call
 * reports the same ApiError.Server code and status.
 */
package com.seldaro.auth.access

import com.seldaro.auth.signIn
import com.seldaro.auth.TestHost
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.network.UserPermissionNetwork
import com.seldaro.auth.provider.AuthProviderManager
import com.seldaro.auth.provider.EmailPasswordProvider
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionRequest as Create
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionRequest as Delete
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionRequest as Retrieve
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionRequest as Update
import com.seldaro.stub.SeldaroStubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A local server answering every request with [status] and [body]; its base URL. */
internal fun replying(status: Int, body: String): Pair<HttpServer, String> {
    // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
        val bytes = body.toByteArray().also { ex.requestBody.readBytes() }
        // For this HttpServer, a length of -1 means no body and 0 means a chunked body, so an
        // empty reply must use -1.
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    // The server is started before it is returned, and the URL uses the port it actually bound.
    return server.apply { start() } to "http://127.0.0.1:${server.address.port}"
}

/** Launch check and sign-in, as a host app does; the user's id. */
internal fun signedIn(email: String): String = AuthHandler.shared().checkIfLoggedIn().let { signIn(email).userId }

class UserPermissionNetworkTest {
    /**
     * Each test instance starts its own stub, so no server state carries over from one test to the
     * next.
     */
    private val stub = SeldaroStubServer().start()
    private val host = TestHost(stub.baseUrl)
    private val net = UserPermissionNetwork.shared()

    /**
     * The host is closed before the stub it points at is stopped.
     */
    @AfterEach
    fun tearDown() { host.close(); stub.stop() }

    @Test
    fun `user permissions are created, updated, deleted and retrieved in both forms`() = runBlocking {
        val u = signedIn("ada@example.com")
        // Filled by the callback forms and read on the very next line, so each check relies on the
        // callback having run before the call returned.
        var seen: List<String>? = null
        assertEquals(listOf("a", "b"), net.createAsync(Create(u, listOf("a", "b"))).getOrThrow().payload)
        // Update replaces the whole set: ["a","b"] becomes ["c"].
        net.update(Update(u, listOf("c"))) { seen = it?.payload }
        assertEquals(listOf("c"), seen)
        // Create appends: ["c"] plus "d" gives ["c","d"].
        net.create(Create(u, listOf("d"))) { seen = it?.payload }
        assertEquals(listOf("c", "d"), seen)
        // Delete removes only the listed entries: ["c","d"] minus "c" leaves ["d"].
        assertEquals(listOf("d"), net.deleteAsync(Delete(u, listOf("c"))).getOrThrow().payload)
        net.delete(Delete(u, listOf("d"))) { seen = it?.payload }
        // Deleting the last entry leaves an empty list, not null.
        assertEquals(emptyList<String>(), seen)
        assertEquals(listOf("e"), net.updateAsync(Update(u, listOf("e"))).getOrThrow().payload)
        net.retrieve(Retrieve(u)) { seen = it?.payload }
        assertEquals(listOf("e"), seen)
        assertEquals(listOf("e"), net.retrieveAsync(Retrieve(u)).getOrThrow().payload)
    }

    @Test
    fun `an HTTP error, a blank body and an undecodable body map to their ApiError`() = runBlocking {
        val cases = listOf(
            Triple(403, """{"code":"forbidden","message":"Not yours"}""", "forbidden"),
            Triple(200, "", "empty_response"),
            Triple(200, "<html>oops</html>", "decode_error"),
        )
        // Each case gives a status, a body and the ApiError code that every call must report for
        // them.
        for ((status, body, code) in cases) {
            val (server, url) = replying(status, body)
            // The shared client reads this base URL, so every call below goes to the fixed-reply
            // server.
            SeldaroConfig.shared().baseUrl = url
            // A success, or any other error type, fails the cast and so fails the test.
            val errors = listOf(
                net.createAsync(Create("u", listOf("a"))), net.updateAsync(Update("u")),
                net.deleteAsync(Delete("u")), net.retrieveAsync(Retrieve("u")),
            ).map { it.exceptionOrNull() as ApiError.Server }
            for (e in errors) {
                assertEquals(code to status, e.code to e.httpStatus, "$status '$body'")
            }
            // Only the 403 body has a message, and it must reach every error unchanged.
            if (status == 403) assertTrue(errors.all { it.message == "Not yours" })
            val answers = mutableListOf<Any?>()
            net.create(Create("u")) { answers += it }; net.update(Update("u")) { answers += it }
            net.delete(Delete("u")) { answers += it }; net.retrieve(Retrieve("u")) { answers += it }
            // Every callback form reports each of these failures as null rather than as an error.
            assertEquals(List(4) { null }, answers)
            // Stopped at once, with no wait, before the next case binds a new server.
            server.stop(0)
        }
    }
}
