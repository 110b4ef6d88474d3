/*
 * Sealed set of bluetooth screen states: loading, enabled, enabled with flagged issues, or
 * disabled.
 */
package ru.valvaria.jacarta_service.screens.bluetooth.models

sealed class BluetoothState {
    object Loading : BluetoothState()

    /**
     * All three issue flags default to false, so EnabledWithIssue(type) on its own flags nothing.
     */
    data class EnabledWithIssue(
        val type: BluetoothType,
        val needChooseReader: Boolean = false,
        val needRequestLocation: Boolean = false,
        val needEnableLocation: Boolean = false
    ) : BluetoothState()

    data class Enabled(val type: BluetoothType) : BluetoothState()

    /**
     * windowOpened is a var, so it can change in place on an existing state object.
     */
    data class Disabled(var windowOpened: Boolean) : BluetoothState()
}
