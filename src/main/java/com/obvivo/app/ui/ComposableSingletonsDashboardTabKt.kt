/*
 * Holds the dashboard's reload icon as one stored composable lambda, tinted FqColors.Royal and
 * announced as Reload to screen readers.
 */
package com.obvivo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obvivo.app.ui.theme.FqColors

internal object ComposableSingletonsDashboardTabKt {
    internal val reloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Reload",
            tint = FqColors.Royal,
        )
    }
}
