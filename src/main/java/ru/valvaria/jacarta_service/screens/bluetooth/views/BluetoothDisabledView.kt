/*
 * Shows a rounded, elevated card asking the user to enable Bluetooth, with two icon buttons beside
 * the text. The buttons do no work themselves: each click sends a BluetoothEvent to the
 * BluetoothViewModel, which decides what turning Bluetooth on or hiding the window means.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.screens.bluetooth.BluetoothViewModel
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothEvent
import ru.valvaria.jacarta_service.theme.montserratRegular

@Composable
fun BluetoothDisabledWindow() {

    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so this card
    // reaches the same model as other composables under that owner.
    val model: BluetoothViewModel = viewModel()

    // animateContentSize comes before padding, so changes in the card's size are animated.
    Surface(
        modifier = Modifier
            .animateContentSize()
            .padding(12.dp),
        shape = RoundedCornerShape(16.dp),
        elevation = 5.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width the buttons and spacers leave, which keeps
            // both buttons at the end of the row.
            Text(
                text = stringResource(id = R.string.enable_bt),
                modifier = Modifier
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                    .weight(1f),
                fontSize = 13.sp,
                fontFamily = montserratRegular,
                textAlign = TextAlign.Center,
            )

            // The background modifier gives the button its primary-coloured rounded shape.
            IconButton(
                onClick = { model.obtainEvent(BluetoothEvent.TurnOnBluetooth) },
                modifier = Modifier.background(
                    MaterialTheme.colors.primary,
                    RoundedCornerShape(12.dp)
                ),
                content = ComposableSingletonsBluetoothDisabledView.turnOnIcon
            )
            Spacer(modifier = Modifier.width(6.dp))
            // HideWindow lets the model dismiss this card.
            IconButton(
                onClick = { model.obtainEvent(BluetoothEvent.HideWindow) },
                modifier = Modifier.background(
                    MaterialTheme.colors.primary,
                    RoundedCornerShape(12.dp)
                ),
                content = ComposableSingletonsBluetoothDisabledView.closeIcon
            )
            // This trailing gap keeps the last button off the row's edge.
            Spacer(modifier = Modifier.width(4.dp))
        }
    }
}
