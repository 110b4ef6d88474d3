/*
 * Keeps one shared composable lambda whose only content is BluetoothDisplay().
 */
package ru.valvaria.jacarta_service.screens.bluetooth

import androidx.compose.runtime.Composable

internal val bluetoothDisplayContent: @Composable () -> Unit = {
    BluetoothDisplay()
}
