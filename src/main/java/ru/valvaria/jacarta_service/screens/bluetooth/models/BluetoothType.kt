/*
 * Lists the two bluetooth kinds, each paired with a short name string.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.models

enum class BluetoothType(val typeName:String) {
    Classic("BT"),
    LowEnergy("BLE")
}
