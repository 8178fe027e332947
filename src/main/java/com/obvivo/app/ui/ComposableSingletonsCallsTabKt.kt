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
 */
internal object ComposableSingletonsCallsTabKt {
    /**
     * This is a lazy-list item that fills the row width. Its 40.dp padding gives the centred
     * spinner room while a page is loading.
     */
    internal val `lambda$-945832807` = composableLambdaInstance(-945832807, false, @Composable fun LazyItemScope.() {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
    }) as @Composable LazyItemScope.() -> Unit

    internal val `lambda$-879788291` = composableLambdaInstance(-879788291, false, @Composable fun RowScope.() {
            Text(
                text = "Retry",
            )
    }) as @Composable RowScope.() -> Unit

    /**
     * The RowScope receiver shows that these labels fill a button slot. Any click action is
     * supplied by the caller, not by this lambda.
     */
    internal val `lambda$-2102041511` = composableLambdaInstance(-2102041511, false, @Composable fun RowScope.() {
            Text(
                text = "Load more",
            )
    }) as @Composable RowScope.() -> Unit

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
