/*
 * Stores the calls tab's fixed pieces as composable lambdas: a spinner for a loading list item,
 * Retry and Load more button contents, and arrows for stepping to the previous or next day.
 * Keeping them in one object lets callers pass the same instance on each recomposition.
 */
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCallsTabKt {
    /**
     * Fills the full item width and pads 40 dp on every side. The centered spinner therefore sits
     * in a band 80 dp taller than itself.
     */
    internal val LoadingPlaceholder: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
    }

    internal val RetryLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Retry",
            )
    }

    internal val LoadMoreLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Load more",
            )
    }

    /**
     * The descriptions name the day step, since the arrows carry no text of their own.
     */
    internal val PreviousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "Previous day",
        )
    }

    internal val NextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "Next day",
        )
    }
}
