package com.obvivo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These lambdas capture no state, so each one is shared by every recomposition of the calls tab.
 * Those with a receiver are plain composable lambdas: wrapped in composableLambdaInstance they
 * report arity 2 and fail as a function with a receiver.
 */
internal object ComposableSingletonsCallsTabKt {
    /**
     * This is a lazy-list item that fills the row width. Its 40.dp padding gives the centred
     * spinner room while a page is loading.
     */
    internal val `lambda$-945832807`: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
    }

    internal val `lambda$-879788291`: @Composable RowScope.() -> Unit = {
            Text(
                text = "Retry",
            )
    }

    /**
     * The RowScope receiver shows that these labels fill a button slot. Any click action is
     * supplied by the caller, not by this lambda.
     */
    internal val `lambda$-2102041511`: @Composable RowScope.() -> Unit = {
            Text(
                text = "Load more",
            )
    }

    /**
     * The previous-day and next-day arrows use the auto-mirrored icons, so they flip direction in
     * right-to-left layouts.
     */
    internal val `lambda$-1628753695` = composableLambdaInstance(-1628753695, false, @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "Previous day",
        )
    }) as @Composable () -> Unit

    internal val `lambda$-1254571880` = composableLambdaInstance(-1254571880, false, @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "Next day",
        )
    }) as @Composable () -> Unit
}

/** The spinner item shown while the first page loads. */
internal val LoadingPlaceholder: @Composable LazyItemScope.() -> Unit = ComposableSingletonsCallsTabKt.`lambda$-945832807`

/** The "Retry" button label. */
internal val RetryLabel: @Composable RowScope.() -> Unit = ComposableSingletonsCallsTabKt.`lambda$-879788291`

/** The "Load more" button label. */
internal val LoadMoreLabel: @Composable RowScope.() -> Unit = ComposableSingletonsCallsTabKt.`lambda$-2102041511`

/** The previous-day arrow. */
internal val PreviousIcon: @Composable () -> Unit = ComposableSingletonsCallsTabKt.`lambda$-1628753695`

/** The next-day arrow. */
internal val NextIcon: @Composable () -> Unit = ComposableSingletonsCallsTabKt.`lambda$-1254571880`
