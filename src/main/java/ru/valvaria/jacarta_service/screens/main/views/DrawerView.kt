/*
 * Builds a navigation drawer with Jetpack Compose: a header row showing the launcher icon and the
 * app name, a divider, then one clickable row per entry in drawerItems. The drawer does not act on
 * clicks itself; each row passes its item's event to the onEventClicked callback, so the caller
 * decides what Help or Exit does. Row icons are chosen at composition time by comparing each
 * item's title with localized string resources. A preview wraps the drawer in the app theme so
 * MaterialTheme colors resolve as they do at runtime.
 */
package ru.valvaria.jacarta_service.screens.main.views

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.screens.main.models.DrawerEvent
import ru.valvaria.jacarta_service.screens.main.models.DrawerItem
import ru.valvaria.jacarta_service.theme.montserratBold
import ru.valvaria.jacarta_service.theme.montserratRegular
import ru.valvaria.jacarta_service.theme.montserratSemiBold
import ru.valvaria.jacarta_service.theme.Android_jcpcscdTheme

/**
 * Rows are rendered in this list's order, so Help appears above Exit.
 */
private val drawerItems = listOf(DrawerItem.Help, DrawerItem.Exit)

/**
 * The modifier is applied to the inner Column, not the Surface, so callers size or pad only the
 * content area.
 */
@Composable
fun Drawer(modifier: Modifier = Modifier, onEventClicked: (DrawerEvent) -> Unit) {
    Surface {
        Column(modifier = modifier) {
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(20.dp))
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = "App icon",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .clip(shape = RoundedCornerShape(12.dp))
                        .size(48.dp)
                )
                Spacer(Modifier.width(20.dp))
                // The title is read from resources on every recomposition, so it follows the
                // device locale.
                val title = LocalContext.current.getString(R.string.app_name)
                // Spans use end-exclusive indices: characters 0–1 and 8–14 get bold Montserrat in
                // onSecondary. All other characters fall back to the Text parameters below,
                // primary color and semi-bold, so the header mixes two colors and weights.
                val annotatedTitle: AnnotatedString = buildAnnotatedString {
                    append(title)
                    addStyle(
                        style = SpanStyle(
                            color = MaterialTheme.colors.onSecondary,
                            fontFamily = montserratBold,
                            fontWeight = FontWeight.Bold
                        ),
                        start = 0, end = 2)
                    addStyle(
                        style = SpanStyle(
                            color = MaterialTheme.colors.onSecondary,
                            fontFamily = montserratBold,
                            fontWeight = FontWeight.Bold
                        ),
                        start = 8, end = 15
                    )
                }
                // The shadow is offset by (2, 2) only in dark theme. In light theme the offset is
                // zero, so the 1px-blurred black shadow sits directly under the glyphs.
                Text(
                    text = annotatedTitle,
                    fontSize = 20.sp,
                    style = TextStyle(
                        shadow = Shadow(
                            color = Color.Black,
                            offset = if (isSystemInDarkTheme()) Offset(2f, 2f)
                            else Offset(0f, 0f),
                            blurRadius = 1f
                        )
                    ),
                    color = MaterialTheme.colors.primary,
                    fontFamily = montserratSemiBold
                )
            }
            Spacer(Modifier.height(20.dp))
            Divider(thickness = 1.dp)
            // Each item gets a 20dp gap above it; there is no trailing gap after the last row.
            for (item in drawerItems) {
                Spacer(Modifier.height(20.dp))
                // The icon is picked by comparing text, not by item identity. For example, an item
                // whose title equals the localized buttonAbout string gets ic_help_square, and one
                // matching menuExit gets ic_exit_to_app.
                @DrawableRes val buttonIcon: Int = when (item.title) {
                    LocalContext.current.getString(R.string.buttonAbout) ->
                        R.drawable.ic_help_square
                    LocalContext.current.getString(R.string.menuExit) ->
                        R.drawable.ic_exit_to_app
                    else -> 0
                }
                // The whole row, including the left spacer, icon and label, is the click target.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable {
                        // Only the item's event is forwarded. Any navigation or closing of the
                        // drawer is left to the callback.
                        onEventClicked(item.event)
                    }
                ) {
                    Spacer(Modifier.width(25.dp))
                    // The icon is decorative (contentDescription is null) because the adjacent
                    // Text already names the action for accessibility.
                    Icon(
                        painter = painterResource(buttonIcon),
                        contentDescription = null,
                        tint = MaterialTheme.colors.onSecondary
                    )
                    Text(
                        text = item.title,
                        modifier = Modifier.padding(start = 20.dp),
                        fontFamily = montserratRegular
                    )
                }
            }
        }
    }
}

@Preview
@Composable
fun DrawerPreview() {
    // The empty trailing lambda is onEventClicked, so taps do nothing in the preview.
    Android_jcpcscdTheme {
        Drawer {}
    }
}
