package com.obvivo.app.net

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The staff API client against a local server, through the app's own calls. Under Robolectric, so
 * the coroutines' look-up of android.os.Build happens in the sandbox, not in the shared JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private var token: String? = null
    private var unauthorized = 0
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        server.start()
        // Set before the client below is created and cleared in tearDown, so no later test in the
        // JVM keeps this server's address.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/software2025/api/").toString())
        api = ApiClient(tokenProvider = { token }, onUnauthorized = { unauthorized++ })
    }

    @After
    fun tearDown() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        server.shutdown()
    }

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Returns the ApiException the block throws; a block that succeeds or throws anything else
     * fails the test with an AssertionError.
     */
    private fun failure(block: suspend () -> Unit): ApiException = runBlocking {
        runCatching { block() }.exceptionOrNull() as? ApiException ?: throw AssertionError("expected an ApiException")
    }

    @Test
    fun signInReturnsTheTokenAndABadPasswordGivesTheServersMessage() = runBlocking {
        reply(200, """{"success":true,"token":"tok-1","user":{"id":7,"name":"Asha"}}""")
        val result = api.login("asha", "secret", "Pixel")
        assertEquals("tok-1", result.token)
        assertEquals(7L, result.user.id)
        val request = server.takeRequest()
        assertEquals("/software2025/api/staff/login", request.path)
        assertNull(request.getHeader("Authorization"))
        assertTrue(request.body.readUtf8().contains("\"device_name\":\"Pixel\""))

        reply(401, """{"message":"Wrong username or password."}""")
        val error = failure { api.login("asha", "wrong", "Pixel") }
        assertEquals(401, error.code)
        assertEquals("Wrong username or password.", error.userMessage())
        // A 401 from sign-in means a wrong password, not an ended session, so the callback is not
        // run.
        assertEquals(0, unauthorized)
    }

    @Test
    fun unauthorizedOnAnAuthenticatedCallRunsTheCallback() {
        token = "dead"
        reply(401, "")
        val error = failure { api.me() }
        assertEquals("Bearer dead", server.takeRequest().getHeader("Authorization"))
        assertEquals(401, error.code)
        assertEquals("Your session has ended. Please sign in again.", error.message)
        assertEquals(1, unauthorized)
    }

    @Test
    fun failedBodiesGiveAReadableMessage() {
        token = "t"
        // With message null, the first entry under errors becomes the message.
        reply(422, """{"message":null,"errors":{"note":["A note is required.","Too short."]}}""")
        assertEquals("A note is required.", failure { api.addNote(5, "", null) }.message)

        reply(200, """{"success":false,"message":"Dashboards are switched off."}""")
        assertEquals("Dashboards are switched off.", failure { api.dashboards() }.message)

        // A 200 whose body is not JSON still fails, with the generic text rather than the raw
        // page.
        reply(200, "<html>proxy page</html>")
        val notJson = failure { api.syncCalls(buildJsonObject {}) }
        assertEquals("Unexpected response from the server. Please try again.", notJson.message)
        assertEquals(0, unauthorized)
    }

    @Test
    fun anUnreachableServerGivesAPlainMessage() = runBlocking {
        token = "t"
        // Stopping the server makes the connection itself fail. runCatching takes any exception
        // here, since this one need not be an ApiException.
        server.shutdown()
        val error = runCatching { api.dashboards() }.exceptionOrNull()!!
        assertTrue(error.userMessage().startsWith("Can't reach the server"))
    }
}
