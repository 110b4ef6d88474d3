/*
 * Bridges a native card-reader library and Android Bluetooth: a JNA structure of nine callbacks is
 * built here, each forwarding to one shared NativeCallListener, and native code calls back through
 * it once EstablishBT hands this object over. Bluetooth state broadcasts and a stored preference
 * decide when the listener's device search starts or stops. The static bluetoothType picks classic
 * (1) or BLE (2) mode and is read by NativeCallListener whenever it builds a reader. Byte results
 * are copied into native buffers by writeToBuffer, which uses the buffer-length argument for
 * capacity in and bytes written out.
 */
package ru.valvaria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.jna.Callback;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A JNA Structure whose callback fields native code sees as function pointers, laid out in the
 * order given by getFieldOrder.
 */
public class BtJavaCaller extends Structure {
    public static final String ACTION_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
    /**
     * Mode shared with NativeCallListener: 1 means classic Bluetooth, 2 means BLE; set from
     * preferences here and toggled by switchSearch.
     */
    public static int bluetoothType = 1;
    public Callback onNativeFindAllReaders;
    public Callback onNativeGetReadersNames;
    public Callback onNativeGetReaderStatus;
    public Callback onNativeGetCardStatus;
    public Callback onNativeConnect;
    public Callback onNativeDisconnect;
    public Callback onNativeTransmitApdu;
    public Callback onNativeClear;
    /**
     * Single listener shared by all nine callbacks, so they all work on the same reader map and
     * connection state.
     */
    private final NativeCallListener nativeCallListener;
    private final String readerName;
    public Callback onNativeGetCardATR;
    /**
     * Static, so the last object passed to registerCallback on any instance is the one
     * NativeCallListener notifies around switchSearch.
     */
    static CallbackToMainActivity callback;

    public interface CallbackToMainActivity {
        void workStarted();

        void workIsOver();
    }

    /**
     * One initializer instance is attached to every callback below, so all native-invoked
     * callbacks get the same thread setup.
     */
    CallbackThreadInitializer callbackThreadInitializer = new CallbackThreadInitializer();

    public void registerCallback(CallbackToMainActivity _callback) {
        callback = _callback;
    }

    public void deregisterCallback() {
        callback = null;
    }

    static {
        // Binds the static native methods of this class to the named native library when the class
        // loads, before any constructor runs.
        Native.register(BtJavaCaller.class, "jcpcscd");
    }

    /**
     * Restarts the search when the adapter reports STATE_ON and stops it on any other reported
     * state.
     */
    private final BroadcastReceiver btBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            boolean btIsOn = false;

            if (ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives -1, which is not STATE_ON, so it leads to stopSearch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // We need the "ON" state
                btIsOn = (state == BluetoothAdapter.STATE_ON);
                if (btIsOn) {
                    startSearch(readerName);
                } else {
                    stopSearch();
                }
            }
        }
    };

    public BtJavaCaller(Context context, String _readerName) {
        nativeCallListener = new NativeCallListener(context);

        this.onNativeFindAllReaders = new FindAllReadersCallback(nativeCallListener);
        this.onNativeGetReadersNames = new GetReadersNamesCallback(nativeCallListener);
        this.onNativeGetReaderStatus = new GetReaderStatusCallback(nativeCallListener);
        this.onNativeGetCardStatus = new GetCardStatusCallback(nativeCallListener);
        this.onNativeConnect = new ConnectCallback(nativeCallListener);
        this.onNativeDisconnect = new DisconnectCallback(nativeCallListener);
        this.onNativeTransmitApdu = new TransmitApduCallback(nativeCallListener);
        this.onNativeClear = new ClearCallback(nativeCallListener);
        this.onNativeGetCardATR = new GetCardATRCallback(nativeCallListener);

        // The same initializer is set on each of the nine callback objects; adding a callback
        // field means adding it here and in getFieldOrder too.
        Native.setCallbackThreadInitializer(onNativeClear, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeTransmitApdu, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeDisconnect, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeConnect, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeGetCardStatus, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeGetReaderStatus, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeGetReadersNames, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeFindAllReaders, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeGetCardATR, callbackThreadInitializer);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED); // filter for bluetooth state
        context.registerReceiver(btBroadcastReceiver, filter);
        // readerName must be assigned before checkBluetoothPreferences, which passes it to
        // startSearch when the adapter is already on.
        readerName = _readerName;

        checkBluetoothPreferences(context);
    }

    /**
     * Maps the "bluetooth" preference to bluetoothType ("BT" gives 1, "BLE" gives 2, any other
     * value leaves it unchanged) and starts searching at once if the adapter is already enabled.
     */
    private void checkBluetoothPreferences(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String bluetoothName = p.getString("bluetooth", "BT");
        if (bluetoothName != null) {
            switch (bluetoothName) {
                case "BT":
                    bluetoothType = 1;
                    break;
                case "BLE":
                    bluetoothType = 2;
                    break;
            }
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                startSearch(readerName);
            }
        }
    }

    @Override
    protected List<String> getFieldOrder() {
        final List<String> fieldOrder = new ArrayList<String>();
        fieldOrder.add("onNativeFindAllReaders");
        fieldOrder.add("onNativeGetReadersNames");
        fieldOrder.add("onNativeGetReaderStatus");
        fieldOrder.add("onNativeGetCardStatus");
        fieldOrder.add("onNativeConnect");
        fieldOrder.add("onNativeDisconnect");
        fieldOrder.add("onNativeTransmitApdu");
        fieldOrder.add("onNativeClear");
        fieldOrder.add("onNativeGetCardATR");

        return fieldOrder;
    }

    public boolean Allowed() {
        return true;
    }

    /**
     * Clearing the requested name first means later device-found events are not filtered by name
     * until startSearch sets one again.
     */
    public void stopSearch() {
        nativeCallListener.setReaderNameForOpen(null);
        nativeCallListener.stopSearch();
    }

    /**
     * Closes any current reader before startSearch builds a new one, so only one reader searches
     * at a time.
     */
    public void startSearch(String readerNameToOpen) {
        nativeCallListener.stopSearch();
        nativeCallListener.startSearch(readerNameToOpen);
    }

    /**
     * Hands the mode toggle to the listener, which closes the reader and searches again in the
     * other mode.
     */
    public void switchSearch(String readerNameToOpen) {
        nativeCallListener.switchSearch(readerNameToOpen);
    }

    /**
     * nPort must match the port later given to RemoveBtReader; NativeCallListener uses the same
     * constant for both.
     */
    public static native void AddNewBtReader(String readerName, String deviceName, String libName, int nPort);

    public static native void RemoveBtReader(String readerName, int nPort);

    /**
     * Passes this structure to native code, which then calls the Java side through its callback
     * fields.
     */
    public static native int EstablishBT(BtJavaCaller btJavaCaller);

    public int EstablishBT() {
        return EstablishBT(this);
    }

    /**
     * bufferLength holds the buffer's capacity on entry and the bytes written on exit. With
     * capacity 32 and 10 data bytes, it writes 10 and sets 10. If the data is longer than the
     * capacity, nothing is written and the length is set to 0.
     */
    private static void writeToBuffer(byte[] data, Pointer buffer, IntByReference bufferLength) {
        if (data.length > bufferLength.getValue()) {
            bufferLength.setValue(0);
            return;
        }
        buffer.write(0, data, 0, data.length);
        bufferLength.setValue(data.length);
    }

    /**
     * Each callback class below holds the shared listener and forwards its one public method to
     * it; JNA calls that method when native code invokes the matching function pointer.
     */
    private class FindAllReadersCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public FindAllReadersCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        /**
         * Called only from native code through JNA, hence the unused warning being suppressed.
         */
        @SuppressWarnings("unused")
        public int FindAllReaders() {
            return m_nativeCallListener.onNativeFindAllReaders();
        }
    }

    private class GetReadersNamesCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public GetReadersNamesCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public void GetReadersNames(Pointer buffer, IntByReference bufferLength) {
            // On a null list nothing is written and bufferLength keeps its incoming value.
            byte[] readersList = m_nativeCallListener.onNativeGetReadersNames();
            if (readersList == null) {
                return;
            }
            writeToBuffer(readersList, buffer, bufferLength);
        }
    }

    private class GetReaderStatusCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public GetReaderStatusCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public int GetReaderStatus(String readerName) {
            return m_nativeCallListener.onNativeGetReaderStatus(readerName);
        }
    }

    private class GetCardStatusCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public GetCardStatusCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public int GetCardStatus(String readerName) {
            return m_nativeCallListener.onNativeGetCardStatus(readerName);
        }
    }

    private class GetCardATRCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public GetCardATRCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public void GetCardATR(String readerName, Pointer buffer, IntByReference bufferLength) {
            // The ATR is the one stored by the last successful connect; if none is stored, the
            // buffer and its length are left as they came in.
            byte[] atr = m_nativeCallListener.onNativeGetCardATR(readerName);
            if (atr == null) {
                return;
            }
            writeToBuffer(atr, buffer, bufferLength);
        }
    }

    private class ConnectCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public ConnectCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public int Connect(String readerName) {
            return m_nativeCallListener.onNativeConnect(readerName);
        }
    }

    private class DisconnectCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public DisconnectCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public int Disconnect(String readerName) {
            return m_nativeCallListener.onNativeDisconnect(readerName);
        }
    }

    private class TransmitApduCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public TransmitApduCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public void TransmitApdu(String readerName, Pointer inBuffer, NativeLong inBufferLength, Pointer outBuffer,
                                IntByReference outBufferLength) {
            // Copies exactly inBufferLength bytes of the command from native memory; the
            // NativeLong is narrowed to int for the copy.
            final byte[] inBufferArray = inBuffer.getByteArray(0, inBufferLength.intValue());
            byte[] result = m_nativeCallListener.onNativeTransmitApdu(readerName, inBufferArray);
            if (result == null) {
                // When the result is null, no bytes are written and outBufferLength is set to 0.
                outBufferLength.setValue(0);
                return;
            }
            writeToBuffer(result, outBuffer, outBufferLength);
        }
    }

    private class ClearCallback implements Callback {
        private NativeCallListener m_nativeCallListener;

        public ClearCallback(NativeCallListener nativeCallListener) {
            this.m_nativeCallListener = nativeCallListener;
        }

        @SuppressWarnings("unused")
        public void Clear(String readerName) {
            // Closes the reader and drops it from the listener's map, so later callbacks for this
            // name get the not-found results.
            m_nativeCallListener.onNativeClear(readerName);
        }
    }
}
