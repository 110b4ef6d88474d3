package ru.valvaria.jacarta_service

import android.app.Activity
import android.app.Service
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.NativeLong
import com.sun.jna.ptr.IntByReference
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The phone's part, as Robolectric lets a test play it: starts the launcher activity that the
 * manifest names, and the services that the app asks the system to start.
 */
class Phone {
    val app: App get() = ApplicationProvider.getApplicationContext()

    fun launch(): ActivityController<out Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Starts an activity as the system would for that intent. */
    fun <T : Activity> start(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { activities += it; runSystem() }

    /** Runs the main looper for the given time, starting each service the app asked for. */
    fun runSystem(millis: Long = 0) {
        ShadowLooper.idleMainLooper()
        var left = millis
        do {
            while (true) {
                val intent: Intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(type) { Robolectric.buildService(type, intent).create().get() }
                    .onStartCommand(intent, 0, ++startId)
                ShadowLooper.idleMainLooper()
            }
            val step = minOf(left, 100)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            left -= step
        } while (step > 0)
    }

    /** Runs the system until the condition holds; the app answers from its own threads too. */
    fun await(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            runSystem(100)
            Thread.sleep(20)
        }
        throw AssertionError("the app did not get there in time")
    }

    /** Calls one of the app's callbacks as the native library does, through its function pointer. */
    fun callNative(callback: Callback, vararg args: Any?): Int =
        Function.getFunction(CallbackReference.getFunctionPointer(callback)).invokeInt(args)

    /**
     * Sends a command APDU through a TransmitApdu callback into a 258-byte response buffer and
     * returns the length that the callback leaves, with that many bytes of the buffer.
     */
    fun transmit(callback: Callback, reader: String, apdu: ByteArray): Pair<Int, ByteArray> {
        val command = Memory(apdu.size.toLong()).apply { write(0, apdu, 0, apdu.size) }
        val response = Memory(258)
        val length = IntByReference(258)
        callNative(callback, reader, command, NativeLong(apdu.size.toLong()), response, length)
        return length.value to response.getByteArray(0, length.value)
    }

    /** Ends the started activities and services, as the process's end would. */
    fun shutdown() {
        activities.forEach { it.close() }
        services.values.forEach { it.onDestroy() }
        services.clear()
        ShadowLooper.idleMainLooper()
    }

    val services = mutableMapOf<Class<out Service>, Service>()
    private val activities = mutableListOf<ActivityController<*>>()
    private var startId = 0
}
