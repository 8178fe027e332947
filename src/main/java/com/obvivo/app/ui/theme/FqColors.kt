/*
 * Holds the app's fixed palette as opaque ARGB colors and one gold gradient brush; Theme.kt maps
 * them onto Material 3 color roles and the top bar.
 */
package com.obvivo.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object FqColors {
    val Navy = Color(0xFF14184C)
    val Royal = Color(0xFF1D2470)
    val Gold = Color(0xFFF4C43F)
    val GoldDark = Color(0xFFE8952E)
    val Background = Color(0xFFF0F6FF)
    val RoyalSoft = Color(0xFFE3F0FF)
    val Ink = Color(0xFF1A2233)
    val Muted = Color(0xFF5A6A82)
    val Line = Color(0xFFD4E3F5)
    val Placeholder = Color(0xFFB0C0D4)
    val Green = Color(0xFF1E8E3E)
    val Red = Color(0xFFD93025)
    val Amber = Color(0xFFB26A00)
    val GoldSoft = Color(0xFFFFF6DC)
    val RedSoft = Color(0xFFFCE8E6)
    val GreenSoft = Color(0xFFE6F4EA)

    /**
     * Blends Gold into GoldDark along Brush.linearGradient's default diagonal.
     */
    val GoldGradient: Brush = Brush.linearGradient(listOf(Gold, GoldDark))
}
