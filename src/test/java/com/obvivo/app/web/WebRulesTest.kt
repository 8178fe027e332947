package com.obvivo.app.web

import com.obvivo.app.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** URL rules for the dashboard WebView, against the default portal and a configured base. */
class WebRulesTest {
    private val root = "https://staff-portal.example/software2025/"

    @Test
    fun internalLinksAndPortalPages() {
        assertTrue(WebRules.isInternal("${root}staff/home"))
        // Scheme and host match regardless of case, and any path on the portal host counts.
        assertTrue(WebRules.isInternal("HTTP://Staff-Portal.Example/other"))
        // The host must match whole, so a longer name that starts with the portal host is
        // external.
        assertFalse(WebRules.isInternal("https://staff-portal.example.evil.test/software2025/"))
        assertFalse(WebRules.isInternal("tel:+911234567890"))

        assertTrue(WebRules.isBridgeUrl("${root}staff/web-session/abc123?dashboard=sales"))
        assertFalse(WebRules.isBridgeUrl("https://evil.test/software2025/staff/web-session/abc123"))
        // The path segment must be exactly web-session, so web-sessions is not a bridge.
        assertFalse(WebRules.isBridgeUrl("${root}staff/web-sessions"))

        assertTrue(WebRules.isLoginUrl("${root}login"))
        assertTrue(WebRules.isLoginUrl("${root}login/?next=%2F"))
        // A trailing slash and a query are allowed, but a deeper path is not the login page.
        assertFalse(WebRules.isLoginUrl("${root}login/reset"))
        assertFalse(WebRules.isLoginUrl("https://evil.test/software2025/login"))

        // A leading slash still lands under the portal root, not at the host root.
        assertEquals("${root}dashboards/sales", WebRules.dashboardUrl("/dashboards/sales"))
    }

    @Test
    fun aConfiguredApiBaseMovesThePortal() {
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:8765/software2025/api/")
        try {
            assertTrue(WebRules.isLoginUrl("http://127.0.0.1:8765/software2025/login"))
            // Once a base is configured, the default portal host is no longer internal.
            assertFalse(WebRules.isInternal("${root}login"))
            // The dashboard URL is upgraded to https even when the configured base is http.
            assertEquals("https://127.0.0.1:8765/software2025/d/main", WebRules.dashboardUrl("d/main"))
        } finally {
            System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        }
    }

    @Test
    fun javascriptAnswerAndHttpsUpgrade() {
        assertTrue(WebRules.jsTrue("true"))
        assertFalse(WebRules.jsTrue("false"))
        assertFalse(WebRules.jsTrue(null))
        // Only the scheme is rewritten; an http inside the query stays as it is.
        assertEquals("https://staff-portal.example/a?b=http://x", WebRules.upgradeToHttps("http://staff-portal.example/a?b=http://x"))
        assertEquals("${root}a", WebRules.upgradeToHttps("${root}a"))
    }

    @Test
    fun rebridgeGuardIsBoundedUntilAGoodPageOrReset() {
        val guard = RebridgeGuard()
        assertTrue(guard.tryAcquire())
        assertTrue(guard.tryAcquire())
        // Two tries are allowed, then the guard refuses until a good page or a reset.
        assertFalse(guard.tryAcquire())
        guard.onGoodPage()
        assertTrue(guard.tryAcquire())
        assertTrue(guard.tryAcquire())
        assertFalse(guard.tryAcquire())
        guard.reset()
        assertTrue(guard.tryAcquire())
    }
}
