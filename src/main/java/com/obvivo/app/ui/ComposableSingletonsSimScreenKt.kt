/*
 * Provides the SIM picker's fixed content and its data loading. The object stores icons and list
 * headers as composable lambdas. loadSimsAndLines asks AppGraph.sims for the active SIMs and for
 * per-line statistics read through AppGraph.sync.reader, and returns both as one pair. backIcon
 * and refreshIcon set LocalContentColor to the given tint before invoking the stored icon lambdas.
 * Because Icon's default tint reads that local, the icons take the caller's color without a new
 * lambda for each color.
 */
package com.obvivo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obvivo.app.AppGraph
import com.obvivo.app.sim.LineStat
import com.obvivo.app.sim.SimInfo
import com.obvivo.app.ui.theme.FqColors

internal object ComposableSingletonsSimScreenKt {
    /**
     * Has no tint of its own, so its color comes from whatever LocalContentColor is in effect
     * where it is composed.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Refresh",
        )
    }

    /**
     * Explains which SIM's calls get uploaded, shown as a lazy list item in FqColors.Ink body
     * text.
     */
    internal val simListHeader: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Only calls on the SIM you pick are uploaded to Brightpath. Calls on any other SIM (for example your personal number) stay on this phone.",
                color = FqColors.Ink,
                style = MaterialTheme.typography.bodyMedium,
            )
    }

    /**
     * Emits two children within one lazy list item: the section title with 12 dp top padding, then
     * a smaller muted note.
     */
    internal val lineListHeader: @Composable LazyItemScope.() -> Unit = {
            SectionTitle(
                text = "Recent calls by SIM line (last 200 calls)",
                modifier = Modifier.padding(top = 12.dp),
            )
            Text(
                text = "Each call records which line it used. Lines marked \"unknown\" are never uploaded.",
                color = FqColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
    }

    /**
     * Muted small text shown in place of line entries when the call log has none.
     */
    internal val noLinesMessage: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "No calls in the call log yet.",
                color = FqColors.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
    }
}

/** The SIMs on the device and the call lines of the app's call log; blocking, so run it off the main thread. */
fun loadSimsAndLines(): Pair<List<SimInfo>, List<LineStat>> =
    AppGraph.sims.activeSims() to AppGraph.sims.lineStats(AppGraph.sync.reader)

/** The Back arrow in [tint]. */
@Composable
fun backIcon(tint: Color) =
    CompositionLocalProvider(LocalContentColor provides tint, ComposableSingletonsSimScreenKt.backIcon)

/** The Refresh icon in [tint]. */
@Composable
fun refreshIcon(tint: Color) =
    CompositionLocalProvider(LocalContentColor provides tint, ComposableSingletonsSimScreenKt.refreshIcon)
