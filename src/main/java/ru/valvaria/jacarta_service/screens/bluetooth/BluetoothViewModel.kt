/*
 * Holds the Bluetooth screen state as LiveData and moves it between states through one reduce
 * overload per state class. obtainEvent records the event in lastEvent and then picks the overload
 * by the runtime type of the current state. Each overload handles only the events that matter in
 * its state: it updates the state, calls the search methods of App.instance.jcpcscd and saves the
 * chosen mode. A runnable on a private HandlerThread compares the current state with
 * BluetoothStateChecker.getState() and turns any difference into TurnOnBluetooth or
 * TurnOffBluetooth events. onCleared removes that runnable and stops the thread.
 */
package ru.valvaria.jacarta_service.screens.bluetooth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.valvaria.jacarta_service.App
import ru.valvaria.jacarta_service.base.EventHandler
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothEvent
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothState
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothType
import ru.valvaria.jacarta_service.tools.checkMultiplePermissions
import ru.valvaria.jacarta_service.tools.checkPermission

/**
 * The constructor takes no arguments, so every dependency comes from App.instance or
 * BluetoothStateChecker.
 */
class BluetoothViewModel @Inject constructor(

) : ViewModel(), EventHandler<BluetoothEvent> {
    /**
     * Handler bound to the looper of the HandlerThread created in init. onCleared quits this
     * looper, which ends that thread.
     */
    private val myDispatcher: Handler
    /**
     * Shares myDispatcher's looper, so the polling runnable runs on the background thread and
     * never on the main thread.
     */
    val checkBtStatusHandler: Handler
    val checkBtStatusRunnable: Runnable
    private val _bluetoothViewState = MutableLiveData<BluetoothState>(BluetoothState.Loading)
    val bluetoothState: LiveData<BluetoothState> = _bluetoothViewState
    /**
     * The poll reads this so that it does not send TurnOnBluetooth while the last event was a
     * SwitchBluetooth.
     */
    var lastEvent: BluetoothEvent = BluetoothEvent.EnterBluetoothView
    private val bluetoothManager: BluetoothManager
    val locationManager: LocationManager

    init {
        // The Loading overload runs here before bluetoothManager and locationManager are assigned
        // at the end of init, so that branch must not use either of them.
        reduce(BluetoothEvent.EnterBluetoothView, BluetoothState.Loading)
        lastEvent = BluetoothEvent.EnterBluetoothView

        // The thread must be started before its looper is read for the Handlers below.
        val myThread = HandlerThread("BluetoothViewModelThread").apply {
            start()
        }

        myDispatcher = Handler(myThread.looper)
        checkBtStatusHandler = Handler(myDispatcher.looper)

        // Polls the adapter state every 500 ms and turns changes into events
        checkBtStatusRunnable = object : Runnable {
            override fun run() {
                // Uses equals on the states, so a state equal to the checker's result counts as
                // unchanged and sends no event.
                if (_bluetoothViewState.value != BluetoothStateChecker.getState()) {
                    // From Android 12 on, a denied scan or connect permission is handled as
                    // Bluetooth being off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val permissionsStatus = checkMultiplePermissions(
                            listOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                            )
                        )

                        if (permissionsStatus.containsValue(false)) {
                            obtainEvent(BluetoothEvent.TurnOffBluetooth)
                        } else if (!BluetoothStateChecker.getBluetoothEnabled()) {
                            obtainEvent(BluetoothEvent.TurnOffBluetooth)
                        } else if (BluetoothStateChecker.getBluetoothEnabled()) {
                            if (lastEvent !is BluetoothEvent.SwitchBluetooth)
                                obtainEvent(BluetoothEvent.TurnOnBluetooth)
                        }
                    } else {
                        if (BluetoothStateChecker.getBluetoothEnabled()) {
                            if (lastEvent !is BluetoothEvent.SwitchBluetooth)
                                obtainEvent(BluetoothEvent.TurnOnBluetooth)
                        } else {
                            if (!BluetoothStateChecker.getBluetoothEnabled()) {
                                obtainEvent(BluetoothEvent.TurnOffBluetooth)
                            }
                        }
                    }
                }

                // Reschedules itself on every run, even with no change. Only removeCallbacks in
                // onCleared ends the cycle.
                checkBtStatusHandler.postDelayed(this, 500)
            }
        }

        bluetoothManager =
            App.instance.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        locationManager =
            App.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    }

    override fun onCleared() {
        // Drops the pending poll first. quitSafely then lets messages that are already due finish
        // before the thread stops.
        checkBtStatusHandler.removeCallbacks(checkBtStatusRunnable)
        myDispatcher.looper.quitSafely()
    }

    /**
     * lastEvent is updated even when the event is then ignored. A null state or a state of another
     * class falls through the else branch and changes nothing.
     */
    override fun obtainEvent(event: BluetoothEvent) {
        lastEvent = event

        when (val currentState = _bluetoothViewState.value) {
            is BluetoothState.Loading -> reduce(event, currentState)
            is BluetoothState.EnabledWithIssue -> reduce(event, currentState)
            is BluetoothState.Disabled -> reduce(event, currentState)
            is BluetoothState.Enabled -> reduce(event, currentState)
            else -> {}
        }

    }

    /**
     * Handles only EnterBluetoothView. With Bluetooth on, it sets the checker's state only when
     * that state differs from Loading. With Bluetooth off, it opens the Disabled card.
     */
    private fun reduce(event: BluetoothEvent, currentState: BluetoothState.Loading) {
        when (event) {
            is BluetoothEvent.EnterBluetoothView -> {
                if (BluetoothStateChecker.getBluetoothEnabled())
                    BluetoothStateChecker.getState().let {
                        if (it != currentState) _bluetoothViewState.value = it
                    }
                else _bluetoothViewState.value = BluetoothState.Disabled(windowOpened = true)
            }

            else -> {}
        }
    }

    private fun reduce(event: BluetoothEvent, currentState: BluetoothState.EnabledWithIssue) {
        when (event) {
            is BluetoothEvent.TurnOffBluetooth -> {
                // postValue accepts calls from the polling thread. stopSearch is then run on the
                // main dispatcher.
                _bluetoothViewState.postValue(
                    BluetoothState.Disabled(windowOpened = true)
                )
                viewModelScope.launch(Dispatchers.Main) {
                    App.instance.jcpcscd.stopSearch()
                }
                // Returns early, so TurnOff skips the permission check and the adapter enable
                // below.
                return
            }

            else -> {
            }
        }

        // Every other event needs BLUETOOTH_CONNECT from Android 12 on. Without it the event is
        // dropped and the app-level indicator asks for the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            App.instance.requestBluetoothPermissionIndicator.value = true
            return
        } else if (!bluetoothManager.adapter.isEnabled) {
            // Turns the adapter on before the event is handled, whatever the event is.
            bluetoothManager.adapter.enable()
        }

        when {
            // The LowEnergy path needs the GPS provider on. Otherwise the state stays
            // EnabledWithIssue with needEnableLocation set.
            currentState.type == BluetoothType.LowEnergy -> {
                when (event) {
                    is BluetoothEvent.CancelSwitch -> {
                        _bluetoothViewState.value = BluetoothState.Enabled(BluetoothType.Classic)
                    }

                    is BluetoothEvent.SwitchBluetooth -> {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            _bluetoothViewState.value =
                                BluetoothState.Enabled(BluetoothType.LowEnergy)
                            // SwitchBluetooth only calls switchSearch, while StartBluetooth below
                            // calls startBtSearch and then EstablishBT. The mode is saved only
                            // when the GPS provider is on.
                            App.instance.jcpcscd.switchSearch(null)
                            App.instance.putBluetoothMode(BluetoothType.LowEnergy.typeName)
                        } else {
                            _bluetoothViewState.value =
                                BluetoothState.EnabledWithIssue(
                                    type = BluetoothType.LowEnergy,
                                    needEnableLocation = true
                                )
                        }
                    }

                    is BluetoothEvent.StartBluetooth -> {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            _bluetoothViewState.value =
                                BluetoothState.Enabled(BluetoothType.LowEnergy)
                            App.instance.jcpcscd.startBtSearch(null)
                            App.instance.jcpcscd.EstablishBT()
                            App.instance.putBluetoothMode(BluetoothType.LowEnergy.typeName)
                        } else {
                            _bluetoothViewState.value = BluetoothState.EnabledWithIssue(
                                type = BluetoothType.LowEnergy,
                                needEnableLocation = true
                            )
                        }
                    }

                    else -> {}
                }
            }

            // Here the event's readerName is passed on, while the LowEnergy path always passes
            // null.
            currentState.type == BluetoothType.Classic -> {
                when (event) {
                    is BluetoothEvent.SwitchBluetooth -> {
                        _bluetoothViewState.value = BluetoothState.Enabled(BluetoothType.Classic)
                        App.instance.jcpcscd.switchSearch(event.readerName)
                        App.instance.putBluetoothMode(BluetoothType.Classic.typeName)
                    }

                    is BluetoothEvent.StartBluetooth -> {
                        _bluetoothViewState.value = BluetoothState.Enabled(BluetoothType.Classic)
                        App.instance.jcpcscd.startBtSearch(event.readerName)
                        App.instance.jcpcscd.EstablishBT()
                        App.instance.putBluetoothMode(BluetoothType.Classic.typeName)
                    }

                    else -> {}
                }
            }

        }
    }

    /**
     * Handles only HideWindow and TurnOnBluetooth. Other events leave Disabled unchanged.
     */
    private fun reduce(event: BluetoothEvent, currentState: BluetoothState.Disabled) {
        when (event) {
            BluetoothEvent.HideWindow -> {
                // A new Disabled with windowOpened false: the same object re-set would read as
                // unchanged to the screen, which would keep showing the card.
                _bluetoothViewState.value = currentState.copy(windowOpened = false)
            }

            // Uses the same permission gate as in the EnabledWithIssue overload. Without
            // BLUETOOTH_CONNECT it only raises the app-level indicator and keeps Disabled.
            BluetoothEvent.TurnOnBluetooth -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                    App.instance.requestBluetoothPermissionIndicator.value = true
                    return
                } else if (!bluetoothManager.adapter.isEnabled) {
                    bluetoothManager.adapter.enable()
                }

                // postValue sets the value later on the main thread, so the Enabled check is done
                // in a Main coroutine and not right here.
                _bluetoothViewState.postValue(BluetoothStateChecker.getState())

                viewModelScope.launch(Dispatchers.Main) {
                    // Search and connection start only when the new state is Enabled. If the
                    // checker reports EnabledWithIssue, nothing is started.
                    if (_bluetoothViewState.value is BluetoothState.Enabled) {
                        App.instance.jcpcscd.startBtSearch(null)
                        App.instance.jcpcscd.EstablishBT()
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Works in two passes. The first pass handles TurnOff, which returns, and EnterBluetoothView.
     * The second pass handles SwitchBluetooth against the currentState passed in, not against any
     * value the first pass set.
     */
    private fun reduce(event: BluetoothEvent, currentState: BluetoothState.Enabled) {
        when (event) {
            is BluetoothEvent.TurnOffBluetooth -> {
                _bluetoothViewState.postValue(
                    BluetoothState.Disabled(windowOpened = true)
                )
                viewModelScope.launch(Dispatchers.Main) {
                    App.instance.jcpcscd.stopSearch()
                }
                return
            }

            is BluetoothEvent.EnterBluetoothView -> {
                if (BluetoothStateChecker.getBluetoothEnabled())
                    _bluetoothViewState.value = BluetoothStateChecker.getState()
                else _bluetoothViewState.value = BluetoothState.Disabled(windowOpened = true)

            }

            else -> {}
        }

        when (event) {
            is BluetoothEvent.SwitchBluetooth -> {
                // Switching from Classic to LowEnergy needs both location permissions and the GPS
                // provider. For example, with the permissions granted but GPS off, the state
                // becomes EnabledWithIssue(LowEnergy) with needRequestLocation false and
                // needEnableLocation true.
                if (currentState.type == BluetoothType.Classic) {
                    val locationPermission = checkMultiplePermissions(
                        listOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                    val needToAllowLocationIssue = locationPermission.containsValue(false)

                    val needToEnableLocationIssue =
                        !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                    if (needToEnableLocationIssue || needToAllowLocationIssue) {
                        _bluetoothViewState.value = BluetoothState.EnabledWithIssue(
                            type = BluetoothType.LowEnergy,
                            needRequestLocation = needToAllowLocationIssue,
                            needEnableLocation = needToEnableLocationIssue
                        )
                    } else {
                        _bluetoothViewState.value = BluetoothState.Enabled(BluetoothType.LowEnergy)
                        App.instance.jcpcscd.switchSearch(null)
                        App.instance.putBluetoothMode(BluetoothType.LowEnergy.typeName)
                    }
                } else {
                    // Switching to Classic asks the user to pick a reader only when more than one
                    // device is listed. With two devices the state becomes
                    // EnabledWithIssue(Classic) with needChooseReader. With zero or one device it
                    // becomes Enabled(Classic) and switchSearch(null) is called.
                    val needToChooseReaderIssue = BluetoothStateChecker.getFeitianDevicesList().size > 1

                    if (needToChooseReaderIssue) {
                        _bluetoothViewState.value = BluetoothState.EnabledWithIssue(
                            type = BluetoothType.Classic,
                            needChooseReader = needToChooseReaderIssue
                        )
                    } else {
                        _bluetoothViewState.value = BluetoothState.Enabled(BluetoothType.Classic)
                        App.instance.jcpcscd.switchSearch(null)
                        App.instance.putBluetoothMode(BluetoothType.Classic.typeName)
                    }
                }
            }

            else -> {}
        }
    }

}
