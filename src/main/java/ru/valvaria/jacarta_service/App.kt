/*
 * Application that registers itself as the process-wide instance in onCreate, seeds bluetoothState
 * from BluetoothStateChecker and lazily creates one Jcpcscd library object shared by the rest of
 * the app. It also keeps the Bluetooth mode string in the default shared preferences under
 * BLUETOOTH_PREF.
 */
package ru.valvaria.jacarta_service

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import ru.valvaria.jacarta_service.screens.bluetooth.BluetoothStateChecker
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothState
import ru.valvaria.jcpcscd.Jcpcscd

class App : Application() {

    private val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    val requestBluetoothPermissionIndicator = MutableLiveData(false)
    val jcpcscd by lazy { Jcpcscd(this) }
    val bluetoothState = MutableLiveData<BluetoothState>()

    companion object {
        private var application: App? = null
        // Throws IllegalStateException if read before onCreate has run.
        val instance: App get() = checkNotNull(application)

        const val BLUETOOTH_PREF = "bluetooth"
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        bluetoothState.value = BluetoothStateChecker.getState()
    }

    fun putBluetoothMode(state: String) = preferences.edit().putString(BLUETOOTH_PREF, state).apply()

    /**
     * Yields "BT" when no mode has been stored yet.
     */
    fun getBluetoothMode() = preferences.getString(BLUETOOTH_PREF, "BT").toString()

}
