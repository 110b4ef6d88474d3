/*
 * Drives the Bluetooth screen and its reader listing end to end under Robolectric. Each test first
 * sets up the shadow adapter, the permissions and the location provider through the private
 * helpers, then launches the app through Phone. It then acts through the Compose tree, system
 * broadcasts or the native callbacks. Last, it checks the view model's bluetoothState, the listing
 * that jcpcscd reports and the stored Bluetooth mode. The app answers on its own threads, so
 * results are read through Phone.await, which pumps the main looper and polls. After each test,
 * end tears down whatever Phone started.
 */
package ru.valvaria.jacarta_service

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.sun.jna.Memory
import com.sun.jna.ptr.IntByReference
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import ru.valvaria.bluetooth.BtJavaCaller
import ru.valvaria.jacarta_service.screens.bluetooth.BluetoothViewModel
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothState
import ru.valvaria.jacarta_service.screens.bluetooth.models.BluetoothType

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * An empty rule launches nothing itself; it finds the Compose content of whichever activity
     * Phone starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = Phone()
    /**
     * A getter, so each use reads the default adapter at that moment; shadowOf on it configures
     * what the app's later calls return.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Closes the activities and destroys the services started during the test, so none carry over
     * into the next one.
     */
    @After fun end() = phone.shutdown()

    /**
     * Grants both runtime Bluetooth permissions and sets the enabled flag, then replaces the
     * bonded set with the given names; with no names the bonded set ends up empty.
     */
    private fun bluetooth(on: Boolean, vararg readers: String) {
        shadowOf(phone.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(on)
        pair(*readers)
    }

    /**
     * The index fills the last digit of the address, so in ("Headset", "FT_1") the second device
     * gets 00:11:22:33:44:01. Calling pair() with no names empties the bonded set, which is how a
     * reader is made to vanish below.
     */
    private fun pair(vararg readers: String) = shadowOf(adapter).setBondedDevices(readers.mapIndexed { i, name ->
        adapter.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
    }.toSet())

    /**
     * When allowed is false, nothing is granted or revoked; the GPS provider is switched either
     * way.
     */
    private fun location(allowed: Boolean, gps: Boolean) {
        if (allowed) shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
    }

    /**
     * ViewModelProvider on the activity returns the instance in its store, the same one the screen
     * uses, and the cast needs the launched activity to be MainActivity.
     */
    private fun state(activity: Activity) =
        ViewModelProvider(activity as MainActivity)[BluetoothViewModel::class.java].bluetoothState.value

    /**
     * Yields one line per reader, in the form "name|BT | CARD_IN" ending in a newline, and an
     * empty string when nothing is listed.
     */
    private fun listed() = phone.app.jcpcscd.GetReadersWithMetaData()

    @Test
    fun withoutConnectPermissionTurnOnAsksForItAndCloseHidesTheCard() {
        // No helper runs first, so BLUETOOTH_CONNECT is not granted and the enable card is on
        // screen.
        val activity = phone.launch().get()
        compose.onNodeWithText(phone.app.getString(R.string.enable_bt)).assertExists()

        compose.onNodeWithContentDescription("Turn on bluetooth").performClick()
        // Runs the looper so that the click's work finishes before the last permission request is
        // read.
        phone.runSystem()
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Close hides the card even though the permission was never granted.
        compose.onNodeWithContentDescription("Close window").performClick()
        compose.onNodeWithText(phone.app.getString(R.string.enable_bt)).assertDoesNotExist()
    }

    @Test
    fun turnOnWithPermissionsEnablesBluetoothAndStartsTheSearch() {
        // The adapter starts off, with permissions granted and FT_1 bonded.
        bluetooth(on = false, "FT_1")
        val activity = phone.launch().get()
        compose.onNodeWithContentDescription("Turn on bluetooth").performClick()

        // The listing fills from the app's own threads, so await polls; it fails after 200 rounds.
        phone.await { listed().contains("FT_1") }
        assertTrue(adapter.isEnabled)
        // Turning Bluetooth on lands on Classic, and the BluetoothCL option is shown.
        assertEquals(BluetoothState.Enabled(BluetoothType.Classic), state(activity))
        compose.onNodeWithText("BluetoothCL").assertExists()
    }

    @Test
    fun pairedReaderIsListedUntilLostAndFollowsTheAdapter() {
        bluetooth(on = true, "Headset", "FT_1")
        phone.launch()
        // Of the two bonded devices, only FT_1 shows up, under a longer display name; Headset is
        // left out.
        phone.await { compose.onAllNodesWithText("Aladdin R.D. JaCarta FT_1").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Aladdin R.D. JaCarta FT_1|BT | CARD_IN\n", listed())

        val device = adapter.bondedDevices.single { it.name == "FT_1" }
        // The device is unbonded before the disconnect broadcast goes out, and then the listing
        // empties and the no-readers text appears.
        pair()
        phone.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        phone.await { compose.onAllNodesWithText(phone.app.getString(R.string.textNoConnectedReaders)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("", listed())

        // After FT_1 is bonded again, an adapter STATE_ON broadcast refills the listing and
        // STATE_OFF empties it, so the listing follows the adapter's state broadcasts.
        pair("FT_1")
        phone.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        phone.await { listed().contains("FT_1") }
        phone.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        phone.await { listed().isEmpty() }
    }

    @Test
    fun nativeCallbacksPowerTheCardOnAndOffAndTransmit() {
        bluetooth(on = true, "FT_1")
        phone.launch()
        phone.await { listed().contains("FT_1") }
        // The caller is read from the private field mBtJavaCaller by reflection, so renaming that
        // field breaks this test.
        val caller: BtJavaCaller = getField(phone.app.jcpcscd, "mBtJavaCaller")
        // A listed reader reports 2, while an unknown name such as FT_9 gets 0xFF01.
        assertEquals(2, phone.callNative(caller.onNativeGetReaderStatus, "FT_1"))
        assertEquals(0xFF01, phone.callNative(caller.onNativeGetReaderStatus, "FT_9"))

        // Connect returns 0. The ATR call gets a 32-byte buffer whose capacity goes in through the
        // length reference, and only the first byte is checked.
        assertEquals(0, phone.callNative(caller.onNativeConnect, "FT_1"))
        val atr = Memory(32)
        val atrLength = IntByReference(32)
        phone.callNative(caller.onNativeGetCardATR, "FT_1", atr, atrLength)
        assertEquals(0x3B, atr.getByte(0).toInt())
        val select = byteArrayOf(0, 0xA4.toByte(), 4, 0)
        // transmit yields (length, bytes), and the select command comes back as exactly the two
        // bytes 0x90 0x00.
        assertArrayEquals(byteArrayOf(0x90.toByte(), 0), phone.transmit(caller.onNativeTransmitApdu, "FT_1", select).second)
        // Each APDU runs on a thread of its own, which ends with it.
        val workers = { Thread.getAllStackTraces().keys.count { it.name.startsWith("pool-") } }
        // Counts the "pool-" threads before three more transmits, then waits until no more remain
        // than before, so every worker started for them has ended.
        val before = workers()
        repeat(3) { phone.transmit(caller.onNativeTransmitApdu, "FT_1", select) }
        phone.await { workers() <= before }

        assertEquals(0, phone.callNative(caller.onNativeDisconnect, "FT_1"))
        // Without power the transmit fails, and no response byte is reported.
        assertEquals(0, phone.transmit(caller.onNativeTransmitApdu, "FT_1", select).first)
        // After onNativeClear, the card status is 0xFF01 and the reader stays listed, but as
        // CARD_OUT.
        phone.callNative(caller.onNativeClear, "FT_1")
        assertEquals(0xFF01, phone.callNative(caller.onNativeGetCardStatus, "FT_1"))
        assertEquals("Aladdin R.D. JaCarta FT_1|BT | CARD_OUT\n", listed())
    }

    @Test
    fun lowEnergyNeedsLocationPermissionAndGpsAndIsStored() {
        // Bluetooth is on with no bonded readers and no location permission.
        bluetooth(on = true)
        val activity = phone.launch().get()

        // Picking BluetoothLE first asks for fine location.
        compose.onNodeWithText("BluetoothLE").performClick()
        compose.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        // The permission is now granted but GPS is off, and answering the request by hand with
        // every permission granted brings up the geolocation-disabled dialog.
        location(allowed = true, gps = false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        compose.onNodeWithText(phone.app.getString(R.string.geolocation_dis)).assertExists()
        // "Cancel" comes from the platform's cancel string, so this match assumes an English
        // locale; cancelling keeps Classic.
        compose.onNodeWithText("Cancel").performClick()
        phone.runSystem()
        assertEquals(BluetoothState.Enabled(BluetoothType.Classic), state(activity))

        compose.onNodeWithText("BluetoothLE").performClick()
        // On the second try, the turn_on button starts the location settings screen for a result.
        compose.onNodeWithText(phone.app.getString(R.string.turn_on)).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        // GPS is switched on before the result returns. Though the result is RESULT_CANCELED, the
        // state becomes LowEnergy and "BLE" is stored as the mode.
        location(allowed = true, gps = true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        phone.runSystem()
        assertEquals(BluetoothState.Enabled(BluetoothType.LowEnergy), state(activity))
        assertEquals("BLE", phone.app.getBluetoothMode())
    }

    @Test
    fun backToClassicWithTwoReadersAsksWhichAndSearchesForIt() {
        bluetooth(on = true, "FT_1", "FT_2")
        location(allowed = true, gps = true)
        // The stored mode "BLE" is written before launch, and after launch
        // BtJavaCaller.bluetoothType reads 2.
        phone.app.putBluetoothMode("BLE")
        val activity = phone.launch().get()
        assertEquals(2, BtJavaCaller.bluetoothType)
        phone.await { listed().contains("FT_") }
        val work = mutableListOf<String>()
        // Records each callback in order, so the check at the end sees how many times work started
        // and ended.
        phone.app.jcpcscd.registerBtCallback(object : BtJavaCaller.CallbackToMainActivity {
            override fun workStarted() { work += "started" }
            override fun workIsOver() { work += "over" }
        })

        // Going back to Classic with two bonded readers asks which one to use. FT_1 and then FT_2
        // are tapped and "Done" is pressed, after which the listing holds FT_2 alone.
        compose.onNodeWithText("BluetoothCL").performClick()
        compose.onNodeWithText("FT_1").performClick()
        compose.onNodeWithText("FT_2").performClick()
        compose.onNodeWithText("Done").performClick()

        phone.await { listed() == "Aladdin R.D. JaCarta FT_2|BT | CARD_IN\n" }
        assertEquals(BluetoothState.Enabled(BluetoothType.Classic), state(activity))
        assertEquals("BT", phone.app.getBluetoothMode())
        // Exactly one start and one end of work were reported, in that order.
        assertEquals(listOf("started", "over"), work)
    }
}
