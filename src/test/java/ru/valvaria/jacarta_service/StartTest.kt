package ru.valvaria.jacarta_service

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        val service = phone.services[JcPcscdService::class.java]!!
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(JcPcscdService.State.STARTED, JcPcscdService.StateLiveData.value)
    }
}
