package com.obvivo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.ui.theme.fqTopBarColors

/**
 * This object holds the static pieces of the settings tab. The title must be declared before the
 * top bar that uses it, so that it is not null when the top bar is initialised. Those with a
 * receiver are plain composable lambdas: wrapped in composableLambdaInstance they report arity 2
 * and fail as a function with a receiver.
 */
internal object ComposableSingletonsSettingsTabKt {
    internal val titleText = composableLambdaInstance(32111261, false, @Composable {
        Text(
            text = "Settings",
            fontWeight = FontWeight.SemiBold,
        )
    }) as @Composable () -> Unit

    /**
     * This top bar reuses the settings title lambda declared above.
     */
    internal val topBar = composableLambdaInstance(1340462297, false, @Composable {
        TopAppBar(
            title = titleText,
            colors = fqTopBarColors(),
        )
    }) as @Composable () -> Unit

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

    /**
     * The title and body text for the sign-out confirmation dialog come next. The body warns that
     * after signing in again, the SIM has to be chosen once more.
     */
    internal val signOutTitle = composableLambdaInstance(1328955630, false, @Composable {
        Text(
            text = "Sign out?",
        )
    }) as @Composable () -> Unit

    internal val signOutText = composableLambdaInstance(-1835225041, false, @Composable {
        Text(
            text = "Call tracking stops on this phone until you sign in again. You'll need to choose the SIM again.",
        )
    }) as @Composable () -> Unit

    /**
     * The confirm label is drawn in red to mark sign-out as destructive. The Cancel label after it
     * keeps the default colour.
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
