package com.obvivo.app.sync

import android.app.Application
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.obvivo.app.AppGraph
import com.obvivo.app.data.AppPrefs
import com.obvivo.app.net.ApiClient
import com.obvivo.app.stubs.StandInDevice
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The sync through the app's graph: a signed-in user tracking SIM 1 of the stand-in device (with
 * the unknown line linked, two SIMs), its call log, and a MockWebServer as the staff server.
 */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val server = MockWebServer()
    /**
     * Appended from MockWebServer's thread while the test thread reads it.
     */
    private val uploads = CopyOnWriteArrayList<String>()
    @Volatile private var syncReply: () -> MockResponse = { MockResponse().setBody("""{"success":true}""") }
    private lateinit var app: Application
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Matched on the part after "/api/", so the base path in the property does not matter.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringAfter("/api/")) {
                "staff/login" -> MockResponse().setBody("""{"token":"t-1","user":{"id":7,"username":"asha"}}""")
                "staff/calls/sync" -> syncReply().also { uploads += request.body.readUtf8() }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url("/software2025/api/").toString())
        app = ApplicationProvider.getApplicationContext()
        // No seeded calls: the log holds only the six added below.
        StandInDevice.install(app, seedCalls = false)
        with(StandInDevice) {
            // The SIM 1 account padded with spaces. This call is still uploaded as SIM 1's.
            addCall("9847012345", now - 5 * hour, 95, CallLog.Calls.INCOMING_TYPE, " $SIM1_ACCOUNT ")
            addCall("+919000000001", now - 4 * hour, 0, CallLog.Calls.REJECTED_TYPE, SIM1_ACCOUNT)
            addCall("9111111112", now - 3 * hour, 15, CallLog.Calls.OUTGOING_TYPE, SIM2_ACCOUNT) // other SIM
            addCall("9746033333", now - 2 * hour, 30, CallLog.Calls.OUTGOING_TYPE, "")          // no line
            addCall("9746044444", now - 1 * hour, 120, CallLog.Calls.OUTGOING_TYPE, UNKNOWN_ACCOUNT) // linked
            addCall(null, now - hour / 2, 0, CallLog.Calls.MISSED_TYPE, SIM1_ACCOUNT)              // withheld
        }
        AppGraph.init(app)
        runBlocking { AppGraph.session.login("asha", "secret") }
        val sim = AppGraph.sims.activeSims().first { it.subscriptionId == StandInDevice.SIM1_SUB_ID }
        // Tracks SIM 1 with the unknown line linked and a count of two SIMs, so the call with no
        // line is left out.
        AppGraph.prefs.saveTrackedSim(sim.toTracked(setOf(StandInDevice.UNKNOWN_ACCOUNT), 2))
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    private fun run(): SyncOutcome = runBlocking { AppGraph.sync.run("test") }

    @Test
    fun uploadsOnlyTheTrackedSimsCallsOnceAndCountsWhatWaits() {
        // Three: the padded SIM 1 call, the rejected one and the linked line's. The other SIM, the
        // blank line and the withheld number stay out.
        assertEquals(3, runBlocking { AppGraph.sync.countPending() })
        assertEquals(3, AppGraph.prefs.statusFlow.value.pending)

        assertEquals(SyncOutcome.Done(3), run())
        assertEquals(1, uploads.size)
        val calls = Json.parseToJsonElement(uploads[0]).jsonObject["calls"]!!.jsonArray.map { it.jsonObject }
        fun field(key: String) = calls.map { it[key]!!.jsonPrimitive.content }
        assertEquals(listOf("9847012345", "+919000000001", "9746044444"), field("phone")) // oldest first
        // A rejected call goes up as missed.
        assertEquals(listOf("incoming", "missed", "outgoing"), field("direction"))
        assertEquals(listOf("95", "0", "120"), field("duration_seconds"))
        // call_datetime is local time in this pattern, formatted from the call's epoch millis.
        val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(now - 5 * hour))
        assertEquals(local, field("call_datetime")[0])
        assertEquals(AppGraph.prefs.trackedSim!!.label, field("sim_label").distinct().single())
        with(AppGraph.prefs.statusFlow.value) {
            assertTrue(lastOk && lastSuccessAt > 0 && lastAttemptAt > 0)
            assertEquals(3, lastUploaded)
            assertEquals(0, pending)
        }

        // Nothing goes twice, also after a restart (a new engine on prefs read back from storage).
        assertEquals(SyncOutcome.Done(0), run())
        // A fresh AppPrefs and CallLogReader: what was uploaded must be read back from storage,
        // not kept in memory.
        val restarted = SyncEngine(AppGraph.session, AppPrefs(app), AppGraph.api, AppGraph.sims, CallLogReader(app))
        assertEquals(SyncOutcome.Done(0), runBlocking { restarted.run("restart") })
        assertEquals(1, uploads.size)

        // The call with no line belongs to the SIM only when the phone had one SIM.
        AppGraph.prefs.saveTrackedSim(AppGraph.prefs.trackedSim!!.copy(simCount = 1))
        // One: the blank-line call now counts, while the three uploaded calls stay done.
        assertEquals(1, runBlocking { AppGraph.sync.countPending() })
        assertEquals(1, AppGraph.prefs.statusFlow.value.pending)
    }

    @Test
    fun unauthorizedDuringSyncSignsOut() {
        syncReply = { MockResponse().setResponseCode(401).setBody("""{"message":"Unauthenticated."}""") }
        assertEquals(SyncOutcome.Unauthorized, run())
        val session = AppGraph.session.state.value
        assertFalse(session.signedIn)
        assertNotNull(session.notice)
        assertFalse(AppGraph.prefs.statusFlow.value.lastOk)
        // Signed out: the next run skips without calling the server.
        assertTrue(run() is SyncOutcome.Skipped)
        // Only the 401 attempt reached the sync route; the skipped run sent nothing.
        assertEquals(1, uploads.size)
    }

    @Test
    fun workerRetriesServerTroubleButNotRefusedCalls() {
        fun work() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }
        syncReply = { MockResponse().setResponseCode(503) }
        // A 503 asks WorkManager to retry, and all three calls stay pending.
        assertEquals(ListenableWorker.Result.retry(), work())
        assertEquals(3, AppGraph.prefs.statusFlow.value.pending)

        syncReply = { MockResponse().setResponseCode(422).setBody("""{"message":"Call 1 needs a phone."}""") }
        // A 422 ends the work as success, so a refused batch is not retried; the server's message
        // is kept in the status.
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals("Call 1 needs a phone.", AppGraph.prefs.statusFlow.value.lastMessage)
    }
}
