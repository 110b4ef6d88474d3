/*
 * Takes USB and NFC readers through to the ReadersViewModel's list and to jcpcscd's own counts and
 * listing. USB devices are added to the shadow UsbManager, with or without permission, and
 * announced by broadcasts; permission answers come either by broadcast or through the app's
 * PendingIntent. NFC tags are mock tags delivered as new intents or through ShadowActivity. The
 * native callbacks are then called through Phone. Private fields are reached by reflection, so
 * renaming them breaks these tests.
 */
package ru.valvaria.jacarta_service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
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
import ru.valvaria.jacarta_service.screens.readers.ReadersViewModel
import ru.valvaria.jacarta_service.screens.readers.models.Reader
import ru.valvaria.jacarta_service.screens.readers.models.ReadersState
import ru.valvaria.jcpcscd.UsbDeviceListener
import ru.valvaria.nfc.NfcJavaCaller
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReadersTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = Phone()
    private val usbManager get() = phone.app.getSystemService(Context.USB_SERVICE) as UsbManager

    @After fun end() = phone.shutdown()

    /**
     * Yields an empty list unless the state is ReaderList.
     */
    private fun readers(activity: MainActivity): List<Reader> =
        (ViewModelProvider(activity)[ReadersViewModel::class.java].readerViewState.value as? ReadersState.ReaderList)
            ?.readers.orEmpty()

    /**
     * The path ends in "00" plus the device number, so device 2 gives /dev/bus/usb/001/002; it
     * matches the app's three-digit padding only for one-digit numbers.
     */
    private fun usbDevice(device: Int, vendor: Int = 0x24dc) = UsbDevice.Builder("/dev/bus/usb/001/00$device", vendor, 0x101, 0, 0, 0,
        "vendor", "token", "1.0", arrayOf<UsbConfiguration>(), "1", false, false, false, false, false).build(IUsbSerialReader.Default())

    /**
     * When granted is null the extra is left out, as it is for attach and detach broadcasts.
     */
    private fun usbBroadcast(action: String, device: UsbDevice, granted: Boolean? = null) {
        val intent = Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
        granted?.let { intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, it) }
        phone.app.sendBroadcast(intent)
    }

    @Test
    fun usbReaderWithPermissionIsListedUntilDetached() {
        val activity = phone.launch().get() as MainActivity
        // By launch time, the app has written the CCID bundle's Info.plist under filesDir/usb.
        assertTrue(File(phone.app.filesDir, "usb/ifd-ccid.bundle/Contents/Info.plist").exists())
        val device = usbDevice(2)
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)

        phone.await { readers(activity).isNotEmpty() }
        // The name is built from the bus and device numbers, and the type "USB " and status "
        // CARD_OUT" keep their spaces.
        assertEquals(listOf(Reader("USB reader 001:002", "USB ", " CARD_OUT")), readers(activity))
        assertEquals(1L, phone.app.jcpcscd.GetUsbTokenCount())
        assertEquals(listOf("/dev/bus/usb/001/002"), phone.app.jcpcscd.ListDevices().toList())

        shadowOf(usbManager).removeUsbDevice(device)
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
        phone.await { readers(activity).isEmpty() }
        compose.onNodeWithText(phone.app.getString(R.string.textNoConnectedReaders)).assertExists()
    }

    @Test
    fun usbReaderWithoutPermissionIsListedOnlyOnceGranted() {
        val activity = phone.launch().get() as MainActivity
        val denied = usbDevice(3)
        val granted = usbDevice(4)
        for (device in listOf(denied, granted)) {
            shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
            usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        }
        // Device 3 is refused through a permission broadcast, while device 4 is granted through
        // the app's own PendingIntent.
        usbBroadcast("ru.valvaria.libusb.USB_PERMISSION", denied, granted = false)
        shadowOf(usbManager).addOrUpdateUsbDevice(granted, true)
        // The system answers through the app's own PendingIntent, which only the app may receive.
        val reply: PendingIntent = getField(getField<Any>(getField(phone.app.jcpcscd, "mUsbNativeJavaCaller"), "mUsbDeviceListener"), "m_PermissionIntent")
        assertEquals(phone.app.packageName, shadowOf(reply).savedIntent.`package`)
        reply.send(phone.app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, granted).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))

        phone.await { readers(activity).isNotEmpty() }
        // Only the granted device, 004, gets listed.
        assertEquals(listOf("USB reader 001:004"), readers(activity).map { it.name })
        usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, granted)
        phone.await { readers(activity).isEmpty() }
    }

    @Test
    fun usbNamesAndPathsArePaddedAndUnknownVendorsAreNotListed() {
        // Names pad numbers to two digits, so bus 1 and device 5 give "01 05 00", while 105 stays
        // as it is. Paths pad to three digits, so bus 1 and device 12 give 001/012.
        assertEquals("ARDS JaCarta 01 05 00", UsbDeviceListener.GetDeviceName(1, 5, 0x24dc, 0x101, 0))
        assertEquals("Athena ASEKey 12 105 10", UsbDeviceListener.GetDeviceName(12, 105, 0x0dc3, 0x100f, 10))
        assertEquals("/dev/bus/usb/001/012", UsbDeviceListener.GetDevicePath(1, 12, 0, 0, 0))
        assertEquals("/dev/bus/usb/010/100", UsbDeviceListener.GetDevicePath(10, 100, 0, 0, 0))

        val activity = phone.launch().get() as MainActivity
        // Of the two devices, the one with vendor 0x046d is not listed and the 0x0dc3 device is,
        // so the token count is 1.
        for (device in listOf(usbDevice(5, vendor = 0x046d), usbDevice(6, vendor = 0x0dc3))) {
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
            usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        }
        phone.await { readers(activity).isNotEmpty() }
        assertEquals(listOf("USB reader 001:006"), readers(activity).map { it.name })
        assertEquals(1L, phone.app.jcpcscd.GetUsbTokenCount())
    }

    /**
     * A mock tag with the given UID, a single tech entry and an empty extras bundle.
     */
    private fun nfcTag(uid: ByteArray): Tag = Tag.createMockTag(uid, intArrayOf(3), arrayOf(Bundle()), 0L)

    /** The IsoDep links that the app's NFC listener holds, by reader name. */
    private fun tagsHeld(): Map<String, IsoDep> =
        getField<Map<String, Any>>(getField(getField<Any>(phone.app.jcpcscd, "mNfcNativeCaller"), "nativeCallListener"), "readerMap")
            .mapValues { getField(it.value, "tech") }

    /**
     * Builds a tech-discovered intent that carries the tag.
     */
    private fun tagIntent(tag: Tag) = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)

    @Test
    fun nfcTagIsListedAnswersApdusThroughTheNativeCallbacksAndGoesWhenLost() {
        val controller = phone.launch()
        val activity = controller.get() as MainActivity
        // The tag reaches the already running activity as a new intent.
        controller.newIntent(tagIntent(nfcTag(byteArrayOf(0x04, 0xA1.toByte()))))

        phone.await { readers(activity).isNotEmpty() }
        // The name comes from the UID bytes in hex, so 0x04, 0xA1 gives NFC_04A1.
        assertEquals(listOf(Reader("Aladdin R.D. JaCarta NFC_04A1", "NFC ", " CARD_IN")), readers(activity))

        val caller: NfcJavaCaller = getField(phone.app.jcpcscd, "mNfcNativeCaller")
        // A connected tag reports 2 and a disconnected one 1, while connect and disconnect both
        // return 0.
        assertEquals(2, phone.callNative(caller.onNativeGetReaderStatus, "NFC_04A1"))
        assertEquals(0, phone.callNative(caller.onNativeDisconnect, "NFC_04A1"))
        assertEquals(1, phone.callNative(caller.onNativeGetReaderStatus, "NFC_04A1"))
        assertEquals(0, phone.callNative(caller.onNativeConnect, "NFC_04A1"))
        val isoDep = tagsHeld().getValue("NFC_04A1")
        // The shadow IsoDep's canned response is handed back by transmit unchanged.
        shadowOf(isoDep).setTransceiveResponse(byteArrayOf(0x6A, 0x82.toByte()))
        val select = byteArrayOf(0, 0xA4.toByte(), 4, 0)
        assertArrayEquals(byteArrayOf(0x6A, 0x82.toByte()), phone.transmit(caller.onNativeTransmitApdu, "NFC_04A1", select).second)

        // Closing the IsoDep drops the reader, after which a transmit reports a length of 0.
        isoDep.close()
        phone.await { readers(activity).isEmpty() }
        assertEquals(0, phone.transmit(caller.onNativeTransmitApdu, "NFC_04A1", select).first)
        compose.onNodeWithText(phone.app.getString(R.string.textNoConnectedReaders)).assertExists()
    }

    @Test
    fun nfcTagStartsTheServiceThroughShadowActivity() {
        // The app's ShadowActivity, started with a tag, finishes itself and starts JcPcscdService,
        // and the reader is listed at once.
        val shadow = phone.start(ShadowActivity::class.java, tagIntent(nfcTag(byteArrayOf(0x07))))
        assertTrue(shadow.get().isFinishing)
        assertTrue(phone.services.containsKey(JcPcscdService::class.java))
        assertTrue(phone.app.jcpcscd.GetReadersWithMetaData().startsWith("Aladdin R.D. JaCarta NFC_07|NFC | CARD_IN"))
        // Closing the held tags drops the reader status to 1, and then the reader leaves the
        // listing.
        tagsHeld().values.forEach { it.close() }
        val caller: NfcJavaCaller = getField(phone.app.jcpcscd, "mNfcNativeCaller")
        assertEquals(1, phone.callNative(caller.onNativeGetReaderStatus, "NFC_07"))
        phone.await { !phone.app.jcpcscd.GetReadersWithMetaData().contains("NFC_07") }
    }
}
