/*
 * Stores a BluetoothSwitcherRadioGroup, built with the items BluetoothCL and BluetoothLE and
 * sIndex 0, and a preview that wraps it, both as single shared composable lambdas.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.views

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("NonSkippableComposable")
object ComposableSingletonsBluetoothEnabledView {
  internal val switcher: @Composable () -> Unit = @Composable {
    BluetoothSwitcherRadioGroup(items = listOf("BluetoothCL", "BluetoothLE"), sIndex =
        0)
  }

  /**
   * This reuses switcher as its content, on a full-size themed background.
   */
  internal val switcherPreview: @Composable () -> Unit = @Composable {
    // MaterialTheme.colors.background comes from whatever theme encloses this call, so the
    // backdrop color follows that theme.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background,
        content = switcher)
  }
}
