package com.obvivo.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obvivo.app.ui.theme.FqColors

/** One bottom-navigation tab. */
data class Tab(val label: String, val icon: ImageVector)

/** The app's icons that the core icon set lacks. */
object FqIcons {
    val dashboard: ImageVector get() = Icons.Filled.Dashboard
    val simCard: ImageVector get() = Icons.Filled.SimCard
    val download: ImageVector get() = Icons.Filled.Download
}

/** A tinted strip with a message and, when both are given, an action button at its end. */
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = FqColors.Navy,
    background: Color = FqColors.GoldSoft,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = color, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        if (action != null && onAction != null) {
            TextButton(onClick = onAction) { Text(action, color = color, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** [icon] in [color] on a faint circle of the same colour; [size] in dp. */
@Composable
fun RoundIcon(icon: ImageVector, color: Color, modifier: Modifier = Modifier, size: Int = 40) {
    Box(
        modifier.size(size.dp).clip(CircleShape).background(color.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size((size * 0.55f).dp))
    }
}

/** How a call direction is drawn; [label] is compared by the call screens ("Missed"). */
data class DirectionStyle(val icon: ImageVector, val color: Color, val label: String)

/** The style for a call's lower-case direction; anything unknown is drawn as incoming. */
fun directionStyle(direction: String): DirectionStyle = when (direction) {
    "outgoing" -> DirectionStyle(Icons.AutoMirrored.Filled.CallMade, FqColors.Royal, "Outgoing")
    "missed" -> DirectionStyle(Icons.AutoMirrored.Filled.CallMissed, FqColors.Red, "Missed")
    else -> DirectionStyle(Icons.AutoMirrored.Filled.CallReceived, FqColors.Green, "Incoming")
}

/** The white rounded card the screens group their content in. */
@Composable
fun FqCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(bottom = 4.dp),
        color = FqColors.Navy,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** The app's main call to action: navy text on the gold gradient. */
@Composable
fun FqGoldButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp).clip(shape).background(FqColors.GoldGradient, shape),
        shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = FqColors.Navy),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Opens this app's page in the system settings; a phone without that page does nothing. */
fun openAppSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
