package com.obvivo.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import com.obvivo.app.net.fqJson
import com.obvivo.app.net.obj
import com.obvivo.app.net.text
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app updater. Checks a tiny JSON manifest on the update server.
 *
 * Manifest shape (GET [MANIFEST_URL]) — extra or missing fields are tolerated:
 * ```
 * { "version_code": 13, "version_name": "2.4.0", "min_version_code": 11,
 *   "url": "https://.../ObviVo-2.4.0.apk", "notes": "What's new…" }
 * ```
 *
 * Only ever surfaces an update that is strictly newer. The network check runs on
 * Dispatchers.IO.
 */
object AppUpdater {

    /** Publisher manifest. */
    const val MANIFEST_URL = "https://updates.example/software2025/public/downloads/ObviVo.json"
    const val MANIFEST_URL_PROPERTY = "obvivo.updateManifest"

    private const val MIN_CHECK_GAP_MS = 30 * 60_000L     // at most once / 30 min per process
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    @Volatile private var lastCheck = 0L

    /** Newer release found by the last [check], or null when up-to-date or on failure. */
    private val _available = MutableStateFlow<AppUpdate?>(null)
    val available: StateFlow<AppUpdate?> = _available

    /** versionCode the user dismissed via "Later" — a soft prompt won't re-appear for it. */
    private val _dismissedCode = MutableStateFlow(0)
    val dismissedCode: StateFlow<Int> = _dismissedCode

    // While set, check() returns the current value without fetching.
    @Volatile private var previewing = false

    /**
     * Fetches the manifest and, if it advertises a newer release, sets [available].
     * [force] re-checks regardless of the time gate and un-dismisses the prompt. The installed
     * build's version code is read from [context]'s package.
     * Any network/parse failure is swallowed and yields null.
     */
    suspend fun check(context: Context, force: Boolean = false): AppUpdate? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        if (previewing) return@withContext available.value
        // Within the 30-minute gate the cached result is returned; e.g. checks at 0 and 10 minutes
        // fetch once, a check at 31 minutes fetches again.
        if (!force && now - lastCheck < MIN_CHECK_GAP_MS) return@withContext available.value
        // The timestamp is recorded before the request, so a failed fetch still holds off the next
        // unforced check for the full gap.
        lastCheck = now
        // Clearing the dismissal lets a forced check show a prompt the user had answered with
        // "Later".
        if (force) _dismissedCode.value = 0
        val req = Request.Builder()
            // Cache-buster that changes once a minute, so a cached manifest isn't reused.
            .url("${System.getProperty(MANIFEST_URL_PROPERTY) ?: MANIFEST_URL}?t=${now / 60_000}")
            .header("User-Agent", "ObviVoApp/1.0 (Android)")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        // Timeouts, I/O errors and parse exceptions all collapse to null here.
        val result = runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val installed = context.packageManager.getPackageInfo(context.packageName, 0)
                parse(resp.body?.string(), PackageInfoCompat.getLongVersionCode(installed).toInt())
            }
        }.getOrNull()
        // A failure overwrites any earlier result with null, so a stale prompt does not survive a
        // failed check.
        _available.value = result
        result
    }

    /** Session dismissal for a soft update. No-op for mandatory ones. */
    fun dismiss(update: AppUpdate) {
        // Mandatory updates never record a dismissal, so their blocking prompt cannot be
        // suppressed.
        if (!update.mandatory) _dismissedCode.value = update.versionCode
    }

    /**
     * Hands the download URL to the system (usually the browser) via ACTION_VIEW.
     *
     * The "v=" query is a cache-buster: with it, the same file name serves a new entry
     * whenever the version code changes. A failure to start the activity is ignored.
     */
    fun openDownload(ctx: Context, update: AppUpdate) {
        // Appending with '&' when the URL already has a query keeps the existing parameters
        // intact.
        val sep = if ('?' in update.url) '&' else '?'
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${update.url}${sep}v=${update.versionCode}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing handler for ACTION_VIEW would throw; it is swallowed and nothing opens.
        runCatching { ctx.startActivity(intent) }
    }

    /**
     * Pure parse+decide step — kept separate from I/O.
     *
     * Returns an [AppUpdate] only when the manifest is valid AND advertises a versionCode
     * strictly greater than [currentVersionCode] AND points to a URL on the update host;
     * a floor (`min_version_code`) above [currentVersionCode] flags the update mandatory,
     * a missing floor counts as 0. Returns null for a null/blank/malformed body, a
     * non-numeric/absent version_code, an up-to-date (>=) build, or a url elsewhere.
     */
    fun parse(body: String?, currentVersionCode: Int): AppUpdate? {
        // A null, empty or whitespace-only body yields null before any JSON parsing is attempted.
        body?.takeIf { it.isNotBlank() } ?: return null
        // A parse exception and a top-level value that is not an object both end as null rather
        // than throwing.
        val root = runCatching { fqJson.parseToJsonElement(body) }.getOrNull().obj() ?: return null
        val code = root["version_code"].text()?.trim()?.toIntOrNull() ?: return null
        // Equal codes count as current, so a manifest republishing the installed build never
        // prompts.
        if (code <= currentVersionCode) return null                       // already current (or newer)
        // Only links on the update host are accepted; anything else counts as no update.
        val url = root["url"].text()?.trim()?.takeIf { it.startsWith("https://updates.example/") } ?: return null
        // A missing or non-numeric floor becomes 0, which can never exceed a real version code, so
        // the update stays soft.
        val minCode = root["min_version_code"].text()?.trim()?.toIntOrNull() ?: 0
        return AppUpdate(
            versionCode = code,
            versionName = root["version_name"].text()?.trim().orEmpty().ifBlank { code.toString() },
            url = url,
            notes = root["notes"].text()?.trim()?.ifBlank { null },
            mandatory = currentVersionCode < minCode,
        )
    }

    fun previewForDebug() {}

}
