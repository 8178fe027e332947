package com.obvivo.app.ui

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.obvivo.app.ui.theme.FqColors

/**
 * The Dashboard tab: the dashboard chooser with a Reload button, the page's progress, and the
 * controller's WebView with its error and Retry shown over it. Back goes back inside the page.
 */
@Composable
fun DashboardTab(controller: DashboardController) {
    // Runs once each time the tab enters composition, so start() is called again after leaving the
    // tab and coming back.
    LaunchedEffect(Unit) { controller.start() }
    // Enabled only while the page has history; otherwise Back goes to the outer handlers, as if
    // this tab had none.
    BackHandler(enabled = controller.canGoBack) { controller.goBack() }

    Column(Modifier.fillMaxSize().background(FqColors.Background)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            LazyRow(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying chips by dashboard key keeps each chip's identity when the list is
                // reloaded or reordered.
                items(controller.dashboards, key = { it.key }) { d ->
                    FilterChip(
                        selected = d.key == controller.selectedKey,
                        onClick = { controller.select(d.key) },
                        label = { Text(d.title) }
                    )
                }
            }
            IconButton(onClick = { controller.retry() }, content = ComposableSingletonsDashboardTabKt.reloadIcon)
        }
        // The controller reports progress as 0 to 100, while the indicator takes 0 to 1: 45 shows
        // as 0.45.
        if (controller.pageLoading) {
            LinearProgressIndicator(
                progress = { controller.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = FqColors.Gold
            )
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            val listError = controller.listError
            when {
                // The spinner, list error and empty text apply only while there are no dashboards.
                // A reload or list error after a list is shown leaves the chips and the page in
                // place.
                controller.listLoading && controller.dashboards.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))

                listError != null && controller.dashboards.isEmpty() ->
                    ErrorPanel(listError, null, Modifier.align(Alignment.Center)) { controller.retry() }

                controller.dashboards.isEmpty() ->
                    Text(
                        "No dashboards are available for your account.",
                        modifier = Modifier.align(Alignment.Center).padding(32.dp),
                        color = FqColors.Muted
                    )

                else -> {
                    // A new generation means the old view was dropped: a new AndroidView binds
                    // the replacement.
                    key(controller.generation) {
                        // A View can have only one parent. The factory detaches the kept WebView
                        // from any earlier parent, so adding it again does not throw.
                        val view = controller.webView
                        AndroidView(
                            factory = { view.also { (it.parent as? ViewGroup)?.removeView(it) } },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    // The page error is drawn over the WebView with an opaque background. The view
                    // stays attached and keeps its state underneath.
                    val pageError = controller.pageError
                    if (pageError != null) {
                        ErrorPanel(
                            pageError,
                            controller.httpError,
                            Modifier.fillMaxSize().background(FqColors.Background)
                        ) { controller.retry() }
                    }
                }
            }
        }
    }
}

@Composable
private fun ErrorPanel(message: String, httpError: Int?, modifier: Modifier, onRetry: () -> Unit) {
    Column(
        modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = FqColors.Ink, textAlign = TextAlign.Center)
        // The status line appears only when the controller has an HTTP code for the failure.
        if (httpError != null) {
            Text("HTTP $httpError", color = FqColors.Muted, style = MaterialTheme.typography.bodySmall)
        }
        Button(onClick = onRetry) { Text("Retry") }
    }
}
