/*
 * Holds a reusable close-button label for a RowScope slot such as a button's content. It reads the
 * localized close string from the current context and draws it bold at 13sp in Montserrat
 * semi-bold.
 */
package ru.valvaria.jacarta_service.screens.main.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.theme.montserratSemiBold

object ComposableSingletonsAboutDialogView {
    /**
     * Because this is a val on an object, one lambda instance is created and shared by every
     * caller.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        val context = LocalContext.current
        val close = context.getString(R.string.close)

        Text(
            text = close,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = montserratSemiBold
        )
    }
}
