package com.obvivo.app.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obvivo.app.AppGraph
import com.obvivo.app.MainActivity
import com.obvivo.app.net.ApiClient
import com.obvivo.app.stubs.StandInDevice
import com.obvivo.app.update.AppUpdater
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The staff server (a MockWebServer answering [routes] by "METHOD path", the query tried first;
 * "{web}" in a reply stands for the portal's https web root) and a signed-in app with a tracked SIM
 * on the stand-in device (its call log seeded when [seedCalls]), set up before MainActivity starts.
 */
class SignedInApp(private val seedCalls: Boolean) : ExternalResource() {
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /**
     * Runs before MainActivity launches, as the outer rule of each test's RuleChain.
     */
    override fun before() {
        val user = """{"id":7,"username":"asha","name":"Asha Rao","role":"Agent","branch":"North"}"""
        routes["POST staff/login"] = """{"token":"t-1","user":$user}"""
        routes["GET staff/me"] = """{"user":$user}"""
        routes["POST staff/calls/sync"] = """{"received":1,"stored":1}"""
        routes["POST staff/logout"] = """{"success":true}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val url = request.requestUrl!!
                val path = "${request.method} " + url.encodedPath.substringAfter("/api/")
                // The route with the query is tried first, then the path alone, so one entry can
                // answer every query.
                val body = url.query?.let { routes["$path?$it"] } ?: routes[path]
                // The port is known only after start(), so the web root is built per request.
                val web = "https://${server.hostName}:${server.port}/software2025"
                return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body.replace("{web}", web))
            }
        }
        server.start()
        // Set before AppGraph.init and the update check below, so both reach this server.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/software2025/api/").toString())
        System.setProperty(AppUpdater.MANIFEST_URL_PROPERTY, server.url("/software2025/api/update/ObviVo.json").toString())
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandInDevice.install(app, seedCalls)
        AppGraph.init(app)
        runBlocking {
            AppGraph.session.login("asha", "secret")
            AppUpdater.check(app, force = true) // no update: clears what another test left
        }
        val sims = AppGraph.sims.activeSims()
        // The first active SIM, with no linked lines and the device's real SIM count.
        AppGraph.prefs.saveTrackedSim(sims.first().toTracked(emptySet(), sims.size))
    }

    override fun after() {
        // Clearing the properties keeps the next test from inheriting this server's address.
        server.shutdown()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        System.clearProperty(AppUpdater.MANIFEST_URL_PROPERTY)
    }
}

/** Waits for a node with [text] to show up, then returns it. */
fun AndroidComposeTestRule<*, *>.waitFor(text: String) =
    waitUntil(5_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        .let { onNodeWithText(text) }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class CallsTabTest {
    // No calls in the phone's log: the resume sync uploads nothing, so it never reloads the list.
    private val staff = SignedInApp(seedCalls = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * staff is the outer rule: the server, sign-in and tracked SIM exist before the activity
     * starts, and the server outlives it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(staff).around(compose)

    /**
     * Today's date, the day the tab asks for when it opens.
     */
    private val today = LocalDate.now().toString()
    private val ravi = """{"id":41,"regno":"R-101","name":"Ravi Kumar","join_status":"Joined"}"""
    private val raviCall = """{"id":1,"direction":"incoming","phone":"9876543210","duration_seconds":65,
        "call_datetime":"$today 10:15:00","match_type":"student","student":$ravi}"""
    private val unknownMissed = """{"id":2,"direction":"missed","phone":"9123456780","call_datetime":"$today 09:00:00"}"""

    private fun serveDay() {
        val summary = """{"total":3,"incoming":1,"outgoing":1,"missed":1,"matched":2}"""
        // Page 1 points to page 2. Page 2 has no next_page, so the list ends there.
        staff.routes["GET staff/calls?date=$today&page=1"] =
            """{"summary":$summary,"calls":[$raviCall,$unknownMissed],"next_page":2}"""
        // Page 2 repeats call 2: the list must not show it twice (rows are keyed by id).
        staff.routes["GET staff/calls?date=$today&page=2"] = """{"summary":$summary,"calls":[$unknownMissed,
            {"id":3,"direction":"outgoing","phone":"9000000003","student":{"id":42,"name":"Meera Das"}}]}"""
    }

    private fun openCallsTab() {
        compose.onNodeWithText("Calls").performClick()
    }

    @Test
    fun dayListFiltersByChipAndLoadsMore() {
        serveDay()
        openCallsTab()
        compose.waitFor("Ravi Kumar")
        // The totals come from the summary, not from counting rows.
        compose.onNodeWithText("Total 3").assertExists()
        compose.onNodeWithText("Unknown number").assertExists()

        compose.onNodeWithText("Missed 1").performClick()
        compose.onNodeWithText("Unknown number").assertExists()
        compose.onNodeWithText("Ravi Kumar").assertDoesNotExist()

        // The first page holds no outgoing call: the footer still loads the next one.
        compose.onNodeWithText("Outgoing 1").performClick()
        compose.onNodeWithText("Load more").performClick()
        compose.waitFor("Meera Das")
        compose.onNodeWithText("Total 3").performClick()
        compose.onNodeWithText("Ravi Kumar").assertExists()
        compose.onNodeWithText("Unknown number").assertExists() // exactly one
        compose.onNodeWithText("Load more").assertDoesNotExist()
    }

    @Test
    fun callDetailShowsStudentSavesNoteAndCallsBackThroughDialer() {
        serveDay()
        staff.routes["GET staff/students/41"] =
            """{"student":{"id":41,"name":"Ravi Kumar","regno":"R-101","batch":"B-7"},"calls":[]}"""
        // dropLast(1) removes raviCall's closing brace, so note and outcome sit inside the call
        // object; "}}" then closes the call and the reply.
        staff.routes["POST staff/calls/1/note"] = """{"call":${raviCall.dropLast(1)},"note":"Asked about fees","outcome":"Connected"}}"""
        openCallsTab()
        compose.waitFor("Ravi Kumar").performClick()
        compose.waitFor("B-7") // the student's detail from the server

        // Disabled while the note field is empty.
        compose.onNodeWithText("Save note").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Asked about fees")
        compose.onNodeWithText("Connected").performClick()
        compose.onNodeWithText("Save note").performClick()
        compose.waitFor("Note saved")
        compose.waitFor("Asked about fees") // on the call; the cleared field no longer has it
        val note = staff.requests.first { it.path!!.endsWith("/calls/1/note") }.body.readUtf8()
        assertTrue(note, note.contains("\"note\":\"Asked about fees\"") && note.contains("\"outcome\":\"Connected\""))

        val app = ApplicationProvider.getApplicationContext<Application>()
        // Without CALL_PHONE, Call back must open the dialer with the number rather than place the
        // call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        compose.onNodeWithText("Call back").performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9876543210", dial.data.toString())

        // Back on the list, the row shows the saved outcome and note.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor("Connected — Asked about fees")
    }

    @Test
    fun callDetailDropsTheFormerStudentWhenTheSavedCallIsUnmatched() {
        serveDay()
        staff.routes["GET staff/students/41"] =
            """{"student":{"id":41,"name":"Ravi Kumar"},"calls":[$unknownMissed]}"""
        // The saved call comes back with no student or match_type, so the detail must drop Ravi
        // and his previous calls.
        staff.routes["POST staff/calls/1/note"] = """{"call":{"id":1,"direction":"incoming","phone":"9876543210"}}"""
        openCallsTab()
        compose.waitFor("Ravi Kumar").performClick()
        compose.waitFor("Previous calls")
        compose.onNode(hasSetTextAction()).performTextInput("Wrong number")
        compose.onNodeWithText("Save note").performClick()
        compose.waitFor("Unknown number: not matched to any student or guardian.")
        compose.onNodeWithText("Previous calls").assertDoesNotExist()
    }
}
