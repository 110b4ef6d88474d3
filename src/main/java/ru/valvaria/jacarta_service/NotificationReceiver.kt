/*
 * Handles a broadcast whose "notificationMessage" extra equals "close service" by stopping
 * JcPcscdService and then ending the whole process. Any other broadcast, or one with no intent,
 * does nothing.
 */
package ru.valvaria.jacarta_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.system.exitProcess

class NotificationReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.getStringExtra("notificationMessage") == "close service") {
            if (context != null) {
                val pcscService = Intent(context.applicationContext, JcPcscdService::class.java)
                context.stopService(pcscService)
            }
            exitProcess(1)
        }
    }
}
