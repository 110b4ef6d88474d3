/*
 * Hosts the Compose screen and connects ReadersViewModel, BluetoothViewModel, the shared
 * App.instance state and the JcPcscdService background service. Reader lists arrive from the
 * service as local broadcasts. convertStrToList parses them and passes them to ReadersViewModel as
 * events. NFC tags go the other way, as local broadcasts to the service. Bluetooth permission and
 * location-settings launchers feed their results back into BluetoothViewModel, using its last
 * event to choose between switching and starting. The lifecycle drives the rest: onStart starts
 * the service, onResume restarts status polling and NFC dispatch, and onPause stops them.
 */
package ru.valvaria.jacarta_service

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ru.valvaria.jacarta_service.screens.bluetooth.BluetoothViewModel
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothEvent
import ru.valvaria.jacarta_service.screens.readers.ReadersViewModel
import ru.valvaria.jacarta_service.screens.readers.models.Reader
import ru.valvaria.jacarta_service.screens.readers.models.ReadersEvent
import ru.valvaria.jacarta_service.screens.readers.models.ReadersState

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, and read by the receiver, launcher callbacks and lifecycle methods of
     * this class.
     */
    private lateinit var readersViewModel: ReadersViewModel
    private lateinit var bluetoothViewModel: BluetoothViewModel

    /**
     * Stays null on a device without NFC, so every use goes through a safe call.
     */
    private var nfcAdapter: NfcAdapter? = null

    /**
     * Launchers are registered while the activity is being constructed, as the Activity Result API
     * requires before it starts. If any permission is denied, the flow stops without an event.
     * Only a full grant resets the indicator and retries turning Bluetooth on.
     */
    private val requestBluetoothMultiplePermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.containsValue(false)) return@registerForActivityResult
            // Права получили. Запросили повторное включение блютуза.
            App.instance.requestBluetoothPermissionIndicator.value = false
            bluetoothViewModel.obtainEvent(BluetoothEvent.TurnOnBluetooth)
        }

    /**
     * A denial cancels the pending switch. A grant replays SwitchBluetooth if that was the last
     * event, or StartBluetooth otherwise.
     */
    val requestLocationMultiplePermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.containsValue(false)) {
                bluetoothViewModel.obtainEvent(BluetoothEvent.CancelSwitch)
            } else {
                App.instance.requestBluetoothPermissionIndicator.value = false

                if (bluetoothViewModel.lastEvent is BluetoothEvent.SwitchBluetooth) {
                    bluetoothViewModel.obtainEvent(BluetoothEvent.SwitchBluetooth(null))
                } else {
                    bluetoothViewModel.obtainEvent(BluetoothEvent.StartBluetooth(null))
                }
            }
        }

    /**
     * The result code is ignored. The outcome is decided by whether the GPS provider is enabled
     * once the user returns from settings.
     */
    private val enableLocationResult = registerForActivityResult(StartActivityForResult()) {
        if (bluetoothViewModel.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (bluetoothViewModel.lastEvent is BluetoothEvent.SwitchBluetooth) {
                bluetoothViewModel.obtainEvent(BluetoothEvent.SwitchBluetooth(null))
            } else {
                bluetoothViewModel.obtainEvent(BluetoothEvent.StartBluetooth(null))
            }
        } else {
            bluetoothViewModel.obtainEvent(BluetoothEvent.CancelSwitch)
        }
    }

    /**
     * Together with techLists, this limits foreground dispatch to tech-discovered intents for tags
     * that support IsoDep.
     */
    private val techDiscovered = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
    private val filters = arrayOf(IntentFilter(techDiscovered))
    private val techLists = arrayOf(arrayOf(IsoDep::class.java.name))

    /**
     * Lazy because it needs the activity as a Context. On S and above a mutability flag is
     * mandatory, and a mutable intent lets the system add the tag extras. SINGLE_TOP delivers the
     * tag to onNewIntent of the running instance.
     */
    private val nfcPendingIntent: PendingIntent by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)
        }
    }

    /**
     * An absent or empty device list clears the readers only while a list is shown. Any other
     * state keeps its value.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (JcPcscdService.ACTION_DEVICES_RESPONSE == intent.action) {
                val devices = intent.getStringExtra("devices")
                if (devices == null || devices.isEmpty()) {
                    if (readersViewModel.readerViewState.value is ReadersState.ReaderList)
                        readersViewModel.obtainEvent(ReadersEvent.ClearReaders)
                } else {
                    // Each NUL character becomes a line feed, so the parser sees one reader per
                    // line.
                    convertStrToList(devices.replace(Char(0),Char(10)))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        installSplashScreen()

        /** NFC Tag **/
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(broadcastReceiver, IntentFilter(JcPcscdService.ACTION_DEVICES_RESPONSE))

        // Setup ViewModel
        readersViewModel = ViewModelProvider(this)[ReadersViewModel::class.java]
        bluetoothViewModel = ViewModelProvider(this)[BluetoothViewModel::class.java]
        // Mirrors the Bluetooth state into App.instance so code outside this activity can observe
        // it.
        bluetoothViewModel.bluetoothState.observe(this) {
            App.instance.bluetoothState.value = it
        }
        with(App.instance) {
            requestBluetoothPermissionIndicator.observe(this@MainActivity) {
                // The runtime request for BLUETOOTH_SCAN and BLUETOOTH_CONNECT is made only on
                // Android 12 and above, and only while the indicator is true.
                if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) requestBluetoothMultiplePermission.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
            }
        }

        // Jacarta Service
        JcPcscdService.StateLiveData.observe(this) {
            // Each time the service reports STARTED, it is sent another start command.
            if (it == JcPcscdService.State.STARTED)
                startService(Intent(this, JcPcscdService::class.java))
        }

        setContent(content = mainActivityContent)
    }

    override fun onPause() {
        super.onPause()

        // Stops both polling loops while the activity is not in the foreground.
        readersViewModel.checkReadersHandler.removeCallbacks(readersViewModel.checkReadersRunnable)
        bluetoothViewModel.checkBtStatusHandler.removeCallbacks(bluetoothViewModel.checkBtStatusRunnable)

        // disable reading NFC cards when paused
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()

        // Removing the callback before posting keeps a single pending copy of each runnable across
        // repeated resumes.
        readersViewModel.checkReadersHandler.removeCallbacks(readersViewModel.checkReadersRunnable)
        readersViewModel.checkReadersHandler.post(readersViewModel.checkReadersRunnable)

        bluetoothViewModel.checkBtStatusHandler.removeCallbacks(bluetoothViewModel.checkBtStatusRunnable)
        bluetoothViewModel.checkBtStatusHandler.post(bluetoothViewModel.checkBtStatusRunnable)

        // start listening for NFC cards while in the foreground
        nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, filters, techLists)
    }

    override fun onDestroy() {
        // Registered in onCreate, so a recreated activity does not get the lists twice.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    /** NFC Tag **/
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    private fun processIntent(intent: Intent?) {
        if (intent == null)
            return

        when (intent.action) {
            NfcAdapter.ACTION_TECH_DISCOVERED -> {
                // An intent relaunched from recents still carries its old tag, so it is dropped
                // rather than pushed again.
                if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
                    return  // skip this intent
                }

                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

                // LocalBroadcastManager returns false when no receiver matched, and that case
                // triggers the toast.
                val isSent = LocalBroadcastManager.getInstance(App.instance)
                    .sendBroadcast(Intent(JcPcscdService.ACTION_PUSH_NFC_TAG).putExtra("nfc_tag", tag))

                if (!isSent) Toast.makeText(this,"MainActivity не смогла отправить NFC tag", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // unknown action
            }
        }
    }

    /**
     * Each line is "name|type|status". For example, "Token|USB | CARD_IN" gives name "Token", type
     * "USB " and status " CARD_IN". A non-empty line with fewer than three fields makes items[1] or
     * items[2] throw.
     */
    fun convertStrToList(str: String) {
        // Если устройств нет выходим
        if (str.contains(" : count = 0")) {
            // The current reader state is left unchanged, so no SetReaders event with an empty
            // list is sent.
            return
        }

        // The list is null only if the property is missing, and in that case no readers are
        // parsed.
        val newReaders = System.getProperty("line.separator")?.let { str.split(it) }
        val newReadersList = mutableListOf<Reader>()

        if (newReaders != null) {
            // убираем пустые строки
            newReaders.filter { it != "" }.forEach {
                // Fields are split on '|' without trimming, so surrounding spaces stay in the
                // values.
                val items = it.split("|")
                newReadersList.add(
                    Reader(
                    name = items[0],
                    type = items[1],
                    status = items[2]
                )
                )
            }
        }

        // Only the ReaderList and Empty states take the new list. For example, receiving the same
        // two readers again while they are shown compares equal and sends no event. Any other
        // state ignores the update.
        when(val currentState = readersViewModel.readerViewState.value) {
            is ReadersState.ReaderList -> {
                if (currentState.readers != newReadersList) readersViewModel.obtainEvent(
                    ReadersEvent.SetReaders(
                        newReadersList
                    )
                )
            }
            is ReadersState.Empty -> {
                readersViewModel.obtainEvent(ReadersEvent.SetReaders(newReadersList))
            }
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()

        // The service is started on each onStart until its state reads STARTED. From O onward it
        // is started as a foreground service.
        if (JcPcscdService.StateLiveData.value != JcPcscdService.State.STARTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, JcPcscdService::class.java))
            } else {
                startService(Intent(this, JcPcscdService::class.java))
            }
        }
    }

    fun requestEnableLocation() {
        // The outcome is handled by enableLocationResult once the settings screen returns.
        enableLocationResult.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
