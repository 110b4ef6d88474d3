/*
 * Builds the main screen: a modal side drawer around a column holding the toolbar, the Bluetooth
 * display and the readers display, plus an about dialog shown on demand. The toolbar icon opens
 * the drawer, and each drawer event closes it and may show the dialog or stop the service and end
 * the app. Drawer position and the dialog flag are remembered state, so they survive
 * recomposition. The context chain is walked to reach MainActivity, which the exit action needs,
 * and the function throws if none is found.
 */
package ru.valvaria.jacarta_service.screens.main

import android.content.ContextWrapper
import android.content.Intent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.DrawerValue
import androidx.compose.material.ModalDrawer
import androidx.compose.material.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import ru.valvaria.jacarta_service.JcPcscdService
import ru.valvaria.jacarta_service.MainActivity
import ru.valvaria.jacarta_service.screens.bluetooth.BluetoothDisplay
import ru.valvaria.jacarta_service.screens.main.models.DrawerEvent
import ru.valvaria.jacarta_service.screens.main.views.AboutAppDialog
import ru.valvaria.jacarta_service.screens.main.views.Drawer
import ru.valvaria.jacarta_service.screens.main.views.ToolbarView
import ru.valvaria.jacarta_service.screens.readers.ReadersDisplay

@Composable
fun WorkingScreen() {
    // Opening and closing the drawer are suspend calls, so they run in the composition-bound
    // coroutine scope from the next line.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val openDrawer = {
        scope.launch {
            drawerState.open()
        }
    }
    // True while the about dialog is shown: the About event sets it and closeAboutDialog clears
    // it.
    var aboutAppState by remember {
        mutableStateOf(false)
    }
    val closeAboutDialog = {
        aboutAppState= false
    }
    // Unwrap context wrappers until the hosting activity is found
    var context= LocalContext.current
    // Each pass that does not hit MainActivity steps to baseContext; the loop stops once the
    // context is no longer a ContextWrapper.
    while (context is ContextWrapper){
        if (context is MainActivity){
            val activity: MainActivity= context
            ModalDrawer(
                drawerContent = {
                    Drawer(
                        modifier = Modifier.fillMaxSize(),
                        onEventClicked = { event->
                        scope.launch {
                            // The close is launched and not awaited, so the event below is handled
                            // at once while the drawer animates shut.
                            drawerState.close()
                        }
                        when(event){
                            DrawerEvent.About -> {
                                aboutAppState= true
                            }
                            DrawerEvent.Exit -> {
                                // The service is stopped only if its published state is STARTED;
                                // finishAffinity then finishes this activity and the ones below it
                                // in the task.
                                if (JcPcscdService.StateLiveData.value== JcPcscdService.State.STARTED)
                                    activity.stopService(Intent(activity, JcPcscdService::class.java))
                                activity.finishAffinity()
                            }
                            else -> {}
                        }
                    })
                },
                drawerState = drawerState,
                drawerElevation= 5.dp,
                drawerBackgroundColor = Color(0xFF1A1A1A),
                drawerContentColor = Color(0xFF1A1A1A),
                scrimColor = Color(0xF01A1A1A)) {

                Column(
                    Modifier,
                    Arrangement.Top,
                    Alignment.Start,
                ){
                    ToolbarView(onToolbarIconClicked = openDrawer)
                    BluetoothDisplay()
                    Spacer(modifier = Modifier.height(5.dp))
                    ReadersDisplay()
                }
                // The dialog is composed inside the drawer content only while the flag is true.
                if (aboutAppState) AboutAppDialog(closeAboutDialog)
            }
            // Returning here ends the function once the screen has been composed, so the loop
            // never steps past MainActivity.
            return
        }
        context= context.baseContext
    }
    // Reached when no context in the chain is a MainActivity.
    throw IllegalStateException("no activity")
}
