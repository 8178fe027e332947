/*
 * Shows a modal prompt for an AppUpdate, comparing the offered versionName with the installed
 * app's versionName read from the package manager. The mandatory flag controls four things:
 * dismissal, the title wording, a red warning line and whether the "Later" row appears. Release
 * notes appear only when they are non-null. The dialog never closes itself; it stays until the
 * caller stops composing it, usually from onUpdate or onLater.
 */
package com.obvivo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obvivo.app.ui.theme.FqColors
import com.obvivo.app.update.AppUpdate

/**
 * Update dialog.
 *
 * - `mandatory = false` → optional update. "Update now" (gold) and a "Later" text button;
 *   back press and tapping outside dismiss the dialog through [onLater].
 * - `mandatory = true` → the dialog cannot be dismissed by tapping outside or pressing back,
 *   a "no longer supported" notice is shown and there is no "Later" button.
 */
@Composable
fun UpdateDialog(
    update: AppUpdate,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    val context = LocalContext.current
    // Looks up this app's own package with no extra flags, and repeats the lookup on every
    // recomposition because the result is not remembered.
    val installedName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    // The properties stop back and outside taps from dismissing a mandatory dialog. The check
    // inside onDismissRequest also keeps any other dismiss request from reaching onLater.
    Dialog(
        onDismissRequest = { if (!update.mandatory) onLater() },
        properties = DialogProperties(
            dismissOnBackPress = !update.mandatory,
            dismissOnClickOutside = !update.mandatory,
        ),
    ) {
        // A white card with 16dp corners and 22dp padding that fills the dialog window's width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(22.dp),
        ) {
            // A 44dp tile around a 24dp icon leaves a 10dp margin on each side, since (44 - 24) /
            // 2 = 10.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(FqColors.GoldSoft, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the title below already states the
                // purpose.
                Icon(FqIcons.download, contentDescription = null, modifier = Modifier.size(24.dp), tint = FqColors.GoldDark)
            }
            Spacer(Modifier.height(14.dp))
            Text(
                text = if (update.mandatory) "Update required" else "Update available",
                color = FqColors.Ink,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Version ${update.versionName} is ready. You have $installedName.",
                color = FqColors.Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The spacer sits inside let, so no gap is added when notes is null. An empty string
            // still draws an empty padded box.
            update.notes?.let { notes ->
                Spacer(Modifier.height(12.dp))
                Text(
                    text = notes,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(FqColors.Background, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    color = FqColors.Ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // This warning is the only visible text that differs between modes apart from the
            // title.
            if (update.mandatory) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "This version is no longer supported. Please update to keep using the app.",
                    color = FqColors.Red,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(18.dp))
            // Both modes use the same onUpdate callback, and tapping it does not hide the dialog
            // on its own.
            FqGoldButton(
                text = "Update now",
                onClick = onUpdate,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // This hint is shown in both modes, directly under the primary button.
            Text(
                text = "Your browser downloads it, then tap Install. Your sign-in and SIM choice are kept.",
                color = FqColors.Muted,
                style = MaterialTheme.typography.labelSmall,
            )
            if (!update.mandatory) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // This calls the same onLater that back press and outside taps reach, so every
                    // dismissal path behaves the same.
                    TextButton(onClick = onLater) { Text("Later", color = FqColors.Muted) }
                }
            }
        }
    }
}
