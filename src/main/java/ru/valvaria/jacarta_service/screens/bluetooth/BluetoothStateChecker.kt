/*
 * Works out a BluetoothState from the adapter's on/off state, the stored Bluetooth mode, granted
 * permissions and GPS status, all read on demand through the App singleton. getState is the entry
 * point: it calls getBluetoothEnabled first, then branches on mode, and in Classic mode counts
 * bonded devices through getFeitianDevicesList. Nothing is cached, so each call queries the system
 * services again and reflects the moment it is made.
 */
package ru.valvaria.jacarta_service.screens.bluetooth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context.BLUETOOTH_SERVICE
import android.content.Context.LOCATION_SERVICE
import android.location.LocationManager
import android.os.Build
import ru.valvaria.jacarta_service.App
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothState
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothType
import ru.valvaria.jacarta_service.tools.checkMultiplePermissions
import ru.valvaria.jacarta_service.tools.checkPermission

object BluetoothStateChecker {

    /*
     * Проверка состояния Bluetooth (включен\выключен)
     * используемого протокола, наличие необходимых разрешений
     */
    fun getState(): BluetoothState {
        // When Bluetooth is off, or on API 31+ its permissions are missing, the result is Disabled
        // with its window flag set to true.
        return if (getBluetoothEnabled()) {
            // Any stored mode other than exactly "BLE" is treated as Classic.
            if (App.instance.getBluetoothMode() == "BLE") {
                val locationManager = App.instance.getSystemService(LOCATION_SERVICE) as LocationManager?
                val blePermissionsInvalid = checkMultiplePermissions(
                    listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                ).containsValue(false)
                // Only the GPS provider counts; another location provider being on still leaves
                // this true.
                val gpsIsDisabled = !locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                // For example, permissions granted but GPS off gives EnabledWithIssue(LowEnergy,
                // needRequestLocation = false, needEnableLocation = true); both flags can be true
                // at once.
                if (!blePermissionsInvalid && !gpsIsDisabled)
                    BluetoothState.Enabled(BluetoothType.LowEnergy)
                else BluetoothState.EnabledWithIssue(BluetoothType.LowEnergy,
                    needChooseReader = false,
                    needRequestLocation = blePermissionsInvalid,
                    needEnableLocation = gpsIsDisabled
                )
            } else {
                // Проверка парных устройств feitian на наличие их более одного
                val shouldChooseReaderMode = getFeitianDevicesList().size > 1
                // Zero or one matching bonded device gives Enabled(Classic); two or more ask the
                // user to choose a reader.
                if (shouldChooseReaderMode)
                    BluetoothState.EnabledWithIssue(BluetoothType.Classic,
                        needChooseReader = true,
                        needRequestLocation = false,
                        needEnableLocation = false
                    )
                else BluetoothState.Enabled(BluetoothType.Classic)
            }
        } else BluetoothState.Disabled(true)
    }

    /**
     * Below API 31 it reads the adapter directly and turns any exception into false. From API 31
     * it first needs both BLUETOOTH_CONNECT and BLUETOOTH_SCAN, and returns false without touching
     * the adapter if either is denied.
     */
    fun getBluetoothEnabled() : Boolean {
        val bluetoothManager =
            App.instance.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                return bluetoothManager.adapter.isEnabled
            } catch (e: Exception) {
                false
            }
        } else {
            val permissionsInvalid = checkMultiplePermissions(
                listOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                )
            ).containsValue(false)
            if (!permissionsInvalid) {
                return bluetoothManager.adapter.isEnabled
            }
            return false
        }
    }

    /**
     * Returns the distinct names of bonded devices that start with "FT_", in the order the bonded
     * set is iterated; the list is empty when BLUETOOTH_CONNECT is not granted.
     */
    fun getFeitianDevicesList(): List<String> {
        if (checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            val bluetoothManager =
                App.instance.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            val pairDevice = bluetoothManager.adapter.bondedDevices
            val filteredDevices = mutableListOf<String>()
            for (device in pairDevice) {
                // Null names are skipped, and two bonded devices with the same name are listed
                // once.
                if (device.name != null && device.name.startsWith("FT_")
                    && !filteredDevices.contains(device.name)
                ) filteredDevices.add(device.name)
            }
            return filteredDevices
        }
        return listOf()
    }
}
