/*
 * Draws a horizontally centred segmented toggle of outlined buttons, one per label, with the
 * button at sIndex shown as selected. The selection is never changed locally: pressing any
 * unselected button only sends BluetoothEvent.SwitchBluetooth(null) to the screen's
 * BluetoothViewModel, and the highlight moves only when the caller recomposes with a new sIndex. A
 * preview renders the switcher inside the app theme.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.valvaria.jacarta_service.screens.bluetooth.BluetoothViewModel
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothEvent
import ru.valvaria.jacarta_service.theme.Android_jcpcscdTheme
import ru.valvaria.jacarta_service.theme.montserratSemiBold

@Composable
fun BluetoothSwitcherRadioGroup(
    items: List<String>,
    sIndex: Int
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so switch events
    // reach the same view model the rest of the screen uses.
    val viewModel: BluetoothViewModel = viewModel()

    Row(modifier = Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

        // Together with the matching spacer at the end, equal weights split the leftover width and
        // centre the buttons.
        Spacer(Modifier.weight(1F))

        // The remembered value is overwritten on the next line on every recomposition, so it
        // always equals sIndex.
        var selectedIndex by remember { mutableStateOf(sIndex) }
        // Keep the remembered selection in sync with the caller's index on every recomposition
        selectedIndex = sIndex
        val cornerRadius = 8.dp

        // Clicking the already selected index does nothing; any other index sends a switch event
        // with a null argument.
        items.forEachIndexed { index, item ->

            OutlinedButton(
                modifier =
                if (index == 0) {
                    Modifier.offset(0.dp, 0.dp)
                } else {
                    // Each button shifts left by its index in dp so neighbouring 1dp borders
                    // overlap into one line; index 2 moves by -2dp. The selected button gets
                    // zIndex 1 so its primary border draws over the grey ones.
                    Modifier.offset((-(1 * index)).dp, 0.dp)
                }
                    .zIndex(if (selectedIndex != index) 0f else 1f),
                onClick = { if (index != selectedIndex) { viewModel.obtainEvent(BluetoothEvent.SwitchBluetooth(null)) } },
                shape =
                when (index) {
                    // Corner order is topStart, topEnd, bottomEnd, bottomStart, so the first
                    // button rounds its left side. With a single item only this branch matches.
                    0 -> {
                        RoundedCornerShape(cornerRadius, 0.dp, 0.dp, cornerRadius)
                    }
                    // The last button rounds its right side.
                    items.size - 1 -> {
                        RoundedCornerShape(0.dp, cornerRadius, cornerRadius, 0.dp)
                    }
                    else -> {
                        // Middle buttons stay square so the row reads as one control.
                        RoundedCornerShape(0.dp, 0.dp, 0.dp, 0.dp)
                    }
                },
                border = BorderStroke(1.dp, if (selectedIndex == index) MaterialTheme.colors.primary else Color.Gray.copy(alpha = 0.75f)),
                colors =
                    if (selectedIndex == index) {

                        // The selected button gets a primary fill at 30% alpha.
                        ButtonDefaults.outlinedButtonColors(
                            backgroundColor = MaterialTheme.colors.primary.copy(alpha = 0.3f),
                            contentColor = MaterialTheme.colors.primary
                        )
                    } else {

                        // Unselected buttons use the plain surface colour.
                        ButtonDefaults.outlinedButtonColors(
                            backgroundColor = MaterialTheme.colors.surface,
                            contentColor = MaterialTheme.colors.primary
                        )
                    }
            ) {
                // The label uses primary when selected, otherwise onSecondary.
                Text(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    text = item, color = if (selectedIndex == index) MaterialTheme.colors.primary else MaterialTheme.colors.onSecondary, fontFamily =
                        montserratSemiBold
                )
            }
        }

        Spacer(Modifier.weight(1F))
    }
}

@Preview(
    showBackground = true
)
@Composable
fun BluetoothEnabledPreview() {
    Android_jcpcscdTheme(content = ComposableSingletonsBluetoothEnabledView.switcherPreview)
}
