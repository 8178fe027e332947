/*
 * Wraps the staff HTTP API in suspend functions that build JSON requests and turn the replies into
 * data objects. Each public call goes through get or post. Both use requestBuilder to attach the
 * bearer token on authenticated calls, then execute to send the request on the IO dispatcher and
 * decide success or failure. Every failure becomes an ApiException carrying the HTTP code and a
 * readable message. For an authenticated call, tokenProvider must return a token, or the request
 * is never sent.
 */
package com.obvivo.app.net

import com.obvivo.app.data.CallItem
import com.obvivo.app.data.CallsPage
import com.obvivo.app.data.DashboardList
import com.obvivo.app.data.StaffUser
import com.obvivo.app.data.StudentDetail
import com.obvivo.app.data.StudentWithCalls
import com.obvivo.app.data.SyncResponse
import com.obvivo.app.web.WebRules
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Bearer-token client for the staff API. The token is sent as
 * `Authorization: Bearer <token>`, and a 401 on an authenticated call
 * triggers [onUnauthorized].
 */
class ApiClient(
    private val tokenProvider: () -> String?,
    private val onUnauthorized: () -> Unit,
) {
    companion object {
        const val BASE_URL = "https://staff-portal.example/software2025/api/"
        const val BASE_URL_PROPERTY = "obvivo.apiBase"
        /**
         * When the system property is set it overrides the built-in base, so a run can point the
         * client at another server without code changes.
         */
        fun baseUrl(): String = System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL
        const val USER_AGENT = "ObviVoApp/1.0 (Android)"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * The base is read and parsed once per client. An invalid override makes toHttpUrl throw
     * during construction.
     */
    private val base = baseUrl().toHttpUrl()

    /**
     * The interceptor sets User-Agent and Accept on every request, replacing any value already
     * present.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "application/json")
                    .build()
            )
        }
        .build()

    // ── auth ────────────────────────────────────────────────────────────────
    suspend fun login(username: String, password: String, deviceName: String): LoginResult {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
            put("device_name", deviceName)
        }
        // Login is the only call sent without a token, so it works before sign-in, and a 401 here
        // does not fire onUnauthorized.
        val json = post("staff/login", body, authenticated = false)
        val token = json.text("token")
            ?: throw ApiException(500, "Sign-in worked but no token came back. Please try again.")
        // A missing user object becomes an empty one, so only a missing token fails the sign-in.
        val user = json.obj("user") ?: buildJsonObject {}
        return LoginResult(token, StaffUser.from(user), user)
    }

    /** Returns the user + the raw `user` JSON object. */
    suspend fun me(): Pair<StaffUser, JsonObject> {
        val json = get(url("staff/me"))
        val user = json.obj("user") ?: throw ApiException(500, "Unexpected response from server.")
        return StaffUser.from(user) to user
    }

    /**
     * The reply is discarded, but HTTP or success=false errors still propagate as ApiException.
     */
    suspend fun logout() { post("staff/logout", buildJsonObject {}) }

    // ── calls ───────────────────────────────────────────────────────────────
    suspend fun syncCalls(body: JsonObject): SyncResponse =
        SyncResponse.from(post("staff/calls/sync", body))

    suspend fun calls(date: String, page: Int): CallsPage {
        // Query parameters go after the path, e.g. date 2024 and page 2 gives
        // staff/calls?date=2024&page=2.
        val u = url("staff/calls").newBuilder()
            .addQueryParameter("date", date)
            .addQueryParameter("page", page.toString())
            .build()
        return CallsPage.from(get(u))
    }

    suspend fun addNote(callId: Long, note: String, outcome: String?): CallItem {
        val body = buildJsonObject {
            put("note", note)
            // The outcome key is omitted when it is null, empty or only whitespace.
            if (!outcome.isNullOrBlank()) put("outcome", outcome)
        }
        val json = post("staff/calls/$callId/note", body)
        return CallItem.from(json.obj("call") ?: throw ApiException(500, "Note saved, but the server didn't return the call."))
    }

    // ── students ────────────────────────────────────────────────────────────
    /** GET staff/students/{id} — the student plus their calls. */
    suspend fun student(id: Long): StudentWithCalls {
        val json = get(url("staff/students/$id"))
        val student = json.obj("student") ?: throw ApiException(404, "Student not found.")
        // Entries in calls that are not objects are skipped, and a missing array gives an empty
        // list.
        val recent = json.arr("calls")?.mapNotNull { it.obj()?.let { call -> CallItem.from(call) } } ?: emptyList()
        return StudentWithCalls(StudentDetail.from(student), recent)
    }

    // ── dashboards ──────────────────────────────────────────────────────────
    suspend fun dashboards(): DashboardList = DashboardList.from(get(url("staff/dashboards")))

    suspend fun webSession(dashboard: String?): String {
        val body = buildJsonObject {
            // With no usable dashboard name the body is an empty object.
            if (!dashboard.isNullOrBlank()) put("dashboard", dashboard)
        }
        val json = post("staff/web-session", body)
        val link = json.text("url")
        // Only an https link to an allowed internal path is accepted.
        if (link == null) {
            throw ApiException(500, "The server didn't return a valid dashboard link.")
        }
        if (!WebRules.isInternal(link) || !link.startsWith("https://")) {
            throw ApiException(500, "The server didn't return a valid dashboard link.")
        }
        return link
    }

    // ── transport ───────────────────────────────────────────────────────────
    private fun url(path: String): HttpUrl = base.newBuilder().addPathSegments(path).build()

    private suspend fun get(url: HttpUrl): JsonObject =
        execute(requestBuilder(url, true).get().build(), authenticated = true)

    private suspend fun post(path: String, body: JsonObject, authenticated: Boolean = true): JsonObject {
        // A blank encoding falls back to an empty JSON object, so the POST body is never empty.
        val payload = fqJson.encodeToString(JsonObject.serializer(), body).ifBlank { "{}" }
        return execute(
            requestBuilder(url(path), authenticated)
                .post(payload.toRequestBody(JSON_MEDIA))
                .build(),
            authenticated = authenticated,
        )
    }

    /**
     * The token is fetched fresh for each request. A null token throws a 401 before any network
     * call, and because this happens outside execute, onUnauthorized is not called.
     */
    private fun requestBuilder(url: HttpUrl, authenticated: Boolean): Request.Builder {
        val b = Request.Builder().url(url)
        if (authenticated) {
            val token = tokenProvider()
                ?: throw ApiException(401, "You're signed out. Please sign in again.")
            b.header("Authorization", "Bearer $token")
        }
        return b
    }

    private suspend fun execute(request: Request, authenticated: Boolean): JsonObject =
        withContext(Dispatchers.IO) {
            // use closes the response after the body is read. A missing body reads as an empty
            // string.
            http.newCall(request).await().use { response ->
                val raw = response.body?.string().orEmpty()
                // Any parse exception leaves json null. The status check below still runs, so
                // error codes keep their messages.
                val json = try {
                    fqJson.parseToJsonElement(raw).obj()
                } catch (e: Exception) {
                    null
                }
                when {
                    // Non-2xx is checked first. For example, a 422 with no message but errors
                    // {"email":["Taken"]} throws "Taken", and one with neither throws the 422
                    // default.
                    !response.isSuccessful -> {
                        val message = json?.text("message")
                            ?: json?.firstValidationError()
                            ?: defaultMessage(response.code)
                        // Only authenticated calls fire onUnauthorized, so a wrong password at
                        // login just throws.
                        if (response.code == 401 && authenticated) onUnauthorized()
                        throw ApiException(response.code, message)
                    }
                    // A 2xx reply whose body did not parse as an object is treated as a failure.
                    json == null -> throw ApiException(
                        response.code,
                        "Unexpected response from the server. Please try again.",
                    )
                    // Only an explicit success=false fails. A missing success field lets the
                    // object through.
                    json.bool("success") == false -> throw ApiException(
                        response.code,
                        json.text("message") ?: "The server couldn't complete that.",
                    )
                    else -> json
                }
            }
        }

    /** First message in a validation `errors` object (either a list of messages or a single one per field). */
    private fun JsonObject.firstValidationError(): String? {
        // Fields are tried in the object's order, and the first one yielding text wins. A list
        // contributes its first element, and a plain value is read directly.
        val errors = obj("errors") ?: return null
        for (value in errors.values) {
            val first = value.arr()?.firstOrNull()?.text() ?: value.text()
            if (first != null) return first
        }
        return null
    }

    /**
     * For example, 503 falls in the 5xx range and its code appears in the message, while 418 falls
     * through to "Request failed (HTTP 418)."
     */
    private fun defaultMessage(code: Int): String = when (code) {
        401 -> "Your session has ended. Please sign in again."
        403 -> "You don't have access to this."
        404 -> "Not found."
        406 -> "The server's firewall rejected the request (HTTP 406)."
        422 -> "Some details weren't accepted by the server."
        429 -> "Too many attempts. Wait a minute and try again."
        in 500..599 -> "Flow Qube server error ($code). Please try again shortly."
        else -> "Request failed (HTTP $code)."
    }
}
