package com.obvivo.app.data

import android.content.Context
import android.os.Build
import com.obvivo.app.net.ApiClient
import com.obvivo.app.net.fqJson
import com.obvivo.app.net.obj
import com.obvivo.app.sync.SyncScheduler
import com.obvivo.app.util.Notifications
import com.obvivo.app.util.WebCookies
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the auth session + staff profile. Persists into [SecureStore] (token +
 * the RAW user JSON, so [StaffUser] loses nothing). A 401 flips it to
 * signed-out and cancels the workers (see [onUnauthorized]).
 */
class SessionManager(
    private val context: Context,
    private val secure: SecureStore,
    private val prefs: AppPrefs,
) {
    // Must be set after construction, before any network call.
    lateinit var api: ApiClient

    /**
     * Restored from the store at construction; a stored user whose JSON fails to parse becomes
     * null while the token is kept.
     */
    private val _state = MutableStateFlow(
        Session(secure.token, secure.userJson?.let { parseUser(it) }),
    )
    val state: StateFlow<Session> = _state.asStateFlow()

    val token: String? get() = _state.value.token
    val user: StaffUser? get() = _state.value.user

    /** True only when signed in AND an eligible phone is selected for tracking. */
    fun canTrack(): Boolean = _state.value.signedIn && prefs.trackedSim != null

    /**
     * True while a PLANNED sign-out is running, so we don't treat the subsequent
     * 401 (the old token dying) as an unexpected session expiry.
     */
    @Volatile
    private var signingOut = false

    /** Logs in, seeds the prefs, and (if a phone is already chosen) starts tracking. */
    suspend fun login(username: String, password: String) {
        // "MANUFACTURER MODEL" with nulls treated as empty, "Android" if both are blank, capped at
        // 100 characters.
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .joinToString(" ") { it.orEmpty().trim() }.trim()
            .ifBlank { "Android" }
            .take(100)
        val result = api.login(username, password, model)
        // The phone binding in AppPrefs belongs to a specific user. If a
        // DIFFERENT user just signed in on this device, drop it so they must
        // choose their own SIM rather than inheriting the previous one.
        val previousUser = prefs.trackingUserId
        // Zero means no user has owned the binding yet, so nothing is cleared.
        if (previousUser != 0L && previousUser != result.user.id) prefs.clearTracking()
        prefs.trackingUserId = result.user.id
        // Persisted before the state is published so observers never see a session the store would
        // lose.
        secure.token = result.token
        secure.userJson = result.userJson.toString()
        _state.value = Session(result.token, result.user)
        Notifications.cancelSignedOut(context) // re-signed-in — clear the alert
        // Tracking starts only when a SIM was already chosen; otherwise it waits for that choice.
        if (canTrack()) {
            SyncScheduler.ensurePeriodic(context)
            SyncScheduler.syncSoon(context, "login")
        }
    }

    /**
     * Re-pulls the profile from the server so role/config changes show up
     * without a re-login. Keeps the current token; on failure leaves the session
     * untouched.
     */
    suspend fun refreshProfile() {
        if (!_state.value.signedIn) return
        // A failing call throws here before anything is written, leaving the session unchanged.
        val (fresh, raw) = api.me()
        secure.userJson = raw.toString()
        _state.value = _state.value.copy(user = fresh)
    }

    /**
     * Called when the server rejects our token (401). Drops the now-dead
     * token → sign-out, stops background sync, and posts a "signed out"
     * notification so the user knows to log back in.
     * A no-op during a PLANNED sign-out (see [signingOut]).
     */
    @Synchronized
    fun onUnauthorized() {
        // Ignores repeated 401s once signed out, and the revoke's own 401 during a planned
        // sign-out.
        if (!_state.value.signedIn || signingOut) return
        secure.token = null
        // The user is kept so the sign-in screen can still show who was signed in; only the token
        // is dropped.
        _state.value = Session(null, _state.value.user, "Your session ended. Please sign in again.")
        SyncScheduler.cancelAll(context)
        WebCookies.clear() // drop the WebView session too
        Notifications.showSignedOut(context)
    }

    suspend fun signOut() {
        // Set before the revoke call so its 401 reaches onUnauthorized as a no-op.
        signingOut = true
        try {
            // Bound the network revoke so a dead link can't stall the sign-out.
            if (_state.value.signedIn) runCatching { withTimeoutOrNull(8_000) { api.logout() } }
            SyncScheduler.cancelAll(context)
            secure.clear()
            prefs.clearTracking()
            WebCookies.clear() // drop the WebView session too
            Notifications.cancelSignedOut(context)
            _state.value = Session(null, null)
        } finally {
            // Reset even if a step throws, or later real 401s would be ignored.
            signingOut = false
        }
    }

    /** Clears the one-shot session-ended notice once it has been shown. */
    fun consumeNotice() {
        // Only emits when a notice exists, avoiding a redundant state write.
        if (_state.value.notice != null) _state.value = _state.value.copy(notice = null)
    }

    private fun parseUser(json: String): StaffUser? =
        runCatching { fqJson.parseToJsonElement(json).obj()?.let { StaffUser.from(it) } }.getOrNull()
}
