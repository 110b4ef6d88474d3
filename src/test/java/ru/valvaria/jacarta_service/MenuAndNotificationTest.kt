/*
 * Covers the drawer's About and Exit items and the foreground notification of JcPcscdService. Each
 * test launches through Phone and acts through the Compose tree or the notification receiver.
 * Activity starts and service stops are read back from the application shadow's queues. The
 * bluetooth state in the notification is changed through the shadow adapter and polled with
 * Phone.await.
 */
package ru.valvaria.jacarta_service

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuAndNotificationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = Phone()

    @After fun end() = phone.shutdown()

    private fun openDrawerItem(item: Int) {
        // The drawer opens through the "Menu Btn" content description, and then the item is tapped
        // by the text of the given string resource id.
        compose.onNodeWithContentDescription("Menu Btn").performClick()
        compose.onNodeWithText(phone.app.getString(item)).performClick()
    }

    @Test
    fun aboutShowsTheDialogWhoseLinksOpenAndOkClosesIt() {
        phone.launch()
        openDrawerItem(R.string.buttonAbout)
        compose.onNodeWithText(phone.app.getString(R.string.jacarta_about_text)).assertExists()

        // Both taps start activities, and those starts are read back below.
        compose.onNodeWithText(phone.app.getString(R.string.websiteAladdinHyperLink)).performClick()
        compose.onNodeWithText(phone.app.getString(R.string.aladdin_phone)).performClick()
        // The most recent start comes first.
        assertEquals(Uri.parse("tel:" + phone.app.getString(R.string.aladdin_phone)), shadowOf(phone.app).nextStartedActivity.data)
        val site = shadowOf(phone.app).nextStartedActivity
        // The website link opens through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals(Uri.parse("https://www.vendor.example/"), site.data)
        // A tablet with no dialer: the tap leaves the dialog as it was.
        shadowOf(phone.app).checkActivities(true)
        compose.onNodeWithText(phone.app.getString(R.string.aladdin_phone)).performClick()
        compose.onNodeWithText(phone.app.getString(R.string.jacarta_about_text)).assertExists()

        // "Ok" is matched as fixed text, and tapping it closes the dialog.
        compose.onNodeWithText("Ok").performClick()
        compose.onNodeWithText(phone.app.getString(R.string.jacarta_about_text)).assertDoesNotExist()
    }

    @Test
    fun exitStopsTheServiceAndFinishesTheApp() {
        val activity = phone.launch().get()
        openDrawerItem(R.string.menuExit)
        // Exit both stops JcPcscdService and finishes the activity.
        assertEquals(JcPcscdService::class.java.name, shadowOf(phone.app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationTellsOfBluetoothUntilItIsOnAndClosesThroughTheReceiver() {
        phone.launch()
        val service = phone.services[JcPcscdService::class.java]!!
        val bigText = { shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) }
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(phone.app.getString(R.string.notificationTitle), notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        // While Bluetooth is unusable, the big text is bt_not_work. The single action's
        // PendingIntent goes to NotificationReceiver with "close service" as its message.
        assertEquals(phone.app.getString(R.string.bt_not_work), bigText())
        val close = shadowOf(notification.actions.single().actionIntent).savedIntent
        assertEquals(NotificationReceiver::class.java.name, close.component!!.className)
        assertEquals("close service", close.getStringExtra("notificationMessage"))

        shadowOf(phone.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Once permissions are granted and the adapter is on, the notification is replaced by one
        // with no big text.
        phone.await { bigText() == null }
    }

    @Test
    fun receiverIgnoresOtherMessages() {
        phone.launch()
        // A message other than "close service" stops no service.
        NotificationReceiver().onReceive(phone.app, Intent().putExtra("notificationMessage", "other"))
        assertNull(shadowOf(phone.app).nextStoppedService)
    }
}
