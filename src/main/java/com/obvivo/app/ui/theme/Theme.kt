/*
 * Builds the app's Material 3 theme from the FqColors palette and two bundled font families. Each
 * typography slot is copied from the Material 3 default in base with a new font family, and for
 * some slots a new weight, so sizes and line heights stay at Material's values. ObviVoTheme hands
 * the color scheme and typography to MaterialTheme for everything in content, while fqTopBarColors
 * gives top app bars white containers with navy content.
 */
package com.obvivo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obvivo.app.R

// DM Sans for body, Syne for headings.
val DmSans = FontFamily(
    Font(R.font.dm_sans_regular, FontWeight.Normal),
    Font(R.font.dm_sans_medium, FontWeight.Medium),
    Font(R.font.dm_sans_semibold, FontWeight.SemiBold),
    Font(R.font.dm_sans_bold, FontWeight.Bold),
)

/**
 * Syne ships only SemiBold, Bold and ExtraBold, so any style using it should ask for one of those
 * weights; syne() defaults to Bold.
 */
val Syne = FontFamily(
    Font(R.font.syne_semibold, FontWeight.SemiBold),
    Font(R.font.syne_bold, FontWeight.Bold),
    Font(R.font.syne_extrabold, FontWeight.ExtraBold),
)

/**
 * Default Material 3 type scale; every style below is a copy of one of its entries.
 */
private val base = Typography()

// Display, headline and titleLarge styles = Syne.
// Remaining titles, body and labels = DM Sans.
private fun syne(style: TextStyle, weight: FontWeight = FontWeight.Bold): TextStyle =
    style.copy(fontFamily = Syne, fontWeight = weight, letterSpacing = (-0.2).sp)

/**
 * Changes only the font family, so the weight stays at the base style's value unless a caller
 * copies in another, as titleMedium, titleSmall and labelLarge do with SemiBold.
 */
private fun dm(style: TextStyle): TextStyle = style.copy(fontFamily = DmSans)

private val typography = Typography(
    // Syne headings
    displayLarge = syne(base.displayLarge),
    displayMedium = syne(base.displayMedium),
    displaySmall = syne(base.displaySmall),
    headlineLarge = syne(base.headlineLarge),
    headlineMedium = syne(base.headlineMedium),
    headlineSmall = syne(base.headlineSmall),
    titleLarge = syne(base.titleLarge),
    // Body / labels = DM Sans
    titleMedium = dm(base.titleMedium).copy(fontWeight = FontWeight.SemiBold),
    titleSmall = dm(base.titleSmall).copy(fontWeight = FontWeight.SemiBold),
    bodyLarge = dm(base.bodyLarge),
    bodyMedium = dm(base.bodyMedium),
    bodySmall = dm(base.bodySmall),
    labelLarge = dm(base.labelLarge).copy(fontWeight = FontWeight.SemiBold),
    labelMedium = dm(base.labelMedium),
    labelSmall = dm(base.labelSmall),
)

/**
 * Every surfaceContainer role is set to white, so components drawn on any container level render
 * on plain white instead of a tinted surface, while the screen background uses
 * FqColors.Background.
 */
private val scheme = lightColorScheme(
    primary = FqColors.Royal,
    onPrimary = Color.White,
    primaryContainer = FqColors.RoyalSoft,
    onPrimaryContainer = FqColors.Navy,
    secondary = FqColors.Gold,
    onSecondary = FqColors.Navy,
    secondaryContainer = FqColors.GoldSoft,
    onSecondaryContainer = FqColors.Navy,
    tertiary = FqColors.Navy,
    onTertiary = Color.White,
    background = FqColors.Background,
    onBackground = FqColors.Ink,
    surface = Color.White,
    onSurface = FqColors.Ink,
    surfaceVariant = FqColors.Background,
    onSurfaceVariant = FqColors.Muted,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    outline = FqColors.Line,
    outlineVariant = FqColors.Line,
    error = FqColors.Red,
    onError = Color.White,
)

@Composable
fun ObviVoTheme(content: @Composable () -> Unit) {
    // Only colors and type are supplied, so shapes stay at MaterialTheme's defaults.
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}

/**
 * Shared TopAppBar colors: white container (also when scrolled) with navy icons and title.
 */
@Composable
fun fqTopBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = Color.White,
    scrolledContainerColor = Color.White,
    navigationIconContentColor = FqColors.Navy,
    titleContentColor = FqColors.Navy,
    actionIconContentColor = FqColors.Navy,
)
