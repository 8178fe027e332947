package com.obvivo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each value here is a composable lambda that captures nothing, so a single instance is built once
 * and reused on every recomposition. The integer passed to composableLambdaInstance is its key and
 * the false flag turns off tracking.
 */
internal object ComposableSingletonsCallDetailScreenKt {
    internal val titleText = composableLambdaInstance(-867746164, false, @Composable {
        Text(
            text = "Call details",
        )
    }) as @Composable () -> Unit

    internal val backIcon = composableLambdaInstance(-515478131, false, @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }) as @Composable () -> Unit

    /**
     * The RowScope receiver means this content is laid out inside a row, such as a button's
     * content slot. The 8.dp spacer keeps the 18.dp icon apart from the label.
     */
    internal val callBackLabel = composableLambdaInstance(-1337426179, false, @Composable fun RowScope.() {
            Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Call back",
                fontWeight = FontWeight.SemiBold,
            )
    }) as @Composable RowScope.() -> Unit

    internal val retryLabel = composableLambdaInstance(827595764, false, @Composable fun RowScope.() {
            Text(
                text = "Retry",
            )
    }) as @Composable RowScope.() -> Unit

    internal val noteLabel = composableLambdaInstance(1833438107, false, @Composable {
        Text(
            text = "Note",
        )
    }) as @Composable () -> Unit

    internal val notePlaceholder = composableLambdaInstance(1602175388, false, @Composable {
        Text(
            text = "What was discussed?",
        )
    }) as @Composable () -> Unit

    /**
     * The LazyItemScope receiver means this is the content of a single lazy-list item. Here it
     * heads the history list with a small start and top inset.
     */
    internal val historyHeader = composableLambdaInstance(509051883, false, @Composable fun LazyItemScope.() {
            SectionTitle(
                text = "Call history with this student",
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
    }) as @Composable LazyItemScope.() -> Unit
}
