/*
 * Holds the Bluetooth dialogs' text lambdas as single shared values, so callers pass the same
 * instance every time instead of building a new lambda on each recomposition. The three labels are
 * RowScope extensions, which matches the content slot of a Compose Button, while the title takes
 * no receiver. The resource-backed ones read their strings through LocalContext while composing.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.theme.montserratRegular
import ru.valvaria.jacarta_service.theme.montserratSemiBold

@Suppress("NonSkippableComposable")
object ComposableSingletonsBluetoothDialogsView {
  /**
   * "Done" is a fixed literal, so unlike the other labels it reads the same in every locale.
   */
  internal val doneLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Done", fontFamily = montserratSemiBold)
  }

  internal val turnOnLabel: @Composable RowScope.() -> Unit = @Composable {
    val context = LocalContext.current
    Text(text = context.getString(R.string.turn_on), fontFamily = montserratSemiBold)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    val context = LocalContext.current
    // android.R.string.cancel is the platform's own string, so the app needs no resource entry for
    // it.
    Text(text = context.getString(android.R.string.cancel), fontFamily = montserratSemiBold)
  }

  /**
   * Without a RowScope receiver, this lambda fits slots that take a plain composable, such as a
   * dialog title.
   */
  internal val noGpsTitle: @Composable () -> Unit = @Composable {
    val context = LocalContext.current
    Text(text = context.getString(R.string.geolocation_dis), fontFamily =
        montserratRegular)
  }
}
