package com.obvivo.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.obvivo.app.AppGraph
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.util.Perms
import kotlinx.coroutines.launch

/**
 * What the request asks for: [Perms.REQUIRED], then what the app does without: calling back on the
 * tracked SIM's account (CALL_PHONE) and the signed-out notification (POST_NOTIFICATIONS, Android 13+).
 */
private val REQUESTED: Array<String> = Perms.REQUIRED + listOfNotNull(Manifest.permission.CALL_PHONE,
    Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU })

/**
 * Asks for what [Perms.hasRequired] needs. Once Android stops showing its prompt (denied with no
 * rationale), the user is offered Ask again and the app's system settings instead.
 * [onGranted] runs as soon as everything is granted, also when coming back from the settings.
 */
@Composable
fun PermissionsScreen(onGranted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True after a request came back denied and Android would not show its prompt again.
    var blocked by remember { mutableStateOf(false) }
    // The result map is ignored and the grant state is re-read. Only Perms.REQUIRED gates
    // onGranted, so CALL_PHONE and notifications may stay denied.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (Perms.hasRequired(context)) {
            onGranted()
        } else {
            val activity = context.findActivity()
            // Runs only after a request returned. A required permission that is still denied with
            // no rationale means Android will not prompt again. With no Activity to ask, it counts
            // as blocked.
            blocked = Perms.REQUIRED.any { p ->
                !Perms.has(context, p) &&
                    (activity == null || !ActivityCompat.shouldShowRequestPermissionRationale(activity, p))
            }
        }
    }
    // Coming back from the app's settings fires no result callback, so resume re-checks. onGranted
    // can run both here and from the callback.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (Perms.hasRequired(context)) onGranted()
    }

    Scaffold(topBar = ComposableSingletonsPermissionsScreenKt.topBar, containerColor = FqColors.Background) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "The app reads the call log to upload the calls made and received on your work SIM, " +
                    "and the phone state to tell your SIMs apart. Calls on other SIMs stay on this phone.",
                color = FqColors.Ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            val buttonModifier = Modifier.fillMaxWidth().height(48.dp)
            val shape = RoundedCornerShape(12.dp)
            if (blocked) {
                Text(
                    "Android won't ask again. Turn on Call log and Phone in the app's settings.",
                    color = FqColors.Red,
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = { openAppSettings(context) },
                    modifier = buttonModifier,
                    shape = shape,
                    content = ComposableSingletonsPermissionsScreenKt.openAppSettingsLabel,
                )
                // If Android still refuses to prompt, the callback comes back denied and sets
                // blocked again.
                OutlinedButton(
                    onClick = { launcher.launch(REQUESTED) },
                    modifier = buttonModifier,
                    shape = shape,
                    content = ComposableSingletonsPermissionsScreenKt.askAgainLabel,
                )
            } else {
                Button(
                    onClick = { launcher.launch(REQUESTED) },
                    modifier = buttonModifier,
                    shape = shape,
                    content = ComposableSingletonsPermissionsScreenKt.allowLabel,
                )
            }
            // Lets the user leave this screen without granting anything.
            TextButton(
                onClick = { scope.launch { AppGraph.session.signOut() } },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPermissionsScreenKt.signOutLabel,
            )
        }
    }
}

/** The Activity behind a Compose context, unwrapping ContextWrappers. */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
