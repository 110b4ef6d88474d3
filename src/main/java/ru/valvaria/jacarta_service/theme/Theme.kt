/*
 * Provides the app's Material theme: it picks a dark or light palette, by default from the system
 * setting, and wraps content in MaterialTheme with the shared Typography and Shapes.
 */
package ru.valvaria.jacarta_service.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors not listed here keep the darkColors defaults.
 */
private val DarkColorPalette = darkColors(
    primary = AladdinOrange200,
    primaryVariant = AladdinOrange,
    secondary = AladdinTeal,
    secondaryVariant = Color.DarkGray,
    surface = Color(0xFF121212),
    onSecondary = White
)

private val LightColorPalette = lightColors(
    primary = AladdinOrange500,
    primaryVariant = AladdinOrange,
    secondary = AladdinTeal,
    secondaryVariant = Color.DarkGray,
    surface = Color.White,
    onSecondary = DarkDarkGray
)

@Composable
fun Android_jcpcscdTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // For example, darkTheme false selects LightColorPalette, so primary becomes AladdinOrange500
    // and onSecondary becomes DarkDarkGray.
    val colors = if (darkTheme) {
        DarkColorPalette
    } else {
        LightColorPalette
    }

    MaterialTheme(
        colors = colors,
        typography = Typography,
        shapes = Shapes,
        content = content
    )
}
