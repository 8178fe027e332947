/*
 * Holds the update dialog's Later button content as a stored composable lambda.
 */
package com.obvivo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.obvivo.app.ui.theme.FqColors

internal object ComposableSingletonsUpdateDialogKt {
    /**
     * The muted color keeps the label bold but lower in contrast.
     */
    internal val laterLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Later",
                color = FqColors.Muted,
                fontWeight = FontWeight.SemiBold,
            )
    }
}
