package ru.valvaria.jacarta_service.screens.main.views

import androidx.compose.runtime.Composable

/**
 * Kept in an object so one lambda instance is created and shared.
 */
object ComposableSingletonsDrawerView {
    // Drawer with an event handler that ignores every event
    val drawer: @Composable () -> Unit = {
        Drawer {
        }
    }
}
