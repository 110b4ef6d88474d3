/*
 * Wraps single font resources into Compose FontFamily values and defines the Montserrat families
 * as top-level constants.
 */
package ru.valvaria.jacarta_service.theme

import androidx.annotation.FontRes
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import ru.valvaria.jacarta_service.R

fun fontFamily(@FontRes resId: Int): FontFamily {
    return FontFamily(
        Font(resId, style = FontStyle.Normal)
    )
}

/**
 * Unlike fontFamily, this registers the single font under FontWeight.Bold, so bold text requests
 * in this family match it.
 */
fun fontFamilyBold(@FontRes resId: Int): FontFamily {
    return FontFamily(
        Font(resId, FontWeight.Bold, FontStyle.Normal)
    )
}

val montserratLight = fontFamily(R.font.montserrat_light)
val montserratMedium = fontFamily(R.font.montserrat_medium)
val montserratRegular = fontFamily(R.font.montserrat_regular)
val montserratSemiBold = fontFamily(R.font.montserrat_semibold)
/**
 * Reuses the semibold resource, declared bold through fontFamilyBold.
 */
val montserratBold = fontFamilyBold(R.font.montserrat_semibold)
