package com.obvivo.app.web

import com.obvivo.app.net.ApiClient
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * URL rules for the dashboard WebView. The portal's web root is the API base with its
 * trailing "api/" removed, e.g. "https://staff-portal.example/software2025/".
 */
object WebRules {

    /** Read on each call, so a changed [ApiClient.BASE_URL_PROPERTY] is honoured. */
    private fun webRoot(): HttpUrl = ApiClient.baseUrl().removeSuffix("api/").toHttpUrl()

    /** True for an http(s) link on the portal's host (case-insensitive); other schemes are not. */
    fun isInternal(url: String): Boolean {
        // Unparseable links and schemes other than http(s) give null, so false. Scheme and port
        // are not compared: http and https on the host both count.
        val host = url.toHttpUrlOrNull()?.host ?: return false
        return host.equals(webRoot().host, ignoreCase = true)
    }

    /** The web-session link `staff/web-session` returns: `<web root>staff/web-session/<token>`. */
    fun isBridgeUrl(url: String): Boolean {
        if (!isInternal(url)) return false
        // Parsing cannot fail here because isInternal succeeded. With web root path
        // "/software2025/", "/software2025/staff/web-session/abc" matches.
        return url.toHttpUrl().encodedPath.startsWith(webRoot().encodedPath + "staff/web-session/")
    }

    /** The portal's sign-in page, `<web root>login`, with or without a trailing slash. */
    fun isLoginUrl(url: String): Boolean {
        if (!isInternal(url)) return false
        // The query is not part of encodedPath. "/software2025/login/" and
        // "/software2025/login?x=1" both match.
        return url.toHttpUrl().encodedPath.removeSuffix("/") == webRoot().encodedPath + "login"
    }

    /** The https web root followed by a dashboard's [path] (a leading '/' is dropped). */
    fun dashboardUrl(path: String): String =
        webRoot().newBuilder().scheme("https").build().toString() + path.trimStart('/')

    /** True when `WebView.evaluateJavascript` answered the boolean true. */
    fun jsTrue(result: String?): Boolean = result?.trim() == "true"

    /** Rewrites an http:// link to https://; any other link comes back unchanged. */
    fun upgradeToHttps(url: String): String =
        if (url.startsWith("http://", ignoreCase = true)) "https://" + url.substring("http://".length) else url
}
