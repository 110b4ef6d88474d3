/*
 * Compose dialogs for the Bluetooth screen. One asks the user to pick a reader when more than one
 * name is passed in, and sends that choice to BluetoothViewModel. The other offers to turn
 * location on or to cancel. The chosen name lives in the top-level readerName, which has two
 * users: ReaderSpinner writes it and the confirm button reads it when clicked. The spinner
 * therefore seeds it with the first name before any click can happen. Location is enabled through
 * MainActivity, found by unwrapping the composition's context, and cancel sends CancelSwitch.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.views

import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.valvaria.jacarta_service.MainActivity
import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.screens.bluetooth.BluetoothViewModel
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothEvent
import ru.valvaria.jacarta_service.theme.montserratRegular

/**
 * Имя ридера, выбранного пользователем
 */
var readerName = ""

/**
 * Диалог выбора ридера, если найдено больше одного.
 * Без разрешения BLUETOOTH_CONNECT ничего не показывается.
 */
@Composable
fun PresentDialogChooseReader(
    readerList: List<String>
) {
    val context = LocalContext.current
    // The return comes before viewModel(), so no view model is obtained without the permission.
    // Before Android 12 there is no such runtime permission to hold.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // Leaving here composes nothing, so a missing permission gives no dialog and no
        // placeholder.
        return
    }
    val model = viewModel<BluetoothViewModel>()

    //Выбор ReaderName
    if (readerList.size > 1) {
        // Only lists of two or more get a dialog. Empty or single-entry lists render nothing here.
        // Dismiss requests are ignored, so only the Done button acts.
        AlertDialog(
            onDismissRequest = {

            },
            confirmButton = {
                Button(onClick = {
                    if (model.lastEvent is BluetoothEvent.SwitchBluetooth) {
                        // The event kind follows the model's last event. After a SwitchBluetooth
                        // the choice is resent as a switch, and in any other case as a start.
                        // readerName is read at click time, so it carries the latest spinner pick.
                        model.obtainEvent(BluetoothEvent.SwitchBluetooth(readerName))
                    } else {
                        model.obtainEvent(BluetoothEvent.StartBluetooth(readerName))
                    }
                }, content = ComposableSingletonsBluetoothDialogsView.doneLabel)
            },
            title = {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = LocalContext.current.getString(R.string.more_than_one_bt), fontFamily = montserratRegular)
                    // The size check above guarantees readers[0] exists inside the spinner.
                    ReaderSpinner(readers = readerList)
                }
            }
        )
    }
}

@Composable
private fun ReaderSpinner(readers: List<String>) {
    // This block runs on first composition only and sets the global as a side effect. For example,
    // with ["A","B"] both readerName and the label start as "A". Having no keys, it keeps the old
    // name if a different list arrives later.
    var mainReaderName by remember {
        // Default to the first reader only once, so a later selection is not overwritten on recomposition
        readerName = readers[0]
        mutableStateOf(readerName)
    }
    // Drives the DropdownMenu below. Tapping the row toggles it, and any item pick or dismiss
    // closes it.
    var expanded by remember {
        mutableStateOf(false)
    }
    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The outer 24dp padding lies outside the clickable area,
        // while the inner 8dp lies inside it and enlarges the touch target around the text.
        Row(
            modifier = Modifier
                .padding(24.dp)
                .clickable {
                    expanded = !expanded
                }
                .padding(8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = mainReaderName,
                modifier = Modifier.padding(end = 8.dp),
                fontSize = 18.sp
            )
            Icon(Icons.Filled.ArrowDropDown, contentDescription = "")
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = {
                    expanded = false
                }
            ) {
                readers.forEach {
                    // Both values are set on a pick. readerName is plain state-free data for the
                    // confirm button, and only mainReaderName makes the label recompose.
                    DropdownMenuItem(onClick = {
                        expanded = false
                        readerName = it
                        mainReaderName = it
                    }) {
                        Text(text = it)
                    }
                }
            }

        }
    }
}

/**
 * Предлагаем выбор действия
 */
@Composable
fun PresentDialogNoGps(
) {
    // This is captured during composition because LocalContext cannot be read inside the onClick
    // lambda.
    val context = LocalContext.current
    val model = viewModel<BluetoothViewModel>()
    // As with the reader dialog, dismiss requests are ignored, so the user must choose one of the
    // two buttons.
    AlertDialog(
        onDismissRequest = {

        },
        confirmButton = {
            OutlinedButton(
                onClick = {
                    var ctx = context
                    while (ctx is ContextWrapper) {
                        // LocalContext may be a wrapper around the activity. Each step checks for
                        // MainActivity and otherwise moves to baseContext.
                        if (ctx is MainActivity) {
                            return@OutlinedButton ctx.requestEnableLocation()
                        }
                        // If the chain reaches a context that is not a ContextWrapper without
                        // meeting MainActivity, the loop ends and the exception below is thrown.
                        ctx = ctx.baseContext
                    }
                    throw IllegalStateException("no activity")
                },
                shape = RoundedCornerShape(2.dp),
                border = BorderStroke(1.dp, Color.Transparent),
                content = ComposableSingletonsBluetoothDialogsView.turnOnLabel
            )
        },
        dismissButton = {
            //Нажатие на кнопку Отмена
            OutlinedButton(
                onClick = {
                    model.obtainEvent(BluetoothEvent.CancelSwitch)
                },
                shape = RoundedCornerShape(2.dp),
                border = BorderStroke(1.dp, Color.Transparent),
                content = ComposableSingletonsBluetoothDialogsView.cancelLabel
            )
        },
        title = ComposableSingletonsBluetoothDialogsView.noGpsTitle
    )
}
