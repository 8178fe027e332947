package com.obvivo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import com.obvivo.app.ui.theme.fqTopBarColors

/**
 * The title lambda below is referenced by the top-bar lambda. Because of that, it has to be
 * initialised first, and declaration order in this object decides the initialisation order.
 */
internal object ComposableSingletonsPermissionsScreenKt {
    internal val `lambda$755153377` = composableLambdaInstance(755153377, false, @Composable {
        Text(
            text = "Allow call tracking",
        )
    }) as @Composable () -> Unit

    /**
     * This top bar takes the shared title lambda as its title slot, so the bar and its text are
     * built once and reused.
     */
    internal val `lambda$-725804515` = composableLambdaInstance(-725804515, false, @Composable {
        TopAppBar(
            title = `lambda$755153377`,
            colors = fqTopBarColors(),
        )
    }) as @Composable () -> Unit

    /**
     * The bold weight marks this as the main action, while "Ask again" below keeps the default
     * weight.
     */
    internal val `lambda$1851067754` = composableLambdaInstance(1851067754, false, @Composable fun RowScope.() {
            Text(
                text = "Open app settings",
                fontWeight = FontWeight.SemiBold,
            )
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$-1878020116` = composableLambdaInstance(-1878020116, false, @Composable fun RowScope.() {
            Text(
                text = "Ask again",
            )
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$-2030755341` = composableLambdaInstance(-2030755341, false, @Composable fun RowScope.() {
            Text(
                text = "Allow",
                fontWeight = FontWeight.SemiBold,
            )
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$1267349605` = composableLambdaInstance(1267349605, false, @Composable fun RowScope.() {
            Text(
                text = "Sign out",
            )
    }) as @Composable RowScope.() -> Unit
}
