/*
 * Compose entry point that picks exactly one screen from the signed-in session, a permission
 * check, the tracked SIM preference and a saved flag for reopening SIM settings. Session, tracked
 * SIM and updater state are collected as lifecycle-aware flows, so the screen recomposes when they
 * change. Permissions and updates are re-checked on every resume, and an update dialog is drawn
 * above whichever screen is active.
 */
package com.obvivo.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obvivo.app.AppGraph
import com.obvivo.app.update.AppUpdater
import com.obvivo.app.util.Perms

import kotlinx.coroutines.launch

/**
 * Routes between login → permissions → SIM picker → main screen.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val session by AppGraph.session.state.collectAsStateWithLifecycle()
    val trackedSim by AppGraph.prefs.trackedSimFlow.collectAsStateWithLifecycle()

    // Plain remember, not saveable, so after recreation the value is recomputed from
    // Perms.hasRequired; the resume effect keeps it current afterwards.
    var hasPerms by remember { mutableStateOf(Perms.hasRequired(context)) }
    // Saveable, so an open SIM settings screen survives configuration changes.
    var showSimSettings by rememberSaveable { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val available by AppUpdater.available.collectAsStateWithLifecycle()
    val dismissedCode by AppUpdater.dismissedCode.collectAsStateWithLifecycle()

    // Check for updates on launch and again on every resume, when permissions
    // are also re-read.
    LaunchedEffect(Unit) { AppUpdater.check(context) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        hasPerms = Perms.hasRequired(context)
        // The resume callback is not a coroutine, so the check runs in the composition's scope,
        // which is cancelled when AppRoot leaves composition.
        scope.launch { AppUpdater.check(context) }
    }

    available?.let { update ->
        // Optional updates stay hidden once dismissed; mandatory ones always show.
        val shouldShow = update.mandatory || dismissedCode < update.versionCode
        if (shouldShow) {
            UpdateDialog(
                update = update,
                onUpdate = { AppUpdater.openDownload(context, update) },
                onLater = { AppUpdater.dismiss(update) },
            )
        }
    }

    when {
        // Branch order sets priority, so sign-in is checked before permissions, and both before
        // SIM choice.
        !session.signedIn ->
            LoginScreen(notice = session.notice)
        !hasPerms ->
            PermissionsScreen(onGranted = { hasPerms = true })
        // With no tracked SIM the picker has no cancel, so a SIM must be chosen; onDone clears the
        // flag so the main screen follows.
        trackedSim == null ->
            SimScreen(sim = null, onDone = { showSimSettings = false }, onCancel = null)
        showSimSettings ->
            SimScreen(
                sim = trackedSim,
                onDone = { showSimSettings = false },
                onCancel = { showSimSettings = false },
            )
        else ->
            MainScreen(
                onChangeSim = { showSimSettings = true },
            )
    }
}
