/*
 * Sealed set of bluetooth screen events, mostly singletons, which lets a when over them be
 * exhaustive.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.models

sealed class BluetoothEvent {
    object EnterBluetoothView : BluetoothEvent()
    object TurnOnBluetooth : BluetoothEvent()
    object TurnOffBluetooth : BluetoothEvent()
    object HideWindow : BluetoothEvent()

    /**
     * readerName is nullable, so handlers of both reader events must allow a missing name.
     */
    data class StartBluetooth(val readerName: String?) : BluetoothEvent()
    data class SwitchBluetooth(val readerName: String?) : BluetoothEvent()
    object CancelSwitch : BluetoothEvent()
}
