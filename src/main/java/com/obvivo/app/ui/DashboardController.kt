package com.obvivo.app.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.obvivo.app.AppGraph
import com.obvivo.app.data.DashboardEntry
import com.obvivo.app.net.userMessage
import com.obvivo.app.web.RebridgeGuard
import com.obvivo.app.web.WebRules

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val USER_AGENT_SUFFIX = "ObviVoApp/1.1.0"

/**
 * Owns the single, long-lived [WebView] that hosts the Flow Qube dashboards and
 * exposes the reactive state the screen renders with.
 *
 * It keeps navigation to Flow Qube hosts inside the app, opens a web session for the
 * selected dashboard through `ApiClient.webSession`, and surfaces load / session /
 * error state to the UI. UI state lives in [mutableStateOf]; network calls run on the
 * screen's coroutine scope.
 */
class DashboardController(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    // Core state ----------------------------------------------------------

    var dashboards by mutableStateOf<List<DashboardEntry>>(emptyList())
        private set
    var selectedKey by mutableStateOf<String?>(null)
        private set

    var listLoading by mutableStateOf(false)
        private set
    var listError by mutableStateOf<String?>(null)
        private set

    var progress by mutableIntStateOf(0)
        private set
    var pageLoading by mutableStateOf(false)
        private set
    var pageError by mutableStateOf<String?>(null)
        private set

    /** HTTP status (>= 400) for a failed main-frame response, used in the error copy.
     *  Cleared when a page starts loading. */
    var httpError by mutableStateOf<Int?>(null)
        private set

    var canGoBack by mutableStateOf(false)
        private set

    /** True while [bridge] is opening a session, so [handleLoginPage] does not
     *  surface an error or start another bridge in the middle of it. */
    var bridging by mutableStateOf(false)
        private set

    /** Bumped when the WebView is dropped (render-process gone) so a host surface
     *  rebinds to a fresh view instead of the killed one. */
    var generation by mutableIntStateOf(0)
        private set

    // Internals -----------------------------------------------------------

    private var started = false
    private var sessionAlive = false
    private var clearHistoryOnFinish = false
    private var mainFrameFailed = false
    private val guard = RebridgeGuard()
    private var bridgeJob: Job? = null

    private var _webView: WebView? = null

    /** The dashboard WebView, created on first use and reused until [destroy]. */
    val webView: WebView
        get() {
            val existing = _webView
            // Created lazily so the first read, and any read after destroy or render loss, builds
            // a new view.
            if (existing != null) return existing
            return createWebView().also { _webView = it }
        }

    /** The dashboard the user has selected, if still present in the list. */
    val selected: DashboardEntry?
        get() = dashboards.firstOrNull { it.key == selectedKey }

    /** Starts the first load exactly once. */
    fun start() {
        // Later list reloads go through loadDashboards or retry.
        if (started) return
        started = true
        loadDashboards()
    }

    fun loadDashboards() {
        scope.launch {
            listLoading = true
            listError = null
            try {
                val response = AppGraph.api.dashboards()
                dashboards = response.dashboards
                // Keep the user's selection across reloads; otherwise adopt the server
                // default, then the first entry.
                val key = selectedKey
                    ?.takeIf { current -> response.dashboards.any { it.key == current } }
                    ?: response.defaultKey?.takeIf { d -> response.dashboards.any { it.key == d } }
                    ?: response.dashboards.firstOrNull()?.key
                selectedKey = key
                // A null key means the list is empty, and nothing is opened.
                if (key != null) open(key)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                listError = error.userMessage()
            } finally {
                listLoading = false
            }
        }
    }

    /** Switches dashboard only when the selection actually changes. After an error,
     *  re-selecting the same dashboard opens it again so it can recover in place. */
    fun select(key: String) {
        // The two error checks let a tap on the current dashboard act as a retry while it is in
        // the error state.
        if (key == selectedKey && pageError == null && !mainFrameFailed) return
        selectedKey = key
        open(key)
    }

    fun retry() {
        // Manual retry must be able to re-bridge even if a prior automatic recovery
        // exhausted its guard, so reset it before re-loading.
        guard.reset()
        pageError = null
        httpError = null
        // With no list there is nothing to open, so retry fetches the list again.
        if (dashboards.isEmpty()) {
            loadDashboards()
            return
        }
        // Reload in place when we have a session and are not in the error state;
        // otherwise fall through to a fresh (re-bridging) open. A bridge or login URL
        // is never reloaded.
        val current = _webView?.url
        val canReload = !mainFrameFailed && current != null
            && !WebRules.isBridgeUrl(current) && !WebRules.isLoginUrl(current)
        // Without a live session a reload would land on the login page, so that case re-bridges
        // through open instead.
        if (canReload && sessionAlive) {
            mainFrameFailed = false
            webView.reload()
            return
        }
        selectedKey?.let { open(it) }
    }

    /** Navigates the in-app dashboard history back one page, returning true if it did. */
    fun goBack(): Boolean {
        val view = _webView ?: return false
        if (!view.canGoBack()) return false
        view.goBack()
        return true
    }

    /** Cancels any in-flight bridge and tears down the WebView. */
    fun destroy() {
        // Cancelled first so a pending bridge cannot load into a view that is being destroyed.
        bridgeJob?.cancel()
        _webView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            // Teardown failures are ignored so destroy still clears the field below.
            runCatching {
                view.stopLoading()
                view.destroy()
            }
        }
        _webView = null
    }

    // Loading -------------------------------------------------------------

    private fun open(key: String) {
        pageError = null
        httpError = null
        // An unknown key leaves the view as it is, but the page errors are already cleared.
        val dashboard = dashboards.firstOrNull { it.key == key } ?: return
        // History of the previous dashboard is dropped on the next good page finish,
        // once the new URL has actually loaded.
        clearHistoryOnFinish = true

        // With a live session the dashboard URL is loaded directly; only a missing session needs a
        // new web session.
        if (sessionAlive) {
            load(WebRules.dashboardUrl(dashboard.path))
            return
        }

        bridge(key)
    }

    /** Fetches a web-session URL for [key] and navigates to it. */
    private fun bridge(key: String?) {
        // Only one bridge runs at a time; a newer request cancels the older one so a stale session
        // URL never loads over it.
        bridgeJob?.cancel()
        bridging = true
        bridgeJob = scope.launch {
            try {
                val path = AppGraph.api.webSession(key)
                // Set again here because a login-page re-bridge reaches this without going through
                // open.
                clearHistoryOnFinish = true
                load(path)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                pageError = error.userMessage()
            } finally {
                // Cleared in finally so a failed or cancelled bridge does not leave
                // handleLoginPage blocked for good; only the latest bridge clears it, so one
                // cancelled by a newer bridge leaves that bridge's flag set.
                if (bridgeJob === coroutineContext[Job]) bridging = false
            }
        }
    }

    /** Loads [url] in the WebView and clears the page error state. */
    private fun load(url: String) {
        // Reset before loading so pageFinished does not skip the new page because of the previous
        // failure.
        mainFrameFailed = false
        pageError = null
        webView.loadUrl(url)
    }

    /**
     * The page landed on a login form, so the web session is gone. When the guard
     * allows, open a fresh session once; a bridge already in flight is never stacked.
     * Otherwise surface the error.
     */
    private fun handleLoginPage() {
        sessionAlive = false
        // A bridge is already re-establishing the session; don't surface over it.
        if (bridging) return
        // The guard caps automatic re-bridging, so a login page that keeps coming back ends in an
        // error instead of a bridge loop.
        if (guard.tryAcquire()) {
            bridge(selectedKey)
        } else {
            pageError =
                "Couldn't open your Flow Qube session. Check your internet and that your " +
                    "account is active, then tap Retry."
        }
    }

    /** A dashboard page settled successfully: clear the guard and trim history once. */
    private fun onGoodPage(view: WebView) {
        sessionAlive = true
        guard.onGoodPage()
        // History is trimmed once after a dashboard switch, so Back does not return to the
        // previous dashboard or the bridge URL.
        if (clearHistoryOnFinish) {
            clearHistoryOnFinish = false
            view.clearHistory()
        }
        // Read after clearHistory so the Back state matches the trimmed history.
        canGoBack = view.canGoBack()
        // Flush cookies to disk so the session can survive a process restart.
        runCatching { CookieManager.getInstance().flush() }
    }

    /**
     * Classifies a settled main-frame page as a bridge URL, a login page or a real
     * dashboard. Calls whose URL no longer matches `view.url` are ignored.
     */
    private fun pageFinished(view: WebView, url: String?) {
        pageLoading = false
        canGoBack = view.canGoBack()
        // onPageFinished can fire for a URL that has already been replaced, so only the page the
        // view currently shows is classified; an error page reported after a main-frame failure is
        // never taken as a good page.
        if (mainFrameFailed || url == null || url != view.url) return

        // A bridge URL redirects onward, so its finish is not a good page; only an HTTP error
        // recorded for it is surfaced.
        if (WebRules.isBridgeUrl(url)) {
            // A bridge URL that failed with an HTTP error gets a real message.
            val status = httpError
            if (status != null) {
                // A failed bridge leaves no session, so the next open bridges again.
                sessionAlive = false
                pageError =
                    "The server couldn't open your dashboard session (HTTP $status). Tap Retry."
            }
            return // otherwise wait for the redirect to land on the dashboard
        }

        if (WebRules.isLoginUrl(url)) {
            handleLoginPage()
            return
        }

        // Detect a login form rendered at a URL not recognised as the login URL; a page
        // whose body has the `fq-app` class is never treated as a login page.
        view.evaluateJavascript(
            "(function(){try{" +
                "var b=document.body;" +
                "if(b&&b.classList&&b.classList.contains('fq-app'))return false;" +
                "if(document.getElementById('frm_login'))return true;" +
                "var f=document.querySelector('form[action$=\"/login\"]');" +
                "return !!(f&&f.querySelector('input[type=password]'));" +
                "}catch(e){return false;}})()",
        ) { result ->
            // Drop a stale async callback if the page has swapped under us.
            if (view.url != url) return@evaluateJavascript
            val onLogin = WebRules.jsTrue(result)
            if (onLogin) handleLoginPage() else onGoodPage(view)
        }
    }

    // External hand-off ---------------------------------------------------

    /** Opens a permitted non-ObviVo scheme in the system; inert for anything else. */
    private fun openExternal(uri: Uri) {
        // Only the listed schemes are handed to the system; any other scheme, or none, is dropped
        // without a prompt.
        val action = when (uri.scheme?.lowercase(Locale.ROOT)) {
            "tel" -> Intent.ACTION_DIAL
            "mailto", "sms", "http", "https", "smsto", "whatsapp" -> Intent.ACTION_VIEW
            else -> return
        }
        // NEW_TASK is needed because context may not be an Activity.
        val intent = Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // Without a handler for the intent, the user gets a message instead of a crash.
            Toast.makeText(context, "No app can open this link.", Toast.LENGTH_SHORT).show()
        }
    }

    // WebView construction ------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val view = WebView(context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        with(view.settings) {
            javaScriptEnabled = true // the ObviVo dashboard is a JavaScript web app
            domStorageEnabled = true // the dashboard persists client state (localStorage)
            // No file or content access, and no pop-up windows.
            setAllowFileAccess(false)
            setAllowContentAccess(false)
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // Defense in depth: a cleartext subresource can never attach to a TLS page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true // let dense dashboards lay out at device width ...
            builtInZoomControls = true // ... with pinch zoom, but no on-screen controls
            displayZoomControls = false
            setSafeBrowsingEnabled(true)
            // Identify the app in the user agent.
            userAgentString = "$userAgentString $USER_AGENT_SUFFIX"
        }
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies are refused; first-party cookies carry the web session.
        cookies.setAcceptThirdPartyCookies(view, false)

        // Downloads are not supported in the app; tell the user instead of doing nothing.
        view.setDownloadListener { _, _, _, _, _ ->
            Toast.makeText(
                view.context,
                "Downloads aren't available in the app. Use Flow Qube on a computer.",
                Toast.LENGTH_LONG,
            ).show()
        }

        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView, newProgress: Int) {
                progress = newProgress
            }
        }

        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                webView: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                if (WebRules.isInternal(url)) {
                    // Internal links over http are reloaded as https instead of loading in
                    // cleartext.
                    if (request.url.scheme.equals("http", ignoreCase = true)) {
                        webView.loadUrl(WebRules.upgradeToHttps(url))
                        return true
                    }
                    // Returning false lets the WebView load internal https URLs itself.
                    return false
                }
                // Subframe navigations to other hosts stay in the frame; only a top-level one
                // leaves the app.
                if (!request.isForMainFrame) return false
                openExternal(request.url)
                return true
            }

            override fun onPageStarted(webView: WebView, url: String?, favicon: Bitmap?) {
                pageLoading = true
                // Cleared per page so an old status is not applied to the next bridge URL.
                httpError = null
            }

            override fun onPageFinished(webView: WebView, url: String?) {
                pageFinished(webView, url)
            }

            override fun doUpdateVisitedHistory(webView: WebView, url: String?, isReload: Boolean) {
                canGoBack = webView.canGoBack()
            }

            override fun onReceivedError(
                webView: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Subresource failures are ignored; only a failed top-level page shows the error
                // state.
                if (!request.isForMainFrame) return
                // pageFinished checks this to skip the error page that follows a failed load.
                mainFrameFailed = true
                pageLoading = false
                val message = when (error.errorCode) {
                    WebViewClient.ERROR_HOST_LOOKUP,
                    WebViewClient.ERROR_CONNECT,
                    WebViewClient.ERROR_TIMEOUT,
                        -> "You're offline or the Flow Qube server can't be reached."
                    else -> "Couldn't load the page (${error.description})."
                }
                pageError = message
            }

            override fun onReceivedHttpError(
                webView: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // Only main-frame statuses of 400 or more are kept; a page finishing after one is
                // judged in pageFinished.
                if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                    // Surfaced by pageFinished for a failed bridge URL.
                    httpError = errorResponse.statusCode
                }
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Drop the killed view so a reattach does not hand it back.
                // Invalidate the session and surface the Retry state.
                (view.parent as? ViewGroup)?.removeView(view)
                // Destroy can throw on a view whose renderer is gone, so failures are ignored.
                runCatching { view.destroy() }
                // Clear the field only if it still holds this view, so a newer view created after
                // this one is not dropped by a late callback.
                if (_webView === view) _webView = null
                sessionAlive = false
                mainFrameFailed = true
                pageError = "The page stopped working. Tap Retry."
                // Reading webView after this creates a fresh view, because _webView is now null.
                generation++ // rebind the host surface to the replacement view
                return true // handled: do not terminate the app process
            }
        }
        return view
    }

}
