/*
 * Exposes a NativeCallListener to the native "jcpcscd" library through JNA. The class is a
 * Structure of eight Callback fields laid out in getFieldOrder's order. EstablishNFC hands it to
 * native code, which calls back through those fields, and each callback forwards to the one
 * NativeCallListener created in the constructor. The native methods are bound in the static
 * initializer, which runs when the class is first used, including when NativeCallListener calls
 * AddNewNfcReader or RemoveNfcReader.
 */
package ru.valvaria.nfc;

import android.nfc.Tag;

import com.sun.jna.Callback;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

public class NfcJavaCaller extends Structure {
    /**
     * Public because JNA maps only public fields into the structure; the constructor replaces each
     * null.
     */
    public Callback onNativeFindAllReaders = null;
    public Callback onNativeGetReadersNames = null;
    public Callback onNativeGetReaderStatus = null;
    public Callback onNativeGetCardStatus = null;

    public Callback onNativeConnect = null;
    public Callback onNativeDisconnect = null;
    public Callback onNativeTransmitApdu = null;
    public Callback onNativeClear = null;

    private final NativeCallListener nativeCallListener;
    public NfcJavaCaller() {
        super();
        nativeCallListener = new NativeCallListener();

        onNativeFindAllReaders = new FindAllReadersCallback(nativeCallListener);
        onNativeGetReadersNames = new GetReadersNamesCallback(nativeCallListener);
        onNativeGetReaderStatus = new GetReaderStatusCallback(nativeCallListener);
        onNativeGetCardStatus = new GetCardStatusCallback(nativeCallListener);
        onNativeConnect = new ConnectCallback(nativeCallListener);
        onNativeDisconnect = new DisconnectCallback(nativeCallListener);
        onNativeTransmitApdu = new TransmitApduCallback(nativeCallListener);
        onNativeClear = new ClearCallback(nativeCallListener);
        // Every callback shares one initializer, which JNA applies to native threads entering the
        // JVM through that callback.
        Native.setCallbackThreadInitializer(onNativeClear, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeTransmitApdu, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeDisconnect, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeConnect, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeGetCardStatus, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeGetReaderStatus, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeGetReadersNames, callbackThreadInitializer);
        Native.setCallbackThreadInitializer(onNativeFindAllReaders, callbackThreadInitializer);


    }

    /**
     * Field initializers run before the constructor body, so this is already set when the calls
     * above use it.
     */
    CallbackThreadInitializer callbackThreadInitializer = new CallbackThreadInitializer();


    /**
     * Allowed always reports true, and Allow ignores its argument.
     */
    public boolean Allowed() {
        return true;
    }
    public void Allow(boolean val) {}

    /**
     * Passes this structure to native code as a pointer to its memory holding the eight callbacks.
     */
    public int EstablishNFC() {
        return EstablishNFC(this);
    }

    public boolean putTag(Tag tag) {
        return nativeCallListener.putTag(tag);
    }

    static {
        // Binds all three static native methods to jcpcscd before any of them can be called.
        Native.register(NfcJavaCaller.class, "jcpcscd");
    }

    public static native int EstablishNFC(NfcJavaCaller nfcJavaCaller);

    public static native void AddNewNfcReader (String friendlyName, int port, String driver, String nfcSn);

    public static native void RemoveNfcReader(String friendlyName, int port);

    /**
     * JNA lays out memory in this order, so native code sees eight function pointers in exactly
     * this sequence; each name must match a public Callback field.
     */
    protected List<String> getFieldOrder()
    {
        List<String> fields = new ArrayList<>();
        fields.add("onNativeFindAllReaders");
        fields.add("onNativeGetReadersNames");
        fields.add("onNativeGetReaderStatus");
        fields.add("onNativeGetCardStatus");

        fields.add("onNativeConnect");
        fields.add("onNativeDisconnect");
        fields.add("onNativeTransmitApdu");
        fields.add("onNativeClear");
        return fields;
    }

    private class FindAllReadersCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;
        public FindAllReadersCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }

        public int FindAllReaders()
        {
            return m_nativeCallListener.onNativeFindAllReaders();
        }
    }

    private class GetReadersNamesCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;
        public GetReadersNamesCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }

        /**
         * Copies the NUL-separated names to the start of buf and sets size to their byte count,
         * for example 9 for one reader "NFC_04A1"; a null result leaves both untouched.
         */
        public void GetReadersNames(Pointer buf, IntByReference size)
        {
            byte[] readerNames = m_nativeCallListener.onNativeGetReadersNames();

            if (readerNames != null)
            {
                buf.write(0, readerNames, 0, readerNames.length);
                size.setValue(readerNames.length);
            }
        }
    }

    private class GetReaderStatusCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;
        public GetReaderStatusCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }
        /**
         * Passes through NativeCallListener's status code, including NFC_RETURN_ERROR when there
         * is no current reader.
         */
        public int GetReaderStatus(String readerName) { return m_nativeCallListener.onNativeGetReaderStatus(readerName); }
    }

    private class GetCardStatusCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;
        public GetCardStatusCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }
        /**
         * Yields NFC_CARD_PRESENT while a current reader is stored and NFC_CARD_ABSENT otherwise.
         */
        public int GetCardStatus(String readerName) { return m_nativeCallListener.onNativeGetCardStatus(readerName); }
    }

    private class ConnectCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;
        public ConnectCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }
        public int Connect(String readerName) { return m_nativeCallListener.onNativeConnect(readerName); }
    }

    private class DisconnectCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;
        public DisconnectCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }
        public int Disconnect(String readerName) { return m_nativeCallListener.onNativeDisconnect(readerName); }
    }

    private class TransmitApduCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;
        public TransmitApduCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }
        public void TransmitApdu(String readerName, Pointer cmd, NativeLong cmdLen, Pointer rsp, IntByReference rspLen ) {
            // Copies the first cmdLen bytes of the native command into a Java array.
            byte[] inCommand = cmd.getByteArray(0, cmdLen.intValue());
            byte[] outCommand = m_nativeCallListener.onNativeTransmitApdu(readerName, inCommand);
            // A null or oversized response leaves rsp unchanged and sets rspLen to 0.
            if (outCommand == null || outCommand.length > rspLen.getValue()) {
                rspLen.setValue(0);
                return;
            }
            rsp.write(0, outCommand, 0, outCommand.length);
            rspLen.setValue(outCommand.length);
        }

    }

    private class ClearCallback implements Callback
    {
        private NativeCallListener m_nativeCallListener;

        public ClearCallback(NativeCallListener nativeCallListener) {
            m_nativeCallListener = nativeCallListener;
        }

        /**
         * readerName is forwarded, but the listener clears its current reader regardless of it.
         */
        public void Clear(String readerName) {
            m_nativeCallListener.onNativeClear(readerName);
        }

    }

}
