/*
 * Keeps the permission screen's fixed content as stored composable lambdas: a top app bar with its
 * title, and the contents of the Open app settings, Ask again, Allow and Sign out buttons.
 */
package com.obvivo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.obvivo.app.ui.theme.fqTopBarColors

internal object ComposableSingletonsPermissionsScreenKt {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Allow call tracking",
        )
    }

    /**
     * Reads titleText only when composed, after the object has initialized all its fields, so the
     * order of the two declarations does not matter. fqTopBarColors supplies the bar colors.
     */
    internal val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = titleText,
            colors = fqTopBarColors(),
        )
    }

    /**
     * Semibold weight sets this label apart from the plain Ask again and Sign out labels.
     */
    internal val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Open app settings",
                fontWeight = FontWeight.SemiBold,
            )
    }

    internal val askAgainLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Ask again",
            )
    }

    internal val allowLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Allow",
                fontWeight = FontWeight.SemiBold,
            )
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Sign out",
            )
    }
}
