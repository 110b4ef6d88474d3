package ru.valvaria.jacarta_service

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ShadowActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // проверка на коректуную работу, если нет системного nfc тега, то оставновка activity
        if (intent == null || intent.action != NfcAdapter.ACTION_TECH_DISCOVERED || (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            finish()
            return
        }
        val action = intent.action
        Log.d("SupLog", action!!)

        // наблюдение за состоянием сервиса, если он был запущен и готов к работе
        JcPcscdService.StateLiveData.observe(this) { state ->
            onServiceState(state)
        }
        // The service is started only when it is not yet STARTED; the observer above forwards the
        // tag once STARTED arrives.
        if (JcPcscdService.StateLiveData.value != JcPcscdService.State.STARTED) {
            // запускаем сервис при его отсутствии
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, JcPcscdService::class.java))
            } else {
                startService(Intent(this, JcPcscdService::class.java))
            }
        }
    }

    // обработчик состояния сервиса, если он готов к работе, то отправка nfc тега и оставновка activity
    private fun onServiceState(state: JcPcscdService.State) {
        if (state == JcPcscdService.State.STARTED) {
            // Reads the tag from the activity's launch intent, not from the broadcast intent
            // declared below.
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
            val intent = Intent(JcPcscdService.ACTION_PUSH_NFC_TAG)
            intent.putExtra("nfc_tag", tag)
            if (!localBroadcastManager.sendBroadcast(intent))
                Log.d("SupLog", "Send broadcast msg error ")
            // The task is removed too, so this launch does not stay in recents.
            finishAndRemoveTask()
        }
    }
}
