/*
 * Shows one call's details in Compose and lets the user call the number back or attach a note and
 * outcome to that call. The screen renders what the CallItem already carries. When the call is
 * linked to a student with a positive id, it also fetches that student's fuller record and prior
 * calls through AppGraph.api, and fetched fields win over the call's own. Saving a note posts it
 * to the API, emits the updated call on AppGraph.callUpdates, clears the form and bumps a reload
 * counter so the student fetch runs again. Call-back places the call through TelecomManager on the
 * tracked SIM, or opens the dialer if that cannot happen.
 */
package com.obvivo.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obvivo.app.AppGraph
import com.obvivo.app.data.CALL_OUTCOMES
import com.obvivo.app.data.CallItem
import com.obvivo.app.data.StudentWithCalls
import com.obvivo.app.net.userMessage
import com.obvivo.app.sync.SyncLogic
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.ui.theme.fqTopBarColors
import com.obvivo.app.util.Fmt
import com.obvivo.app.util.Perms
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Call detail: header with call-back, the matched student's details, a note form, and prior calls. */
@Composable
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
fun CallDetailScreen(call: CallItem, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // Keyed on the call's student so a call for another student, or none, drops the fetched one.
    val student = remember(call.student?.id) { mutableStateOf<StudentWithCalls?>(null) }
    val studentLoad = remember(call.student?.id) { mutableStateOf(false) }
    val studentErr = remember(call.student?.id) { mutableStateOf<String?>(null) }
    // Draft outcome and note are keyed on call.id, so opening a different call starts with an
    // empty form.
    val outcome = remember(call.id) { mutableStateOf<String?>(null) }
    val noteText = remember(call.id) { mutableStateOf("") }
    // Not keyed. It blocks a second submission while a save is in flight and disables the note
    // field meanwhile.
    val saving = remember { mutableStateOf(false) }
    // A counter whose only job is to change the LaunchedEffect key. Incrementing it re-runs the
    // student fetch with the same id.
    val reload = remember { mutableStateOf(0) }

    // System back goes to the same onBack as the top-bar arrow.
    BackHandler(onBack = onBack)

    // An id of zero or below counts as no student, so nothing is fetched. The student card still
    // renders from call.student if that object is present.
    val studentId = call.student?.id?.takeIf { it > 0 }

    // The fetch re-runs whenever the student changes or reload is bumped. With no student id, it
    // does nothing, and the state above starts empty for the new student.
    LaunchedEffect(studentId, reload.value) {
        if (studentId != null) {
            studentLoad.value = true
            studentErr.value = null
            try {
                // The state changes only on success. A failed retry keeps whatever record was
                // fetched earlier.
                student.value = AppGraph.api.student(studentId)
            } catch (e: CancellationException) {
                // Cancellation happens when the keys change or the screen leaves composition.
                // Rethrowing it keeps cancellation from being shown as a user-facing error.
                throw e
            } catch (e: Exception) {
                studentErr.value = e.userMessage()
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never sticks.
                studentLoad.value = false
            }
        }
    }

    val style = directionStyle(call.direction)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = FqColors.Navy)
                    }
                },
                colors = fqTopBarColors(),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = FqColors.Background,
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                FqCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoundIcon(style.icon, style.color, Modifier, 48)
                        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(
                                SyncLogic.formatPhoneForDisplay(call.phone),
                                color = FqColors.Navy,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                "${style.label} call",
                                color = style.color,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Fact("When", Fmt.dateTime(call.callDatetime))
                    // Only when the direction label is exactly "Missed" does the row show "Missed"
                    // in place of a formatted duration.
                    Fact("Duration", if (style.label == "Missed") "Missed" else Fmt.duration(call.durationSeconds))
                    call.simLabel?.let { Fact("SIM", it) }
                    // Any matchType other than the two known values, null included, reads as
                    // unmatched.
                    Fact("Matched", when (call.matchType) {
                        "student" -> "Student's number"
                        "guardian" -> "Guardian's number"
                        else -> "Not matched to a student"
                    })
                    // Blank outcome or note strings are skipped rather than shown as empty rows.
                    call.outcome?.takeIf { it.isNotBlank() }?.let { Fact("Outcome", it) }
                    call.note?.takeIf { it.isNotBlank() }?.let { Fact("Note", it) }

                    Spacer(Modifier.height(12.dp))
                    // The button is disabled for numbers that aren't dialable. callBack repeats
                    // the check after trimming.
                    val canDial = SyncLogic.isDialable(call.phone)
                    Button(
                        onClick = { callBack(ctx, call.phone) },
                        enabled = canDial,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                    ) {
                        Icon(Icons.Filled.Call, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Call back", fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            item {
                FqCard {
                    SectionTitle("Student")
                    val s = call.student
                    if (s == null) {
                        Text(
                            "Unknown number: not matched to any student or guardian.",
                            color = FqColors.Muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        // detail stays null until the fetch succeeds. Until then, every row below
                        // falls back to the call's embedded student.
                        val detail = student.value?.student
                        val mini = detail?.mini
                        Text(
                            s.displayName,
                            color = FqColors.Navy,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(6.dp))
                        Fact("Reg no", s.regno ?: "-")
                        // Precedence is fetched mini value, then the call's value, then "-". For
                        // example, before the fetch returns, a call whose student has joinStatus
                        // "Active" shows "Active".
                        Fact("Status", mini?.joinStatus ?: s.joinStatus ?: "-")
                        (mini?.course ?: s.course)?.let { Fact("Course", it) }
                        detail?.batch?.let { Fact("Batch", it) }
                        (mini?.branch ?: s.branch)?.let { Fact("Branch", it) }
                        (mini?.mobile ?: s.mobile)?.let { Fact("Mobile", SyncLogic.formatPhoneForDisplay(it)) }
                        val gName = detail?.guardianName
                        val gMobile = mini?.guardianMobile ?: s.guardianMobile
                        // The guardian row is shown if either part exists. Name "Ravi" with no
                        // mobile gives just "Ravi"; with both, they are joined by " · ".
                        if (gName != null || gMobile != null) {
                            Fact("Guardian", listOfNotNull(gName, gMobile?.let { SyncLogic.formatPhoneForDisplay(it) })
                                .joinToString(" · "))
                        }
                        detail?.email?.let { Fact("Email", it) }
                        detail?.admissionDate?.let { Fact("Admission", it) }
                        detail?.bdaName?.let { Fact("BDA", it) }

                        // The spinner sits under the facts already shown, so the card keeps its
                        // call-derived content while loading.
                        if (studentLoad.value) {
                            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(22.dp))
                            }
                        }
                        studentErr.value?.let { err ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(err, color = FqColors.Red, style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1f))
                                // Bumping reload re-keys the LaunchedEffect, which clears this
                                // error and fetches again.
                                TextButton(onClick = { reload.value = reload.value + 1 }) {
                                    Text("Retry")
                                }
                            }
                        }
                    }
                }
            }

            item {
                FqCard {
                    SectionTitle("Add note")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping the selected chip clears it, so at most one outcome is chosen at
                        // any time.
                        CALL_OUTCOMES.forEach { o ->
                            FilterChip(
                                selected = outcome.value == o,
                                onClick = { outcome.value = if (outcome.value == o) null else o },
                                label = { Text(o) },
                            )
                        }
                    }
                    // An edit that would exceed 1000 characters is dropped whole, not truncated.
                    // Pasting text that would make 1005 characters leaves the field unchanged.
                    OutlinedTextField(
                        value = noteText.value,
                        onValueChange = { if (it.length <= 1000) noteText.value = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("Note") },
                        placeholder = { Text("What was discussed?") },
                        minLines = 2,
                        maxLines = 5,
                        enabled = !saving.value,
                        supportingText = { Text("${noteText.value.length}/1000") },
                    )
                    // Saving needs either non-blank text or a chosen outcome. This matches the
                    // message fallback in onClick.
                    val canSave = !saving.value && (noteText.value.isNotBlank() || outcome.value != null)
                    // If the note is blank, the outcome text itself becomes the message. An empty
                    // note with an outcome selected therefore sends that outcome both as text and
                    // as outcome. The repeated saving check covers a second tap that arrives
                    // before recomposition disables the button.
                    Button(
                        onClick = {
                            val msg = noteText.value.trim().ifBlank { outcome.value ?: "" }
                            if (msg.isNotBlank() && !saving.value) {
                                saving.value = true
                                // Runs in the composition's scope, so leaving the screen cancels
                                // an unfinished save.
                                scope.launch {
                                    try {
                                        // take(1000) caps the message again, since a chosen
                                        // outcome can stand in for the typed text.
                                        val updated = AppGraph.api.addNote(call.id, msg.take(1000), outcome.value)
                                        // tryEmit doesn't suspend. Its boolean result is ignored
                                        // here.
                                        AppGraph.callUpdates.tryEmit(updated)
                                        noteText.value = ""
                                        outcome.value = null
                                        // Shown apart, since showSnackbar waits for dismissal.
                                        scope.launch { snack.showSnackbar("Note saved") }
                                        // Refetching the student refreshes the previous-calls
                                        // list, which comes only from that record.
                                        if (studentId != null) reload.value = reload.value + 1
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        // The error snackbar is also launched separately, so the
                                        // finally block runs without waiting for it to be
                                        // dismissed.
                                        scope.launch { snack.showSnackbar(e.userMessage()) }
                                    } finally {
                                        // Cleared on every path, which re-enables the field and
                                        // the button.
                                        saving.value = false
                                    }
                                }
                            }
                        },
                        enabled = canSave,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        if (saving.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("Save note", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            // Prior calls exist only on the fetched record. They stay hidden until a fetch
            // succeeds and never appear for unmatched calls.
            val prior = student.value?.calls.orEmpty()
            if (prior.isNotEmpty()) {
                item { SectionTitle("Previous calls") }
                item {
                    FqCard {
                        prior.forEachIndexed { i, c ->
                            if (i > 0) HorizontalDivider(color = FqColors.Line)
                            // Rows here do nothing when tapped.
                            CallRow(c, onClick = {}, showStaff = true)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One label/value line. The label takes a fixed 96dp column and the value takes the rest, wrapping
 * as needed. Top alignment keeps the label level with the value's first line.
 */
@Composable
private fun Fact(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(96.dp), color = FqColors.Muted, style = MaterialTheme.typography.bodySmall)
        Text(value, modifier = Modifier.weight(1f), color = FqColors.Ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Trims the number and re-checks it, so a null or undialable number does nothing at all.
 */
private fun callBack(ctx: Context, phone: String?) {
    val p = phone?.trim().orEmpty()
    if (!SyncLogic.isDialable(p)) return
    // The number goes in as the scheme-specific part of a tel: URI, the form both placeCall and
    // ACTION_DIAL accept.
    val uri = Uri.fromParts("tel", p, null)
    // With CALL_PHONE this places the call directly, honouring the tracked SIM.
    val placed = Perms.has(ctx, Manifest.permission.CALL_PHONE) && try {
        val tm = ctx.getSystemService(TelecomManager::class.java)
        if (tm != null) {
            val extras = Bundle()
            // If the tracked SIM has no account handle, the extras stay empty and the system
            // chooses the account.
            AppGraph.sims.phoneAccountHandleFor(AppGraph.prefs.trackedSim)?.let {
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
            }
            tm.placeCall(uri, extras)
            true
        } else false
    } catch (e: Exception) {
        false
    }
    if (!placed) {
        // Fall back to the dialer (e.g. CALL_PHONE not granted).
        runCatching {
            // NEW_TASK allows starting from a non-Activity context. runCatching swallows a failure
            // such as having no dialer to handle the intent, so the tap then has no effect.
            ctx.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
