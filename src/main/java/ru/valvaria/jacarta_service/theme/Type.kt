/*
 * Text styles for the theme: only body1 is customized, to 16sp normal weight in the default font,
 * and every other Typography style keeps the Material defaults.
 */
package ru.valvaria.jacarta_service.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Typography = Typography(
    body1 = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp
    )
)
