/*
 * Draws the Bluetooth screen from the LiveData state of BluetoothViewModel and redraws whenever
 * that state changes. Each kind of state decides what appears: a disabled window, the Classic/LE
 * radio group, or, when there are issues, extra dialogs or a location-permission request launched
 * through MainActivity. The reader list for the choose dialog is read straight from
 * BluetoothStateChecker rather than carried in the state.
 */
package ru.valvaria.jacarta_service.screens.bluetooth

import android.Manifest
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.valvaria.jacarta_service.MainActivity
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothState
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothType
import ru.valvaria.jacarta_service.screens.bluetooth.views.BluetoothDisabledWindow
import ru.valvaria.jacarta_service.screens.bluetooth.views.BluetoothSwitcherRadioGroup
import ru.valvaria.jacarta_service.screens.bluetooth.views.PresentDialogChooseReader
import ru.valvaria.jacarta_service.screens.bluetooth.views.PresentDialogNoGps
import ru.valvaria.jacarta_service.theme.Android_jcpcscdTheme

@Composable
fun BluetoothDisplay() {
    val viewModel: BluetoothViewModel = viewModel()
    // The value is null while the LiveData holds no value; that case falls to the else branch and
    // draws nothing.
    val state = viewModel.bluetoothState.observeAsState().value
    when (state) {
        is BluetoothState.Disabled -> if (state.windowOpened) BluetoothDisabledWindow()
        is BluetoothState.EnabledWithIssue -> {
            val type = state.type
            // Classic selects index 0 (BluetoothCL) and any other type selects 1 (BluetoothLE),
            // which matches the order of the label list below.
            val checked = if (type == BluetoothType.Classic) 0 else 1
            BluetoothSwitcherRadioGroup(
                listOf("BluetoothCL", "BluetoothLE"),
                sIndex = checked
            )
            if (state.needChooseReader) {
                // Bonded device names are queried again on every recomposition while this dialog
                // is shown.
                PresentDialogChooseReader(
                    readerList = BluetoothStateChecker.getFeitianDevicesList()
                )
            }
            if (state.needRequestLocation) {
                // поиск MainActivity среди обёрток контекста
                var context = LocalContext.current
                // Walks the ContextWrapper chain through baseContext until MainActivity is found;
                // reaching a context that is not a wrapper first throws, so this branch needs
                // MainActivity as its host.
                while (true) {
                    if (context !is ContextWrapper) throw IllegalStateException("no activity")
                    if (context is MainActivity) {
                        // Launched once for this state, not again on each recomposition while
                        // needRequestLocation stays true.
                        val activity = context
                        LaunchedEffect(state) {
                            activity.requestLocationMultiplePermission.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            )
                        }
                        break
                    }
                    context = context.baseContext
                }
            } else if (state.needEnableLocation) {
                PresentDialogNoGps()
            }
        }

        is BluetoothState.Enabled -> {
            val type = state.type
            val checked = if (type == BluetoothType.Classic) 0 else 1
            BluetoothSwitcherRadioGroup(
                listOf("BluetoothCL", "BluetoothLE"),
                sIndex = checked
            )
        }

        else -> {}
    }
}

/**
 * The preview wraps the theme around empty content.
 */
@Preview(name = "Default")
@Composable
fun DefaultPreview() {
    Android_jcpcscdTheme {
    }
}
