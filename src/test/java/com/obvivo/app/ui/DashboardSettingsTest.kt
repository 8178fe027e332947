package com.obvivo.app.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvivo.app.AppGraph
import com.obvivo.app.MainActivity
import com.obvivo.app.update.AppUpdater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class DashboardSettingsTest {
    // The Dashboard tab, the first one, asks for the list as soon as the app starts.
    private val staff = SignedInApp(seedCalls = true).apply {
        // default_key picks Operations, though Sales is listed first.
        routes["GET staff/dashboards"] = """{"default_key":"ops","dashboards":[
            {"key":"sales","title":"Sales","path":"dash/sales"},{"key":"ops","title":"Operations","path":"dash/ops"}]}"""
        routes["POST staff/web-session"] = """{"url":"{web}/staff/web-session/w1?dashboard=ops"}"""
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(staff).around(compose)

    /**
     * Depth-first search from the decor view for the first WebView anywhere in the window's view
     * tree.
     */
    private fun webView(v: View = compose.activity.window.decorView): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Robolectric's shadow records the URL handed to loadUrl.
     */
    private fun lastLoadedUrl(): String? = webView()?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun dashboardTabOpensTheWebSessionOfTheChosenDashboard() {
        val host = "https://${staff.server.hostName}:${staff.server.port}/software2025"
        compose.waitFor("Sales")
        compose.onNodeWithText("Operations").assertExists()
        compose.waitUntil(5_000) { lastLoadedUrl() != null }
        assertEquals("$host/staff/web-session/w1?dashboard=ops", lastLoadedUrl())

        // Swapped before the click, so the request made for Sales gets w2.
        staff.routes["POST staff/web-session"] = """{"url":"{web}/staff/web-session/w2?dashboard=sales"}"""
        compose.onNodeWithText("Sales").performClick()
        compose.waitUntil(5_000) { lastLoadedUrl()!!.endsWith("dashboard=sales") }
        val asked = staff.requests.filter { it.path!!.endsWith("staff/web-session") }.map { it.body.readUtf8() }
        // One request per chosen dashboard, in order, each naming only its key.
        assertEquals(listOf("""{"dashboard":"ops"}""", """{"dashboard":"sales"}"""), asked)
    }

    @Test
    fun settingsSyncsChecksForUpdatesAndSignsOut() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Sync now").performScrollTo().performClick()
        compose.waitFor("Uploaded 4 call(s).") // SIM 1 has four calls in the log
        assertTrue(staff.requests.any { it.path!!.endsWith("staff/calls/sync") })

        val manifest = "GET update/ObviVo.json"
        val apk = "https://updates.example/software2025/public/downloads/ObviVo.apk"
        // No min_version_code: the update is optional and Later is offered.
        staff.routes[manifest] = """{"version_code":3,"version_name":"1.2.0","url":"$apk"}"""
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.waitFor("Update available")
        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Update available").assertDoesNotExist()

        staff.routes[manifest] = """{"version_code":4,"version_name":"1.3.0","min_version_code":3,"url":"$apk"}"""
        compose.onNodeWithText("Check for updates").performClick()
        compose.waitFor("Update required")
        compose.onNodeWithText("Later").assertDoesNotExist()
        // With the route gone the manifest gets a 404; a forced check must then clear the required
        // prompt.
        staff.routes.remove(manifest)
        runBlocking { AppUpdater.check(compose.activity, force = true) }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Update required")).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        // Two nodes read Sign out; the one inside the dialog confirms.
        compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("Staff sign in")
        assertNull(AppGraph.session.token)
        assertNull(AppGraph.session.user)
        // Signing out also forgets the tracked SIM.
        assertNull(AppGraph.prefs.trackedSim)
        assertTrue(staff.requests.any { it.path!!.endsWith("staff/logout") })
    }
}
