/*
 * Keeps the two white icons of the disabled-Bluetooth view as shared composable lambdas, each
 * drawing one drawable.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.views

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import ru.valvaria.jacarta_service.R

@Suppress("NonSkippableComposable")
object ComposableSingletonsBluetoothDisabledView {
  internal val turnOnIcon: @Composable () -> Unit = @Composable {
    // The contentDescription is what accessibility services announce, and the white tint replaces
    // the drawable's own colors.
    Icon(painter = painterResource(id = R.drawable.ic_bt_turn_on), contentDescription =
        "Turn on bluetooth", tint = Color.White)
  }

  internal val closeIcon: @Composable () -> Unit = @Composable {
    Icon(painter = painterResource(id = R.drawable.ic_close_10), contentDescription =
        "Close window", tint = Color.White)
  }
}
