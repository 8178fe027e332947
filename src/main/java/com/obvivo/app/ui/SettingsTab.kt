/*
 * Renders the settings screen as a scrolling column of cards that read live state from AppGraph:
 * the signed-in user from the session, and the tracked SIM and sync status from prefs flows. These
 * flows are collected with lifecycle awareness, so they stop updating while the screen is stopped.
 * Local remembered flags drive the in-flight UI for manual sync, update check and sign-out, and
 * each long action runs in a coroutine tied to this composition. On every resume the
 * battery-optimisation state is read again and a pending-count refresh is launched. Sign-out goes
 * through a confirmation dialog drawn after the Scaffold, so it overlays the whole screen.
 */
package com.obvivo.app.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obvivo.app.AppGraph
import com.obvivo.app.sync.SyncOutcome
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.util.Fmt
import kotlinx.coroutines.launch

/** Account + tracked SIM + sync status + sign-out, all backed by live state. */
@Composable
fun SettingsTab(onChangeSim: () -> Unit) {
    // updateScope and scope are both composition-scoped, so work launched in either is cancelled
    // when SettingsTab leaves the composition, for example a sync whose result would then never be
    // shown.
    val updateScope = rememberCoroutineScope()
    var checkingUpdate by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by AppGraph.session.state.collectAsStateWithLifecycle()
    val sim by AppGraph.prefs.trackedSimFlow.collectAsStateWithLifecycle()
    val status by AppGraph.prefs.statusFlow.collectAsStateWithLifecycle()
    // syncing and syncResult live only in this composition, so they reset to false and null
    // whenever the tab is recreated. Persisted results come from status instead.
    var syncing by remember { mutableStateOf(false) }
    var syncResult by remember { mutableStateOf<String?>(null) }

    var confirmSignOut by remember { mutableStateOf(false) }
    var signingOut by remember { mutableStateOf(false) }

    // Re-check when returning from the system battery-optimisation screen.
    var batteryIgnored by remember { mutableStateOf(true) }
    androidx.lifecycle.compose.LifecycleEventEffect(
        androidx.lifecycle.Lifecycle.Event.ON_RESUME
    ) {
        val pm = context.getSystemService(android.os.PowerManager::class.java)
        // A missing PowerManager is treated as "ignored", which keeps the warning hidden. The
        // initial true above also hides the warning and its button until this first ON_RESUME
        // check has run.
        batteryIgnored = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        // Refresh the live "waiting to upload" count every time Settings is shown.
        scope.launch { AppGraph.sync.countPending() }
    }

    // user may be null, and each field below falls back: the name to "Staff", the role/branch line
    // to "-", and the username row is omitted.
    val user = session.user
    Scaffold(
        topBar = ComposableSingletonsSettingsTabKt.topBar,
        containerColor = FqColors.Background,
        contentWindowInsets = WindowInsets(0),
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FqCard {
                SectionTitle("Signed in as")
                Text(
                    user?.displayName ?: "Staff",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = FqColors.Navy,
                )
                // Null parts drop out of the join. Role "Agent" with no branch gives "Agent", and
                // both null give an empty string that ifBlank turns into "-".
                Text(
                    listOfNotNull(user?.role, user?.branch).joinToString(" · ").ifBlank { "-" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = FqColors.Muted,
                )
                user?.username?.let {
                    Text("Username: $it", style = MaterialTheme.typography.bodySmall, color = FqColors.Muted)
                }
            }

            FqCard {
                SectionTitle("Tracked SIM")
                // The else branch uses !! because Kotlin cannot smart-cast a delegated state
                // property. The null check here is what guards those reads.
                if (sim == null) {
                    Text("No SIM selected.", color = FqColors.Red)
                } else {
                    Text(sim!!.label, fontWeight = FontWeight.SemiBold, color = FqColors.Navy)
                    // Network name and number are joined like the user line. If both are null, the
                    // text explains the SIM filter instead.
                    Text(
                        listOfNotNull(sim!!.networkName, sim!!.number).joinToString(" · ")
                            .ifBlank { "Only calls on this SIM are uploaded." },
                        style = MaterialTheme.typography.bodySmall,
                        color = FqColors.Muted,
                    )
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onChangeSim) { Text("Change SIM") }
            }

            FqCard {
                SectionTitle("Sync")
                Row2("Last successful sync", Fmt.epoch(status.lastSuccessAt))
                Row2("Last attempt", Fmt.epoch(status.lastAttemptAt))
                // The colour comes from lastOk independently of lastMessage, so a null message
                // still shows "-" in green or red.
                Row2("Result", status.lastMessage ?: "-", if (status.lastOk) FqColors.Green else FqColors.Red)
                // The count is whatever prefs last stored. It is refreshed by countPending on
                // resume and after a manual sync, and the return value of countPending isn't used
                // here.
                Row2("Waiting to upload", status.pending.toString())
                syncResult?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = FqColors.Royal)
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        if (!syncing) {
                            syncing = true; syncResult = null
                            scope.launch {
                                val out = AppGraph.sync.run("manual")
                                AppGraph.sync.countPending() // refresh "waiting to upload"
                                // The when has no else, so it compiles only while these four
                                // branches cover every SyncOutcome. A Done with uploaded 3 shows
                                // "Uploaded 3 call(s).", and uploaded 0 shows "Up to date.".
                                syncResult = when (out) {
                                    is SyncOutcome.Done ->
                                        if (out.uploaded == 0) "Up to date." else "Uploaded ${out.uploaded} call(s)."
                                    is SyncOutcome.Failed -> out.message
                                    is SyncOutcome.Skipped -> out.reason
                                    is SyncOutcome.Unauthorized -> "Signed out. Please sign in again."
                                }
                                // This line is reached after both suspend calls finish, so the
                                // spinner covers the pending-count refresh as well as the upload.
                                syncing = false
                            }
                        }
                    },
                    enabled = !syncing,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // The spinner sits before the label inside the button's row and is drawn white
                    // to contrast with the filled container.
                    if (syncing) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Sync now")
                }
            }

            FqCard {
                SectionTitle("Background running")
                Text(
                    if (batteryIgnored)
                        "Battery optimisation is off for Flow Qube, so calls upload in the background."
                    else
                        "Battery optimisation may delay uploads. Find Flow Qube in the list and choose \"Don't optimise\" / \"Unrestricted\".",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (batteryIgnored) FqColors.Green else FqColors.Ink,
                )
                // The action button appears only while optimisation is still on. Once the user
                // changes the setting, the next ON_RESUME hides it.
                if (!batteryIgnored) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = {
                        // Try the system list first; if it can't be opened, open this app's settings.
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is
                            // not an Activity. Any Throwable, such as ActivityNotFoundException on
                            // a device lacking this screen, falls back to openAppSettings.
                            context.startActivity(
                                android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e: Throwable) {
                            openAppSettings(context)
                        }
                    }) { Text("Allow background activity") }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "On Xiaomi / Redmi / POCO, Oppo, Realme, Vivo and iQOO phones, also turn on Autostart for Flow Qube (Security or Phone Manager app → Autostart / App launch), otherwise calls upload only when you open the app.",
                    style = MaterialTheme.typography.bodySmall,
                    color = FqColors.Muted,
                )
                TextButton(onClick = { openAppSettings(context) }) { Text("Open app settings / Autostart") }
            }

            FqCard {
                SectionTitle("About")
                // Queried for the app's own package with no flags. The version row shows, for
                // example, "1.4 (14)" from versionName and the long version code, which on API 28
                // and later includes the major part in its upper bits.
                val installed = context.packageManager.getPackageInfo(context.packageName, 0)
                Row2("Version", "${installed.versionName} (${PackageInfoCompat.getLongVersionCode(installed)})")
                Row2("Device", "${Build.MANUFACTURER} ${Build.MODEL}")
                TextButton(onClick = {
                    if (!checkingUpdate) {
                        // checkingUpdate is set before launching and cleared after check returns.
                        // This both blocks repeat taps and switches the label to "Checking…".
                        checkingUpdate = true
                        updateScope.launch {
                            // Only a null result from the forced check gets a toast here. A
                            // non-null result is left to whatever check itself does with it.
                            val found = com.obvivo.app.update.AppUpdater.check(context, force = true)
                            checkingUpdate = false
                            // If no update was found, say so.
                            if (found == null) {
                                android.widget.Toast
                                    .makeText(context, "You have the latest version.", android.widget.Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                }) { Text(if (checkingUpdate) "Checking…" else "Check for updates", fontWeight = FontWeight.SemiBold) }
            }

            // This button only opens the dialog. signingOut is set by the dialog's confirm button,
            // which disables this one and changes its label to "Signing out…".
            Button(
                onClick = { confirmSignOut = true },
                enabled = !signingOut,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FqColors.Red),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text(if (signingOut) "Signing out…" else "Sign out", fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(12.dp))
        }
    }

    // Dismissing by tapping outside or pressing Back only clears confirmSignOut, so no sign-out
    // happens.
    if (confirmSignOut) {
        // Confirm closes the dialog and sets signingOut before launching signOut, so the button
        // reflects progress immediately, before the suspend call returns.
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false; signingOut = true
                    scope.launch { AppGraph.session.signOut() }
                }) { Text("Sign out") }
            },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }) { Text("Cancel") } },
            title = { Text("Sign out?") },
            text = { Text("You will need to sign in again to keep syncing calls.") },
        )
    }
}

/**
 * Lays out a label/value pair. The label gets a fixed 150dp column so values in consecutive rows
 * line up. The value takes the remaining width through weight and wraps there, and Top alignment
 * keeps a multi-line value level with its label. valueColor defaults to Ink, and only the Result
 * row overrides it.
 */
@Composable
private fun Row2(label: String, value: String, valueColor: Color = FqColors.Ink) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = FqColors.Muted, modifier = Modifier.width(150.dp))
        Text(value, style = MaterialTheme.typography.bodySmall, color = valueColor, modifier = Modifier.weight(1f))
    }
}
