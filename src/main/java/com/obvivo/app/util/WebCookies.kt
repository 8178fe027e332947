package com.obvivo.app.util

import android.webkit.CookieManager

/** The WebView's cookie jar, which holds the dashboard's web session. */
object WebCookies {

    /** Drops every cookie and flushes; does nothing where no WebView is available. */
    fun clear() {
        // CookieManager.getInstance throws where WebView is unavailable; that and any other
        // failure here is ignored.
        runCatching {
            val cookies = CookieManager.getInstance()
            // The null callback means removal is not awaited; flush then writes the jar to disk.
            cookies.removeAllCookies(null)
            cookies.flush()
        }
    }
}
