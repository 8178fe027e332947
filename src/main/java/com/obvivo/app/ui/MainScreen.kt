/*
 * Hosts the app's tabbed main shell and a full-screen call-detail view. Two controllers are
 * created once and reused across recompositions, and the dashboard one is destroyed when the
 * screen leaves composition. Every item from AppGraph.callUpdates is fed into the calls controller
 * and also replaces the open detail call when the ids match. While a call is selected, the detail
 * screen is drawn instead of the Scaffold until back clears it.
 */
package com.obvivo.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.obvivo.app.AppGraph
import com.obvivo.app.data.CallItem
import com.obvivo.app.ui.theme.FqColors

/** Main shell with Dashboard / Calls / Settings tabs. */
@Composable
fun MainScreen(onChangeSim: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index into the tabs list (0 Dashboard, 1 Calls, 2 Settings); rememberSaveable keeps it
    // across activity recreation, unlike selectedCall.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var selectedCall by remember { mutableStateOf<CallItem?>(null) }

    // Remembered so recomposition reuses one instance; it needs the destroy call registered below.
    val dashboard = remember { DashboardController(context, scope) }
    val callsCtl = remember { CallsController(scope) }

    // The Unit key registers this once, so destroy runs only when MainScreen leaves composition.
    DisposableEffect(Unit) { onDispose { dashboard.destroy() } }

    LaunchedEffect(Unit) {
        // Refresh the profile; failures are ignored.
        runCatching { AppGraph.session.refreshProfile() }
    }
    // Runs for as long as MainScreen is composed, including while the detail view is shown,
    // because these effects are registered before the early return.
    LaunchedEffect(Unit) {
        AppGraph.callUpdates.collect { item ->
            callsCtl.apply(item)
            // Keep an open call-detail screen in sync with incoming updates.
            if (selectedCall?.id == item.id) selectedCall = item
        }
    }

    // A local val lets the delegated var smart-cast to non-null.
    val open = selectedCall
    if (open != null) {
        CallDetailScreen(call = open, onBack = { selectedCall = null })
        return
    }

    // List order fixes the index that the tab state and the when below rely on.
    val tabs = listOf(
        Tab("Dashboard", FqIcons.dashboard),
        Tab("Calls", Icons.Filled.Call),
        Tab("Settings", Icons.Filled.Settings),
    )

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                tabs.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = FqColors.Navy,
                            selectedTextColor = FqColors.Navy,
                            indicatorColor = FqColors.Gold,
                            unselectedIconColor = FqColors.Muted,
                            unselectedTextColor = FqColors.Muted,
                        ),
                    )
                }
            }
        },
        containerColor = FqColors.Background,
        // Zero content insets; the NavigationBar applies its own bottom padding.
        contentWindowInsets = WindowInsets(left = 0, top = 0, right = 0, bottom = 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // The else branch catches index 2 and any other value.
            when (tab) {
                0 -> DashboardTab(dashboard)
                // Choosing a call sets selectedCall, which swaps in the detail screen on the next
                // recomposition.
                1 -> CallsTab(callsCtl, { selectedCall = it }, onChangeSim)
                else -> SettingsTab(onChangeSim)
            }
        }
    }
}
