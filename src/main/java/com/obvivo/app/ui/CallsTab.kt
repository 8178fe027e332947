/*
 * Renders the Calls screen for one selected day. It shows a top bar naming the tracked SIM, a date
 * bar, status banners, filter chips with counts and a paged call list, all read from a
 * CallsController and from the status and tracked-SIM flows in AppGraph.prefs. The controller
 * holds the day's state: date, items, the visible subset, filter, next page, loading flags and
 * error. Every user action goes back to it through changeDate, setFilter, load, loadMore or
 * refreshWithSync. Loading starts once on entry, each resume re-checks the permission and launches
 * a sync, and a new successful upload triggers a reload of today's list.
 */
package com.obvivo.app.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.obvivo.app.AppGraph
import com.obvivo.app.data.CallItem
import com.obvivo.app.sync.SyncLogic
import com.obvivo.app.ui.ComposableSingletonsCallsTabKt.LoadMoreLabel
import com.obvivo.app.ui.ComposableSingletonsCallsTabKt.LoadingPlaceholder
import com.obvivo.app.ui.ComposableSingletonsCallsTabKt.NextIcon
import com.obvivo.app.ui.ComposableSingletonsCallsTabKt.PreviousIcon
import com.obvivo.app.ui.ComposableSingletonsCallsTabKt.RetryLabel
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.ui.theme.fqTopBarColors
import com.obvivo.app.util.Fmt
import com.obvivo.app.util.Perms
import java.time.LocalDate
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect

/**
 * The Calls tab: date bar, status banners, summary chips and the day's call list.
 */
@Composable
fun CallsTab(
    c: CallsController,
    onOpen: (CallItem) -> Unit,
    onChangeSim: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by AppGraph.prefs.statusFlow.collectAsStateWithLifecycle()
    val tracked by AppGraph.prefs.trackedSimFlow.collectAsStateWithLifecycle()
    // Perms.hasRequired is a one-off read, so its result is kept in remembered state and refreshed
    // on every resume below; that is how a permission granted in system settings clears the red
    // banner once the user comes back.
    val permission = remember { mutableStateOf(Perms.hasRequired(context)) }

    // Keyed on Unit, so this runs when CallsTab enters composition and not again on recomposition.
    LaunchedEffect(Unit) { c.ensureLoaded() }

    // Re-check the permission and start a sync whenever the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        permission.value = Perms.hasRequired(context)
        // Launched in the remembered scope, which is cancelled when CallsTab leaves composition,
        // so a sync still running at that point is cancelled with it.
        scope.launch { syncCallsOnResume() }
    }

    // After a successful upload, reload today's list if it has already been loaded once.
    LaunchedEffect(status.lastSuccessAt) {
        // The effect also runs on first composition, and the loadedOnce guard makes it do nothing
        // until a first load has happened. For example, an upload of 3 calls while today is shown
        // and no refresh is running reloads the list, but the same upload while yesterday is shown
        // changes nothing.
        if (c.loadedOnce && status.lastUploaded > 0 && c.date == LocalDate.now() && !c.refreshing) {
            c.load()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Calls", fontWeight = FontWeight.SemiBold)
                        tracked?.let {
                            Text(
                                "Tracking ${it.label}",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White.copy(alpha = 0.75f)
                            )
                        }
                    }
                },
                colors = fqTopBarColors()
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = FqColors.Background
    ) { inner ->
        PullToRefreshBox(
            isRefreshing = c.refreshing,
            onRefresh = { c.refreshWithSync() },
            modifier = Modifier.fillMaxSize().padding(inner)
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                item { DateBar(c.date, onDate = { c.changeDate(it) }) }

                item {
                    Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shown in red with a Settings action, ahead of the other banners, since
                        // without the permission no calls are read at all.
                        if (!permission.value) {
                            Banner(
                                "Call log permission is off, so calls aren't being tracked.",
                                Modifier,
                                FqColors.Red,
                                FqColors.RedSoft,
                                action = "Settings",
                                onAction = { openAppSettings(context) }
                            )
                        }
                        // A null tracked SIM means nothing is tracked; the Choose action hands
                        // control to the caller through onChangeSim.
                        if (tracked == null) {
                            Banner(
                                "No SIM selected, so calls aren't being tracked.",
                                action = "Choose",
                                onAction = onChangeSim
                            )
                        }
                        if (status.pending > 0) {
                            // The last error is appended only when the last attempt failed. For
                            // example, pending 2 with lastOk false and message "timeout" reads "2
                            // call(s) waiting to upload · timeout".
                            Banner(
                                "${status.pending} call(s) waiting to upload" +
                                    if (!status.lastOk && status.lastMessage != null) " · ${status.lastMessage}" else "",
                                action = "Sync now",
                                onAction = { c.refreshWithSync() }
                            )
                        } else if (!status.lastOk && status.lastMessage != null && status.lastAttemptAt > 0) {
                            // Requiring lastAttemptAt > 0 keeps this banner hidden before any sync
                            // has been attempted, even though lastOk is then false.
                            Banner("Last sync: ${status.lastMessage}", action = "Retry",
                                onAction = { c.refreshWithSync() })
                        }
                    }
                }

                item { SummaryChips(c) }

                when {
                    // Branch order matters. The placeholder and the full-width error only replace
                    // the list while no items are held, so a reload or a failed page load on a
                    // filled list keeps the rows on screen.
                    c.loading && c.items.isEmpty() -> item { LoadingPlaceholder() }

                    c.error != null && c.items.isEmpty() -> item {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(c.error!!, color = FqColors.Muted)
                            // Retry calls load directly, without the sync that the pull-to-refresh
                            // and banner actions start.
                            TextButton(onClick = { c.load() }) { RetryLabel() }
                        }
                    }

                    // An empty visible list is told apart by whether the day itself has no items
                    // or the selected filter has removed them all. While a next page exists, the
                    // branch below shows the load-more footer instead, so later calls can be loaded.
                    c.visible.isEmpty() && c.nextPage == null -> item {
                        Text(
                            if (c.items.isEmpty()) "No tracked calls on this day." else "No calls match this filter.",
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            color = FqColors.Muted
                        )
                    }

                    else -> {
                        val visible = c.visible
                        // Lazy list keys must be unique, so two calls with the same id in visible
                        // would make the list throw; stable ids also let rows keep their place
                        // across reloads.
                        items(visible, key = { it.id }) { call ->
                            CallRow(call, onClick = { onOpen(call) })
                        }
                        // The footer shows a spinner while a page is being fetched and a button
                        // otherwise, so a second loadMore cannot be started from here mid-fetch.
                        if (c.nextPage != null) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                    if (c.loadingMore) {
                                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                    } else {
                                        OutlinedButton(onClick = { c.loadMore() }) { LoadMoreLabel() }
                                    }
                                }
                            }
                        }
                        // With rows present, an error is shown as a small red line under the list
                        // instead of replacing it.
                        if (c.error != null) {
                            item {
                                Text(
                                    c.error!!,
                                    modifier = Modifier.padding(16.dp),
                                    color = FqColors.Red,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DateBar(date: LocalDate, onDate: (LocalDate) -> Unit) {
    val context = LocalContext.current
    // Read on each composition from the system default time zone; it bounds the next button and is
    // passed to Fmt.day for the label.
    val today = LocalDate.now()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Going back has no lower bound; only forward movement is limited to today.
        IconButton(onClick = { onDate(date.minusDays(1)) }) { PreviousIcon() }
        TextButton(
            onClick = {
                DatePickerDialog(
                    context,
                    { _, y, m, d -> onDate(LocalDate.of(y, m + 1, d)) },
                    date.year, date.monthValue - 1, date.dayOfMonth
                ).apply { datePicker.maxDate = System.currentTimeMillis() }.show()
            },
            modifier = Modifier.weight(1f)
        ) {
            Icon(Icons.Filled.DateRange, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(Fmt.day(date, today), color = FqColors.Navy, fontWeight = FontWeight.SemiBold)
        }
        // Disabled once the date is today or later, matching the picker's maximum date.
        IconButton(onClick = { onDate(date.plusDays(1)) }, enabled = date.isBefore(today)) {
            NextIcon()
        }
    }
}

@Composable
private fun SummaryChips(controller: CallsController) {
    val summary = controller.summary
    // Each chip pairs a filter with its count from the controller's summary; a chip appears
    // selected when its filter equals the controller's current filter.
    val chips = listOf(
        CallFilter.ALL to "Total ${summary.total}",
        CallFilter.INCOMING to "Incoming ${summary.incoming}",
        CallFilter.OUTGOING to "Outgoing ${summary.outgoing}",
        CallFilter.MISSED to "Missed ${summary.missed}",
        CallFilter.MATCHED to "Matched ${summary.matched}"
    )
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keyed by the enum name, which is unique among the five filters listed above.
        items(chips, key = { it.first.name }) { (f, label) ->
            FilterChip(selected = controller.filter == f, onClick = { controller.setFilter(f) }, label = { Text(label) })
        }
    }
}

@Composable
fun CallRow(call: CallItem, onClick: () -> Unit, showStaff: Boolean = false) {
    // The direction style supplies the icon, the colour and a label that decides below whether a
    // duration or "Missed" is shown.
    val dir = directionStyle(call.direction)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RoundIcon(dir.icon, dir.color)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            val student = call.student
            if (student != null) {
                Text(student.displayName, color = FqColors.Ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(student.regno, student.joinStatus, if (call.matchType == "guardian") "guardian's number" else null).joinToString(" · "),
                    color = FqColors.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Text("Unknown number", color = FqColors.Muted, fontWeight = FontWeight.SemiBold)
            }
            Text(SyncLogic.formatPhoneForDisplay(call.phone), color = FqColors.Ink, style = MaterialTheme.typography.bodySmall)
            if (showStaff && call.staffName != null) {
                Text("By ${call.staffName}", color = FqColors.Royal, style = MaterialTheme.typography.bodySmall)
            }
            // Outcome and note are joined when present. Outcome "Interested" with no note gives
            // "Interested", and the line is skipped when both are null.
            val detail = listOfNotNull(call.outcome, call.note).joinToString(" — ")
            if (detail.isNotBlank()) {
                Text(detail, color = FqColors.Amber, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // With showStaff false, only the time is shown; with it set, the full date-time is
            // shown and the staff line above is added.
            Text(
                if (showStaff) Fmt.dateTime(call.callDatetime) else Fmt.time(call.callDatetime),
                color = FqColors.Ink, style = MaterialTheme.typography.labelMedium
            )
            Text(
                if (dir.label != "Missed") Fmt.duration(call.durationSeconds) else "Missed",
                color = dir.color, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
