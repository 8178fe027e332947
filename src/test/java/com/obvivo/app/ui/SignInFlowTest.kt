package com.obvivo.app.ui

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvivo.app.AppGraph
import com.obvivo.app.MainActivity
import com.obvivo.app.data.AppPrefs
import com.obvivo.app.data.SecureStore
import com.obvivo.app.data.SessionManager
import com.obvivo.app.net.ApiClient
import com.obvivo.app.stubs.StandInDevice
import com.obvivo.app.update.AppUpdater
import com.obvivo.app.util.Perms
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Sign-in, the permissions screen and the SIM choice, from MainActivity on the stand-in device. */
@RunWith(AndroidJUnit4::class)
class SignInFlowTest {
    /**
     * An empty rule: start() launches the activity through ActivityScenario, after the server is
     * up.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * Appended on the server's thread and read by the test.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /** Once set, the server rejects every authenticated call, as when the token was revoked. */
    @Volatile private var expired = false
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.substringAfter("/api/")
                paths += path
                val auth = request.getHeader("Authorization")
                return when {
                    // The body is read only for sign-in. Only the password "secret" gets a token.
                    path == "staff/login" && request.body.readUtf8().contains("\"password\":\"secret\"") ->
                        json("""{"token":"t-1","user":$USER}""")
                    path == "staff/login" -> json("""{"message":"Wrong username or password."}""", 401)
                    // A call carrying a header is refused once expired, or with any token but t-1.
                    // Calls without a header go on to the routes below.
                    auth != null && (expired || auth != "Bearer t-1") -> json("""{"message":"Unauthenticated."}""", 401)
                    path == "staff/me" -> json("""{"user":$USER}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/software2025/api/").toString())
        // This path has no "/api/" and no route, so the update check gets a 404.
        System.setProperty(AppUpdater.MANIFEST_URL_PROPERTY, server.url("/none.json").toString())
        StandInDevice.install(app)
    }

    @After fun tearDown() {
        // A test may fail before start(), leaving no scenario to close.
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        System.clearProperty(AppUpdater.MANIFEST_URL_PROPERTY)
    }

    @Test fun signInSaysWhatIsWrongAndTheSessionOutlivesARestart() {
        start()
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("Enter your username and password.").assertExists()
        assertTrue("no request for empty fields", paths.isEmpty())

        rule.onNodeWithText("Username").performTextInput("asha")
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Wrong username or password.")

        rule.onNodeWithText("Password").performTextReplacement("secret")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Choose your work SIM")
        // A restart builds the session from storage again.
        val restarted = SessionManager(app, SecureStore(app), AppPrefs(app))
        assertEquals("t-1", restarted.token)
        assertEquals("asha", restarted.user?.username)
    }

    @Test fun choosingASimAndALineSavesItAndALater401SignsOutWithTheNoticeOnce() {
        start()
        signIn()
        waitFor("SIM 1 · Work")
        rule.onNodeWithText("SIM 1 · Work").performClick()
        val link = "These are my calls on the selected SIM (only tick if you are sure)"
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(link))
        // Only the line no SIM owns can be linked.
        rule.onAllNodesWithText(link).assertCountEquals(1)
        rule.onNodeWithText(link).performClick()
        rule.onNodeWithText("Track SIM 1 · Work").performClick()

        val sim = AppGraph.prefs.trackedSim!!
        assertEquals(StandInDevice.SIM1_SUB_ID, sim.subscriptionId)
        assertTrue(StandInDevice.SIM1_ACCOUNT in sim.identifiers)
        // The other SIM's account must not be tracked in any form.
        assertTrue(StandInDevice.SIM2_ACCOUNT !in sim.allIds)
        assertEquals(setOf(StandInDevice.UNKNOWN_ACCOUNT), sim.linkedAccountIds)
        assertEquals(2, sim.simCount)
        waitFor("Calls")

        expired = true
        // Opening Calls makes an authenticated call, and its 401 signs the user out.
        rule.onNodeWithText("Calls").performClick()
        val notice = "Your session ended. Please sign in again."
        waitFor(notice)
        // The notice is taken from the state once shown, so it lives only on screen.
        assertNull(AppGraph.session.state.value.notice)
        // After the activity is recreated, the notice already taken must not come back.
        scenario.recreate()
        waitFor("Sign in")
        rule.onAllNodesWithText(notice).assertCountEquals(0)
    }

    @Test fun permissionsScreenAsksThenPointsToSettingsAndLetsTheUserOnOnceGranted() {
        // Everything the app asks for starts denied.
        shadowOf(app).denyPermissions(*Perms.REQUIRED, *OPTIONAL)
        start()
        signIn()
        waitFor("Allow call tracking")
        rule.onNodeWithText("Allow").performClick()
        answerPermissionRequest()
        // Denied with no rationale: Android won't ask again, so the settings are offered.
        rule.onNodeWithText("Open app settings").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)

        // The call and notification permissions stay denied: the required pair lets the user on.
        rule.onNodeWithText("Ask again").performClick()
        // Only the required pair is granted before the app's request is answered.
        shadowOf(app).grantPermissions(*Perms.REQUIRED)
        answerPermissionRequest()
        waitFor("Choose your work SIM")
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    private fun signIn() {
        rule.onNodeWithText("Username").performTextInput("asha")
        rule.onNodeWithText("Password").performTextInput("secret")
        rule.onNodeWithText("Sign in").performClick()
    }

    /** Answers the app's last permission request with what the device grants, checking what it asked. */
    private fun answerPermissionRequest() {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Every request asks for all four at once, the required pair first.
            assertArrayEquals(Perms.REQUIRED + OPTIONAL, request.requestedPermissions)
            // As the system does when its dialog closes, so the next request is not refused.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray(),
            )
        }
        rule.waitForIdle()
    }

    /**
     * Waits up to 10 seconds, then fails the test.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    private companion object {
        /** Asked for with the required pair: call back on the tracked SIM, the signed-out notification. */
        val OPTIONAL = arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        const val USER = """{"id":7,"username":"asha","name":"Asha Rao","role":"Agent","branch":"North"}"""
    }
}
