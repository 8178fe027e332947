package com.obvivo.app.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check against a local manifest and the installed build, and the manifest rules. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val apk = "https://updates.example/software2025/public/downloads/ObviVo.apk"

    @Test
    fun checkReadsTheConfiguredManifest() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val server = MockWebServer()
        // Blank notes are expected back as null.
        server.enqueue(MockResponse().setBody("""{"version_code":3,"version_name":"1.2.0","url":"$apk","notes":" "}"""))
        // The second check gets this response. Installed build 4 is not older than release 4 and
        // meets floor 3, so no update is expected.
        server.enqueue(MockResponse().setBody("""{"version_code":4,"min_version_code":3,"url":"$apk"}"""))
        System.setProperty(AppUpdater.MANIFEST_URL_PROPERTY, server.url("/ObviVo.json").toString())
        try {
            val update = AppUpdater.check(app, force = true)
            assertEquals(AppUpdate(3, "1.2.0", apk, null, mandatory = false), update)
            assertEquals(update, AppUpdater.available.value)
            // The request keeps the configured path and adds a t parameter.
            assertTrue(server.takeRequest().path!!.startsWith("/ObviVo.json?t="))
            // A newer installed build is current for that release and above its floor.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 4
            assertNull(AppUpdater.check(app, force = true))
        } finally {
            System.clearProperty(AppUpdater.MANIFEST_URL_PROPERTY)
            server.shutdown()
        }
    }

    @Test
    fun parseOffersOnlyNewerReleasesOnTheUpdateHost() {
        // A quoted version_code is accepted and becomes versionName when version_name is missing.
        // Floor 3 above installed 2 makes the update mandatory.
        val floor = AppUpdater.parse("""{"version_code":"4","min_version_code":3,"url":"$apk"}""", 2)!!
        assertTrue(floor.mandatory)
        assertEquals("4", floor.versionName)
        // A release equal to the installed build is not offered.
        assertNull(AppUpdater.parse("""{"version_code":2,"url":"$apk"}""", 2))
        // A newer release whose url is off the update host is dropped.
        assertNull(AppUpdater.parse("""{"version_code":5,"url":"https://mirror.test/ObviVo.apk"}""", 2))
        for (bad in listOf(null, " ", "not json", "[3]", """{"version_code":"v5","url":"$apk"}""")) {
            // Passing bad as the message names the input that failed.
            assertNull(bad, AppUpdater.parse(bad, 2))
        }
    }
}
