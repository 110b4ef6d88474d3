/*
 * Supplies the toolbar's title and menu icon as composable lambdas held in an object, so each is
 * created once and reused. The title shows the app name with a restyled leading span and a black
 * shadow, and the icon is a grey menu glyph.
 */
package ru.valvaria.jacarta_service.screens.main.views

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.theme.montserratBold
import ru.valvaria.jacarta_service.theme.montserratSemiBold

object ComposableSingletonsToolbarView {
    /**
     * The shadow offset follows the system theme. Dark mode gives Offset(2, 2), and light mode
     * gives Offset(0, 0), which leaves only the 1f blur directly behind the text.
     */
    val title: @Composable () -> Unit = {
        val context = LocalContext.current
        val appName = context.getString(R.string.app_name)

        Text(
            text = buildAnnotatedString {
                // Characters from index 15 onward keep the Text's own primary colour and semi-bold
                // font. For example, the sixteenth character is outside the span.
                append(appName)
                // Styles the first 15 characters of the title
                addStyle(
                    SpanStyle(
                        color = MaterialTheme.colors.onSecondary,
                        fontWeight = FontWeight.Bold,
                        fontFamily = montserratBold
                    ),
                    0,
                    15
                )
            },
            color = MaterialTheme.colors.primary,
            fontSize = 20.sp,
            fontFamily = montserratSemiBold,
            style = TextStyle(
                shadow = Shadow(
                    color = Color.Black,
                    offset = (if (isSystemInDarkTheme()) 2f else 0f).let { Offset(it, it) },
                    blurRadius = 1f
                )
            )
        )
    }
    /**
     * The grey tint is fixed and does not follow the theme. "Menu Btn" is the content description
     * exposed to accessibility services.
     */
    val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Menu, "Menu Btn",
            tint = Color(0xFF808080)
        )
    }
}
