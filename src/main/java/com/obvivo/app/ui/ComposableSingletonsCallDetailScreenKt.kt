/*
 * Keeps the call detail screen's fixed content as stored composable lambdas: the title, a back
 * arrow, call-back and retry button contents, the note field's label and placeholder, and the call
 * history header. Each lambda's receiver matches the slot it fills. RowScope ones go into a Row
 * slot such as a button's content, the LazyItemScope one into a lazy list item, and plain ones
 * into title, icon, label or placeholder slots.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each value here is a composable lambda that captures nothing, so a single instance is built once
 * and reused on every recomposition.
 */
internal object ComposableSingletonsCallDetailScreenKt {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Call details",
        )
    }

    /**
     * Screen readers announce the Back description for the arrow, since it has no visible text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * The null contentDescription leaves the icon out of accessibility, because the Call back text
     * beside it already names the action. The 8 dp spacer separates the 18 dp icon from that text.
     */
    internal val callBackLabel: @Composable RowScope.() -> Unit = {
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
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Retry",
            )
    }

    internal val noteLabel: @Composable () -> Unit = {
        Text(
            text = "Note",
        )
    }

    internal val notePlaceholder: @Composable () -> Unit = {
        Text(
            text = "What was discussed?",
        )
    }

    /**
     * The 4 dp start and top padding shifts the header inside its list item. The LazyItemScope
     * receiver means it can only be passed where a lazy item body is expected.
     */
    internal val historyHeader: @Composable LazyItemScope.() -> Unit = {
            SectionTitle(
                text = "Call history with this student",
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
    }
}
