/*
 * Shows a SIM picker that loads the device's SIMs and call lines off the main thread, lets the
 * user choose one SIM and hand-link lines no SIM owns, then saves the choice and starts syncing.
 * SimScreen keeps all state in remembered holders (loading flag, SIM list, line list, selected id,
 * linked ids). A LaunchedEffect keyed on a refresh counter reloads the lists and fixes up the
 * selection. SimCard renders each SIM, and LineRow renders each line after ownerOf works out which
 * SIM owns it. The bottom button hands the selection and links to save, which stores them,
 * schedules sync and then calls onDone.
 */
package com.obvivo.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obvivo.app.AppGraph
import com.obvivo.app.data.TrackedSim
import com.obvivo.app.sim.LineStat
import com.obvivo.app.sim.SimInfo
import com.obvivo.app.sync.SyncScheduler
import com.obvivo.app.ui.ComposableSingletonsSimScreenKt.lineListHeader
import com.obvivo.app.ui.ComposableSingletonsSimScreenKt.noLinesMessage
import com.obvivo.app.ui.ComposableSingletonsSimScreenKt.simListHeader
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.ui.theme.fqTopBarColors
import com.obvivo.app.util.Fmt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SIM selection, shown at first setup (when [sim] is null) and later to change the tracked SIM.
 *
 * Lists the SIMs on the device and the call lines found, with the SIM each line belongs to.
 * Lines no SIM owns can be linked to the selected SIM by hand.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimScreen(sim: TrackedSim?, onDone: () -> Unit, onCancel: (() -> Unit)?) {
	val ctx = LocalContext.current
	// Bumped by the Refresh actions to reload SIMs and lines.
	var refresh by remember { mutableIntStateOf(0) }
	// Starts true so the first frame shows the spinner instead of the empty-list banner and
	// message.
	val loading = remember { mutableStateOf(true) }
	val sims = remember { mutableStateOf<List<SimInfo>>(emptyList()) }
	val lines = remember { mutableStateOf<List<LineStat>>(emptyList()) }
	// Seeded from the already tracked SIM, or null at first setup.
	val selectedId = remember { mutableStateOf(sim?.subscriptionId) }
	// Seeded with the previously saved manual links, so editing starts from what was stored.
	val linkedIds = remember { mutableStateOf(sim?.linkedAccountIds ?: emptySet()) }
	// Keyed on refresh, so each increment cancels a load still running and starts a new one.
	LaunchedEffect(refresh) {
		loading.value = true
		val (foundSims, foundLines) = withContext(Dispatchers.IO) { loadSimsAndLines() }
		sims.value = foundSims
		lines.value = foundLines
		// With exactly one SIM and nothing chosen, or a chosen SIM that is gone, that SIM is
		// preselected. With zero or several, the user has to pick.
		if (foundSims.size == 1 && foundSims.none { it.subscriptionId == selectedId.value }) {
			// Example: the only SIM has id 3 and selectedId is null or 5, so it becomes 3, and the
			// check below then keeps it.
			selectedId.value = foundSims[0].subscriptionId
		}
		// Runs after the preselect so the single-SIM case survives. Example: SIMs 1 and 2 exist
		// and the stored id is 5, so the selection is cleared.
		if (selectedId.value != null && foundSims.none { it.subscriptionId == selectedId.value }) {
			selectedId.value = null
		}
		loading.value = false
	}
	// System Back cancels when the screen can be cancelled.
	if (onCancel != null) BackHandler(onBack = onCancel)
	// Looked up again on each recomposition, and null while the lists are empty or when the id
	// matches no SIM found.
	val selected = sims.value.firstOrNull { it.subscriptionId == selectedId.value }
	val firstSetup = sim == null
	// True only when a tracked SIM exists and the user picked a different one. Example: tracked 1
	// and picked 2 gives true, while picked 1 gives false.
	val changing = sim != null && selected != null &&
		selected.subscriptionId != sim.subscriptionId
	Scaffold(
		topBar = {
			TopAppBar(
				title = { Text(if (firstSetup) "Choose your work SIM" else "Change tracked SIM") },
				navigationIcon = {
					if (onCancel != null) IconButton(onClick = onCancel) { backIcon(FqColors.Navy) }
				},
				actions = {
					IconButton(onClick = { refresh++ }) { refreshIcon(FqColors.Muted) }
				},
				colors = fqTopBarColors(),
			)
		},
		bottomBar = {
			val note = when {
				selected == null -> "Select one SIM to continue."
				// Here selected is non-null and is the SIM already tracked, so saving keeps
				// tracking on the same SIM.
				!firstSetup && !changing -> "Tracking stays on ${selected.label}."
				else -> "All calls on ${selected.label}, including past calls still on this " +
					"phone, will be uploaded. Other SIMs stay private."
			}
			Column(
				Modifier.background(Color.White)
					.navigationBarsPadding()
					.padding(16.dp),
			) {
				Text(
					note,
					color = FqColors.Muted,
					style = MaterialTheme.typography.bodySmall,
					modifier = Modifier.padding(bottom = 8.dp),
				)
				// The button is disabled without a selection, and save also returns early on null.
				// The lambda captures the selected SIM from this composition.
				Button(
					onClick = { save(selected, ctx, onDone, linkedIds, sims) },
					enabled = selected != null,
					modifier = Modifier.fillMaxWidth().height(48.dp),
					shape = RoundedCornerShape(12.dp),
				) {
					Text(
						if (selected == null) "Choose a SIM"
						else "Track ${selected.label}",
						fontWeight = FontWeight.SemiBold,
					)
				}
			}
		},
		containerColor = FqColors.Background,
	) { pad ->
		if (loading.value) {
			Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
				CircularProgressIndicator()
			}
			// Leaves the content lambda early, so no list is built while loading.
			return@Scaffold
		}
		LazyColumn(
			Modifier.fillMaxSize().padding(pad),
			contentPadding = PaddingValues(16.dp),
			verticalArrangement = Arrangement.spacedBy(10.dp),
		) {
			// ── SIMs on this device ──────────────────────────────────────────────
			item { simListHeader() }
			// Shown in addition to the header, and the items call below then adds nothing.
			if (sims.value.isEmpty()) {
				item {
					Banner(
						"No active SIM found. Insert a SIM (or turn it on in the phone's SIM settings), " +
							"then tap Refresh.",
						color = FqColors.Red,
						background = FqColors.RedSoft,
						action = "Refresh",
						onAction = { refresh++ },
					)
				}
			}
			// Keys must be unique across the list, and keying by subscription id keeps each card's
			// identity stable across refreshes.
			items(sims.value, key = { it.subscriptionId }) { info ->
				SimCard(info, selected = info.subscriptionId == selectedId.value,
					onClick = { selectedId.value = info.subscriptionId })
			}
			// ── Call lines ───────────────────────────────────────────────────────
			item { lineListHeader() }
			if (lines.value.isEmpty()) {
				item {
					noLinesMessage()
				}
			}
			// The prefix keeps these string keys apart from the other items' keys in the same
			// list. A blank account id becomes the key "line:".
			items(lines.value, key = { "line:" + it.accountId }) { line ->
				val ownerSim = ownerOf(line.accountId, sims.value)
				// The literal "unknown" doubles as the no-owner marker that canLink and LineRow's
				// colour check compare against.
				val owner = ownerSim?.label ?: "unknown"
				// A line counts as uploaded when the selected SIM owns it or it is hand-linked.
				// Example: owner SIM 2 with SIM 1 selected gives false unless the id is in
				// linkedIds.
				val trackedLine = selected != null &&
					(ownerSim?.subscriptionId == selected.subscriptionId || line.accountId in linkedIds.value)
				// Linking is offered only for lines no SIM owns, and only once a SIM is selected.
				LineRow(
					line, owner, trackedLine,
					canLink = selected != null && owner == "unknown",
					linked = line.accountId in linkedIds.value,
					onLinkChange = { on ->
						linkedIds.value = if (on) linkedIds.value + line.accountId
						else linkedIds.value - line.accountId
					},
				)
			}
		}
	}
}

/** The SIM owning [accountId]; a blank id belongs to the only SIM, if there is exactly one. */
private fun ownerOf(accountId: String, sims: List<SimInfo>): SimInfo? = if (accountId.isBlank()) {
	// Example: a blank id with exactly one SIM gives that SIM, but with zero or two SIMs it gives
	// null, which shows as "unknown".
	sims.singleOrNull()
} else {
	// If several SIMs claim the id, the first in list order wins.
	sims.firstOrNull { it.owns(accountId) }
}

/** Selectable SIM tile; selection shows as a radio button as well as colour. */
@Composable
private fun SimCard(info: SimInfo, selected: Boolean, onClick: () -> Unit) {
	val shape = RoundedCornerShape(14.dp)
	// The card and its RadioButton share onClick, so tapping either one selects the SIM.
	Card(
		onClick = onClick,
		modifier = Modifier.fillMaxWidth(),
		shape = shape,
		colors = CardDefaults.cardColors(
			containerColor = if (selected) FqColors.RoyalSoft else Color.White,
		),
		border = BorderStroke(
			width = if (selected) 2.dp else 1.dp,
			color = if (selected) FqColors.Royal else FqColors.Line,
		),
	) {
		Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
			RadioButton(selected = selected, onClick = onClick)
			RoundIcon(FqIcons.simCard, FqColors.Navy, Modifier.padding(horizontal = 8.dp))
			Column(Modifier.weight(1f)) {
				// Example: slot 1 with display name "Work" reads "SIM 1 · Work", and a null name
				// gives just "SIM 1".
				Text(
					"SIM ${info.slotNumber}" + (info.displayName?.let { " \u00b7 $it" } ?: ""),
					color = FqColors.Navy, fontWeight = FontWeight.SemiBold,
				)
				// listOfNotNull drops a null carrier, and a null number falls back to text, so
				// this line is never empty. Example: both null gives "Number not shown by the
				// phone".
				Text(
					listOfNotNull(info.carrierName, info.number ?: "Number not shown by the phone")
						.joinToString(" \u00b7 "),
					color = FqColors.Muted,
					style = MaterialTheme.typography.bodySmall,
				)
			}
		}
	}
}

/** One call line with its owning SIM, its upload status and, when allowed, a manual link checkbox. */
@Composable
private fun LineRow(
	stat: LineStat,
	owner: String,
	tracked: Boolean,
	canLink: Boolean,
	linked: Boolean,
	onLinkChange: (Boolean) -> Unit,
) {
	FqCard {
		Row(verticalAlignment = Alignment.CenterVertically) {
			Column(Modifier.weight(1f)) {
				// Only an exactly empty id gets the placeholder, and any other id goes through
				// shortId.
				Text(
					if (stat.accountId.isEmpty()) "(no line recorded)" else shortId(stat.accountId),
					color = FqColors.Ink,
					fontFamily = FontFamily.Monospace,
					style = MaterialTheme.typography.bodySmall,
				)
				Text(
					"${stat.calls} call(s) \u00b7 last ${Fmt.epoch(stat.lastCallAt)}",
					color = FqColors.Muted,
					style = MaterialTheme.typography.bodySmall,
				)
			}
			Column(horizontalAlignment = Alignment.End) {
				// Red marks a line no SIM owns.
				Text(
					owner,
					color = if (owner == "unknown") FqColors.Red else FqColors.Navy,
					style = MaterialTheme.typography.labelMedium,
				)
				Text(
					if (tracked) "uploaded" else "not uploaded",
					color = if (tracked) FqColors.Green else FqColors.Muted,
					style = MaterialTheme.typography.labelSmall,
				)
			}
		}
		// Tapping the row flips the current value, while the checkbox itself passes its new value
		// straight to onLinkChange.
		if (canLink) {
			Row(
				Modifier.fillMaxWidth().clickable { onLinkChange(!linked) },
				verticalAlignment = Alignment.CenterVertically,
			) {
				Checkbox(checked = linked, onCheckedChange = onLinkChange)
				Text(
					"These are my calls on the selected SIM (only tick if you are sure)",
					color = FqColors.Ink,
					style = MaterialTheme.typography.bodySmall,
				)
			}
		}
	}
}

/**
 * Ids up to 22 characters are shown whole. Longer ones keep the first 8 and last 10 around an
 * ellipsis, so a 30-character id shows as 19 characters.
 */
private fun shortId(id: String): String =
	if (id.length <= 22) id else id.take(8) + "\u2026" + id.takeLast(10)

private fun save(
	info: SimInfo?,
	ctx: Context,
	onDone: () -> Unit,
	linkedIds: MutableState<Set<String>>,
	sims: MutableState<List<SimInfo>>,
) {
	// Does nothing without a selected SIM.
	info ?: return
	// Drop manual links for lines a discovered SIM already owns.
	val safeLinks = linkedIds.value.filterNotTo(LinkedHashSet()) { id -> sims.value.any { it.owns(id) } }
	// Passes the filtered links and the number of SIMs found to toTracked, then stores the result
	// before any sync is scheduled.
	AppGraph.prefs.saveTrackedSim(info.toTracked(safeLinks, sims.value.size))
	// The periodic schedule is ensured first, then an immediate sync tagged "sim-selected" is
	// requested, and the screen is closed only after both.
	SyncScheduler.ensurePeriodic(ctx)
	SyncScheduler.syncSoon(ctx, "sim-selected")
	onDone()
}
