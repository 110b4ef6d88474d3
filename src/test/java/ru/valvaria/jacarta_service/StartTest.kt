/*
 * Checks the first launch: the main screen's texts, the foreground notification and the service's
 * STARTED state. It also checks that destroying the activity lets go of the readers view model's
 * receiver and polling thread. Both tests launch through Phone, and Phone is shut down after each
 * one.
 */
package ru.valvaria.jacarta_service

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valvaria.jacarta_service.screens.readers.ReadersViewModel

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = Phone()

    @After fun end() = phone.shutdown()

    @Test
    fun startShowsTheMainScreenAndRunsTheServiceInTheForeground() {
        phone.launch()

        // The toolbar's title and the closed drawer's.
        compose.onAllNodesWithText(phone.app.getString(R.string.app_name)).assertCountEquals(2)
        compose.onNodeWithText(phone.app.getString(R.string.enable_bt)).assertExists()
        compose.onNodeWithText(phone.app.getString(R.string.textNoConnectedReaders)).assertExists()
        // runSystem, inside launch, started the service, so it is already in Phone.services.
        val service = phone.services[JcPcscdService::class.java]!!
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(JcPcscdService.State.STARTED, JcPcscdService.StateLiveData.value)
    }

    @Test
    fun closedScreenLetsGoOfTheReaderListsAndItsPollingThread() {
        val controller = phone.launch()
        // The polling thread is the looper thread of checkReadersHandler, taken before the
        // activity is destroyed.
        val polling = ViewModelProvider(controller.get() as MainActivity)[ReadersViewModel::class.java]
            .checkReadersHandler.looper.thread
        controller.pause().stop().destroy()

        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so after
        // destroy nothing listens for ACTION_DEVICES_RESPONSE.
        assertFalse(LocalBroadcastManager.getInstance(phone.app).sendBroadcast(Intent(JcPcscdService.ACTION_DEVICES_RESPONSE)))
        // The thread ends on its own after destroy, so await polls for it.
        phone.await { !polling.isAlive }
    }
}
