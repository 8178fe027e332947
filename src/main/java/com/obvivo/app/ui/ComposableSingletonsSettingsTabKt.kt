/*
 * Keeps the settings tab's fixed content as stored composable lambdas: a top app bar, the Change
 * SIM, Battery settings and Open app settings button contents, and the title, text and two button
 * contents of a sign-out confirmation.
 */
package com.obvivo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.ui.theme.fqTopBarColors

internal object ComposableSingletonsSettingsTabKt {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Settings",
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Passes the stored titleText instance, so the bar's title slot gets the same lambda on every
     * composition. It reads titleText only when composed, after every field of the object is set.
     */
    internal val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = titleText,
            colors = fqTopBarColors(),
        )
    }

    internal val changeSimLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Change SIM",
            )
    }

    internal val batterySettingsLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Battery settings",
            )
    }

    internal val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Open app settings",
            )
    }

    internal val signOutTitle: @Composable () -> Unit = {
        Text(
            text = "Sign out?",
        )
    }

    internal val signOutText: @Composable () -> Unit = {
        Text(
            text = "Call tracking stops on this phone until you sign in again. You'll need to choose the SIM again.",
        )
    }

    /**
     * FqColors.Red marks this as the destructive choice, set against the plain Cancel label.
     */
    internal val signOutLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Sign out",
                color = FqColors.Red,
            )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancel",
            )
    }
}
