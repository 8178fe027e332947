package com.obvivo.app

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obvivo.app.net.ApiClient
import com.obvivo.app.stubs.StandInDevice
import com.obvivo.app.update.AppUpdater
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The start: MainActivity on the stand-in device, pointed at a staff server on this machine. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new server per test instance, started and shut down by the device rule.
     */
    private val server = MockWebServer()
    /** The calls of each upload the server received. */
    private val uploads = CopyOnWriteArrayList<Int>()
    private val device = object : ExternalResource() {
        override fun before() {
            server.dispatcher = object : Dispatcher() {
                // Matches on the path after "/api/", so the "/software2025/api/" prefix is
                // ignored. A path without "/api/", such as "/none.json", is kept whole and gets
                // 404.
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringAfter("/api/")) {
                    "staff/login" -> MockResponse().setBody("""{"token":"t-1","user":{"id":7,"username":"asha"}}""")
                    "staff/calls/sync" -> MockResponse().setBody("""{"success":true}""").also {
                        // Counts the calls in each sync body. The dispatcher runs off the test
                        // thread, so the list is a thread-safe one.
                        uploads += Json.parseToJsonElement(request.body.readUtf8()).jsonObject["calls"]!!.jsonArray.size
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
            server.start()
            // Set before the activity starts, so the app talks to this server from its first
            // request.
            System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/software2025/api/").toString())
            System.setProperty(AppUpdater.MANIFEST_URL_PROPERTY, server.url("/none.json").toString())
            StandInDevice.install(app)
        }

        override fun after() {
            server.shutdown()
            // Cleared so that later tests see the default addresses again.
            System.clearProperty(ApiClient.BASE_URL_PROPERTY)
            System.clearProperty(AppUpdater.MANIFEST_URL_PROPERTY)
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The device rule is outermost: its before() runs before the activity launches and its after()
     * once it has closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(rule)

    @Test
    fun startsOnSignIn() {
        rule.onNodeWithText("Staff sign in").assertExists()
        rule.onNodeWithText("Sign in").assertExists()
        rule.onNodeWithText("Username").assertExists()
    }

    @Test
    fun choosingASimSchedulesTheBackgroundSyncThatUploadsItsCalls() {
        rule.onNodeWithText("Username").performTextInput("asha")
        rule.onNodeWithText("Password").performTextInput("secret")
        rule.onNodeWithText("Sign in").performClick()
        // The SIM choice appears only after the login response is handled.
        waitFor("SIM 1 · Work")
        rule.onNodeWithText("SIM 1 · Work").performClick()
        rule.onNodeWithText("Track SIM 1 · Work").performClick()

        val work = WorkManager.getInstance(app)
        fun unique(name: String) = work.getWorkInfosForUniqueWork(name).get().single()
        // Choosing a SIM enqueues both the periodic and the one-off sync as unique work.
        assertEquals(WorkInfo.State.ENQUEUED, unique("fq-sync-periodic").state)
        val soon = unique("fq-sync-soon")
        assertEquals(WorkInfo.State.ENQUEUED, soon.state)
        // The phone's job scheduler starts the work once a network is connected.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(soon.id)
        // Waits without running the main thread, so the opening screen's own resume sync can't go first.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds, then the assertion below reports the state
        // reached.
        while (!work.getWorkInfoById(soon.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(soon.id).get()!!.state)
        // A second upload of the same calls would show here as another entry.
        assertEquals(listOf(4), uploads) // SIM 1's calls, once
        with(AppGraph.prefs.statusFlow.value) {
            assertEquals("Uploaded 4 call(s).", lastMessage)
            assertEquals(0, pending)
        }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
