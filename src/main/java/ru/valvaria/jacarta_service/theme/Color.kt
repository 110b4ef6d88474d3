/*
 * Fixed ARGB color constants that Theme.kt combines into its light and dark Material palettes.
 */
package ru.valvaria.jacarta_service.theme

import androidx.compose.ui.graphics.Color

val AladdinOrange200 = Color(0xFFFA9E5B)
val AladdinOrange500 = Color(0xFFFD8E65)
val AladdinOrange = Color(0xFFEE5014)
val AladdinTeal = Color(0xFF828282)
val White = Color.White
val DarkDarkGray = Color(0xFF1A1A1A)
