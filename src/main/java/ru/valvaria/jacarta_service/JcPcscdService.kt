/*
 * Runs the reader library as a foreground service with an ongoing notification. onStartCommand
 * does a one-time setup guarded by started. It observes the app-wide Bluetooth state to rebuild
 * the notification, publishes STARTED, brings up Bluetooth (only if it is enabled at that moment),
 * NFC and USB in the library, and registers a local receiver. The receiver answers reader-list
 * requests and passes NFC tags to the library. onDestroy always unregisters and stops searching,
 * but only a started service also publishes NOT_STARTED, leaves the foreground and closes USB.
 */
package ru.valvaria.jacarta_service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothState

class JcPcscdService : LifecycleService() {

    /**
     * The same Jcpcscd object held by App, so the UI and this service share library state.
     */
    private val jcpcscd by lazy { App.instance.jcpcscd }

    private var isBluetoothEnabled = false
    /**
     * Set by the first onStartCommand and cleared in onDestroy; it keeps setup and teardown from
     * running twice.
     */
    private var started = false

    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val notificationChannelName by lazy {
        getString(R.string.app_name)
    }
    private val notificationId = 1
    private val notificationChannelId = JcPcscdService::class.java.name + ".CHANNEL_ID"

    companion object {
        val ACTION_PUSH_NFC_TAG = JcPcscdService::class.java.name + ".PUSH_NFC_TAG"
        val ACTION_DEVICES = JcPcscdService::class.java.name + ".DEVICES"
        val ACTION_DEVICES_RESPONSE = JcPcscdService::class.java.name + ".DEVICES_RESPONSE"
    }

    /**
     * Process-wide holder the UI can observe; it is written with postValue, so observers get the
     * change on the main thread.
     */
    object StateLiveData: MutableLiveData<State>()

    enum class State {
        STARTED,
        NOT_STARTED;
    }

    // Answers reader list requests and forwards NFC tags to the library
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Replies with an ACTION_DEVICES_RESPONSE broadcast whose "devices" extra is the
                // library's reader list string.
                ACTION_DEVICES -> {
                    val deviceIntent = Intent(ACTION_DEVICES_RESPONSE)
                    deviceIntent.putExtra("devices", actionDevices())
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(deviceIntent)
                }
                // Passes the "nfc_tag" Parcelable extra straight to putTag; its type is inferred
                // from putTag's parameter.
                ACTION_PUSH_NFC_TAG -> {
                    jcpcscd.putTag(
                        intent.getParcelableExtra(
                            "nfc_tag"
                        )
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(broadcastReceiver)
        jcpcscd.stopSearch()
        App.instance.bluetoothState.removeObservers(this)

        super.onDestroy()

        // super.onDestroy has already run, so a service that was never started only does the
        // unregister and stopSearch steps above.
        if (!started) return

        started = false

        StateLiveData.postValue(State.NOT_STARTED)
        stopForeground(true)
        jcpcscd.CloseLibusb()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Later start commands return at once, so observers and receivers are not added again.
        if (started) return START_STICKY

        started = true

        // Bound to the service lifecycle; each Bluetooth state change rebuilds the notification.
        // It does not start or stop the Bluetooth search.
        App.instance.bluetoothState.observe(this) {
            isBluetoothEnabled = it is BluetoothState.Enabled
            setNotification(isBluetoothEnabled)
        }
        // Read directly so the notification and the search decision below happen now; a null state
        // counts as disabled.
        isBluetoothEnabled = App.instance.bluetoothState.value is BluetoothState.Enabled
        setNotification(isBluetoothEnabled)
        StateLiveData.postValue(State.STARTED)

        // Start Bluetooth reader search when Bluetooth is available
        when (isBluetoothEnabled) {
            true -> {
                jcpcscd.startBtSearch(null)
                jcpcscd.EstablishBT()
            }
            false -> {

            }
        }
        jcpcscd.EstablishNFC()
        // Включить USB
        jcpcscd.EstablishUSB()

        // One receiver handles both actions, dispatching on intent.action.
        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(broadcastReceiver, IntentFilter(ACTION_DEVICES))
            registerReceiver(broadcastReceiver, IntentFilter(ACTION_PUSH_NFC_TAG))
        }

        return START_STICKY_COMPATIBILITY
    }

    /**
     * Rebuilds the notification and calls startForeground with the fixed notificationId, so each
     * call replaces the previous notification.
     */
    private fun setNotification(isBtAvailable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                notificationChannelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }


        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a PendingIntent must state its mutability explicitly.
            flags = flags or PendingIntent.FLAG_MUTABLE
        }

        val broadcastIntent = Intent(this, NotificationReceiver::class.java)
        broadcastIntent.putExtra("notificationMessage", "close service")

        // Tapping the close action broadcasts to NotificationReceiver with the "close service"
        // message; request code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent.
        val closeServiceIntent = PendingIntent.getBroadcast(
            this,
            0,
            broadcastIntent,
            flags
        )

        val notificationBuilder =
            NotificationCompat.Builder(this, notificationChannelId).apply {
                val intentNotification = Intent(this@JcPcscdService, MainActivity::class.java)
                intentNotification.action = Intent.ACTION_MAIN
                intentNotification.addCategory(Intent.CATEGORY_LAUNCHER)
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext, 0,
                    intentNotification, flags
                )
                setContentIntent(pendingIntent)
                setOngoing(true)
                setSmallIcon(R.drawable.ic_token)
                setContentTitle(getString(R.string.notificationTitle))
                addAction(R.drawable.ic_close_10, "Закрыть", closeServiceIntent)
                // Only the unavailable case adds expanded text explaining that Bluetooth does not
                // work.
                when (isBtAvailable) {
                    true -> {
                    }
                    false -> {
                        val str = getString(R.string.bt_not_work)
                        val bs = NotificationCompat.BigTextStyle()
                        bs.bigText(str)
                        setStyle(bs)
                    }

                }
                setWhen(System.currentTimeMillis())
            }
        val notification = notificationBuilder.build()
        startForeground(notificationId, notification)
    }

    /**
     * Returns the reader list with metadata as one string, used as the "devices" extra.
     */
    private fun actionDevices(): String {
        return jcpcscd.GetReadersWithMetaData()
    }
}
