/*
 * Declares an empty sealed class, so any subclasses must share its package and module.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.models

sealed class BluetoothEffect
