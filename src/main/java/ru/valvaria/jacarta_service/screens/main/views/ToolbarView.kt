/*
 * Draws a top app bar with a transparent background, gray content and no elevation, then a thin
 * gradient strip that imitates the shadow the bar no longer casts.
 */
package ru.valvaria.jacarta_service.screens.main.views

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.IconButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Job

/**
 * Transparent bar without elevation, titled with the app name; the icon button only forwards
 * clicks, and the Job returned by the callback is ignored.
 */
@Composable
fun ToolbarView(
    onToolbarIconClicked: () -> Job
) {
    TopAppBar(
        title = ComposableSingletonsToolbarView.title,
        navigationIcon = {
            IconButton(
                onClick = { onToolbarIconClicked() },
                content = ComposableSingletonsToolbarView.menuIcon
            )
        },
        backgroundColor = Color.Transparent,
        contentColor = Color.Gray,
        elevation = 0.dp)
    // Emitted as a sibling after the TopAppBar, so where it lands depends on the caller's layout;
    // alpha 0.3 makes it darker than BottomShadow's default of 0.1.
    BottomShadow(alpha = 0.3f, height = 8.dp)
}

/**
 * Fills the full width for the given height with a vertical gradient from a tinted colour at the
 * top edge to fully transparent at the bottom, so the shade fades out downward.
 */
@Composable
fun BottomShadow(
    alpha: Float = 0.1f,
    height: Dp = 8.dp
) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(height)
        .background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    if (isSystemInDarkTheme()) {
                        // In dark theme the top colour is black, otherwise dark gray; with alpha
                        // 0.3 either starts 30% opaque.
                        Color.Black.copy(alpha = alpha)
                    } else Color.DarkGray.copy(alpha = alpha),
                    Color.Transparent
                )
            )
        ))
}
