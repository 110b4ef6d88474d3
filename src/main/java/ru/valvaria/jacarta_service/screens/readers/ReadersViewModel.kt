/*
 * Keeps the readers screen state as LiveData and changes it only through ReadersEvent values.
 * obtainEvent picks a reduce overload by the current state, and each overload posts the next state
 * from an IO coroutine. The class also owns a background looper thread; checkReadersRunnable, once
 * posted on it, sends JcPcscdService.ACTION_DEVICES locally every 500 ms until onCleared removes
 * it and quits the looper.
 */
package ru.valvaria.jacarta_service.screens.readers

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.valvaria.jacarta_service.App
import ru.valvaria.jacarta_service.JcPcscdService
import ru.valvaria.jacarta_service.screens.readers.models.ReadersEvent
import ru.valvaria.jacarta_service.screens.readers.models.ReadersState

class ReadersViewModel @Inject constructor() : ViewModel() {

    private val _readerViewState = MutableLiveData<ReadersState>(ReadersState.Empty)
    val readerViewState: LiveData<ReadersState> = _readerViewState

    // Background handler thread
    private val myDispatcher: Handler
    init {
        // Started immediately because HandlerThread.getLooper returns null for a thread that is
        // not alive.
        val myHandlerThread = HandlerThread("ReadersViewModelThread").also { it.start() }
        myDispatcher = Handler(myHandlerThread.looper)
    }

    val checkReadersHandler = Handler(myDispatcher.looper)

    val checkReadersRunnable: Runnable = object : Runnable {
        override fun run() {
            LocalBroadcastManager
                .getInstance(App.instance)
                .sendBroadcast(Intent(JcPcscdService.ACTION_DEVICES))
            // Rescheduling itself makes the broadcast repeat every 500 ms until removeCallbacks
            // runs.
            checkReadersHandler.postDelayed(this, 500)
        }
    }

    override fun onCleared() {
        checkReadersHandler.removeCallbacks(checkReadersRunnable)
        // quitSafely lets messages already due finish, then stops the thread, so neither handler
        // can post afterwards.
        myDispatcher.looper.quitSafely()
    }

    fun obtainEvent(event: ReadersEvent) {
        when(val currentState = _readerViewState.value) {
            is ReadersState.ReaderList -> {
                reduce(event, currentState)
            }
            is ReadersState.Empty -> {
                reduce(event, currentState)
            }
            null -> {}
        }
    }

    private fun reduce(event: ReadersEvent, currentState: ReadersState.ReaderList) {
        // postValue is needed off the main thread; several posts made before the main thread runs
        // keep only the last value.
        viewModelScope.launch(Dispatchers.IO) {
            when(event) {
                is ReadersEvent.SetReaders -> {
                    // Equal lists skip the post, so observers see no redundant emission.
                    if(currentState.readers != event.readers){
                        _readerViewState.postValue(ReadersState.ReaderList(event.readers))
                    }
                }
                is ReadersEvent.ClearReaders -> {
                    _readerViewState.postValue(ReadersState.Empty)
                }
            }
        }
    }
    private fun reduce(event: ReadersEvent, currentState: ReadersState.Empty) {
        viewModelScope.launch(Dispatchers.IO) {
            when(event) {
                is ReadersEvent.SetReaders -> {
                    _readerViewState.postValue(ReadersState.ReaderList(event.readers))
                }
                is ReadersEvent.ClearReaders -> {
                    // Reposts the same Empty state instead of doing nothing, so LiveData observers
                    // still receive an emission.
                    _readerViewState.postValue(currentState)
                }
            }
        }
    }
}
