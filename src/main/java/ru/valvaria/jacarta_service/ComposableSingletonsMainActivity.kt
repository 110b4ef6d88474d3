/*
 * Composable root for the main activity, showing WorkingScreen on a full-size Surface inside the
 * app theme.
 */
package ru.valvaria.jacarta_service

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.valvaria.jacarta_service.screens.main.WorkingScreen
import ru.valvaria.jacarta_service.theme.Android_jcpcscdTheme

/**
 * A top-level val, so the same lambda instance is reused on every access.
 */
internal val mainActivityContent: @Composable () -> Unit = {
    Android_jcpcscdTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            WorkingScreen()
        }
    }
}
