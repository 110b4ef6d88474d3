/*
 * Presents NFC tags that support IsoDep to native code as smart card readers. putTag names a tag
 * "NFC_" plus its UID in hex, connects a Reader wrapper, stores it in readerMap and announces it
 * through NfcJavaCaller.AddNewNfcReader. The native callbacks then act on the reader named by
 * mReaderName, not on their readerName argument. When checkConnectionStatus sees a lost link, it
 * closes and forgets that reader and posts to the static isNfcLost flag, whose observers ask
 * native code to remove the reader.
 */
package ru.valvaria.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;

public class NativeCallListener implements NativeInterface
{
    private static final String NFC_LIB = "libjcnfc.so";

    private static final int NFC_PORT = 4215;
    private static final String READER_FRIENDLY_NAME = "Aladdin R.D. JaCarta";
    private final HashMap<String, Reader> readerMap = new HashMap<>();

    private String mReaderName = null;

    /**
     * Static, so it is shared by every Reader; postValue delivers the change later on the main
     * thread.
     */
    private static final MutableLiveData<Boolean> isNfcLost =
            new MutableLiveData<>();

    private static final int NFC_RETURN_SUCCESS = 0;
    private static final int NFC_RETURN_ERROR = 0xff01;

    @Override
    public int onNativeFindAllReaders() {
        // Counts stored readers, whether or not their link is open.
        return readerMap.size();
    }

    @Override
    public byte[] onNativeGetReadersNames() {
        StringBuilder sb = new StringBuilder();
        // Each name is followed by a NUL, so the single key "NFC_04A1" gives 9 bytes; with no
        // readers the array is empty.
        for (String name : readerMap.keySet())
        {
            sb.append(name);
            sb.append('\0');
        }

        return sb.toString().getBytes();
    }
    @Override
    public int onNativeGetReaderStatus(String readerName) {
        // A lost link closes the reader, forgets it and has native code remove it. DISCONNECT, set
        // by onNativeDisconnect, keeps the entry so a later connect can reopen it.
        return checkConnectionStatus();
    }

    private static final int NFC_READER_UNAVAILABLE = 1;
    private static final int NFC_READER_AVAILABLE = 2;

    private static final int NFC_CARD_PRESENT = 1;
    private static final int NFC_CARD_UNKNOWN = 2;
    private static final int NFC_CARD_ABSENT = 3;
    @Override
    public int onNativeGetCardStatus(String readerName) {
        // Runs first so a lost link is cleaned up and then reported as absent; a reader kept after
        // onNativeDisconnect still counts as present.
        checkConnectionStatus();
        if (mReaderName != null) {
            Reader reader  = readerMap.get(mReaderName);
            if (reader != null)
                return NFC_CARD_PRESENT;
        }
        return NFC_CARD_ABSENT;
    }
    @Override
    public int onNativeConnect(String readerName) {
        Reader reader = readerMap.get(mReaderName);
        if (reader == null)
            return NFC_RETURN_ERROR;

        // An open link is reused; otherwise connect reopens it, for example after
        // onNativeDisconnect.
        if (reader.getConnectionState() == Reader.ConnectionState.OK)
            return NFC_RETURN_SUCCESS;
        // A failed reconnect drops the reader entirely, just as a lost link does.
        if (!reader.connect()) {
            reader.close();
            readerMap.remove(mReaderName);
            mReaderName = null;
            return NFC_RETURN_ERROR;
        }
        return NFC_RETURN_SUCCESS;
    }
    @Override
    public int onNativeDisconnect(String readerName) {
        Reader reader = readerMap.get(mReaderName);
        if (reader == null)
            return NFC_RETURN_ERROR;
        // Closes the IsoDep but keeps both the map entry and mReaderName.
        reader.disconnect();
        return NFC_RETURN_SUCCESS;
    }
    public byte[] onNativeTransmitApdu(String readerName, byte[] inCommand) {

        // Null means there is no reader or transceive failed. The native callback then leaves the
        // response buffer untouched and reports a length of 0.
        Reader reader = readerMap.get(mReaderName);
        if (reader == null)
            return null;
        return reader.transceive(inCommand);
    }
    public void onNativeClear(String readerName)
    {
        Reader reader = readerMap.get(mReaderName);
        if (reader == null)
            return;
        reader.close();
        readerMap.remove(mReaderName);
        mReaderName = null;
    }


    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops a negative byte from sign-extending, so -1 becomes 255 and maps to
            // "FF"; 0x3A maps to "3A".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public boolean putTag(Tag tag)
    {
        Log.d("NativeCallListener", "putTag enter");

        if (tag == null)
            return false;

        byte[] uid = tag.getId();
        StringBuilder result = new StringBuilder(uid.length * 2);
        for (byte b : uid)
            result.append(String.format("%02X", b));

        // Set before connecting, so after a failed connect mReaderName names a reader absent from
        // the map and later callbacks find nothing; a repeated UID replaces the stored entry.
        mReaderName = "NFC_" + result;

        Reader reader = new Reader(tag);
        if (!reader.connect())
        {
            Log.d("NativeCallListener", "putTag leave false");
            return false;
        }
        readerMap.put(mReaderName, reader);
        Log.d("NativeCallListener", "putTag leave true");
        NfcJavaCaller.AddNewNfcReader(READER_FRIENDLY_NAME, NFC_PORT, NFC_LIB, mReaderName);

        return true;

    }

    /**
     * Returns NFC_RETURN_ERROR with no current reader, NFC_READER_AVAILABLE for an open link and
     * NFC_READER_UNAVAILABLE otherwise; only NO_CONNECT triggers cleanup.
     */
    public int checkConnectionStatus() {
        Reader reader = readerMap.get(mReaderName);
        if (reader == null)
            return NFC_RETURN_ERROR;
        Reader.ConnectionState connState = reader.getConnectionState();
        if (connState == Reader.ConnectionState.OK)
            return NFC_READER_AVAILABLE;
        if (connState == Reader.ConnectionState.NO_CONNECT)
        {
            reader.close();
            readerMap.remove(mReaderName);
            mReaderName = null;
            isNfcLost.postValue(true);
        }

        return NFC_READER_UNAVAILABLE;
    }
    /**
     * Wraps one tag; the disconnected flag marks a closing requested through onNativeDisconnect,
     * unlike a link that dropped on its own.
     */
    private static class Reader {

        public enum ConnectionState
        {
            OK,
            NO_CONNECT,
            DISCONNECT

        }
        private final Tag tag;
        private boolean disconnected;
        private IsoDep tech;
        Reader(Tag t)
        {
            disconnected = false;
            tech = null;

            tag = t;

            // Observes with no lifecycle owner; a posted true asks native code to remove the
            // reader at the fixed friendly name and port.
            isNfcLost.observeForever(new Observer<Boolean>() {

                @Override
                public void onChanged(Boolean isNfcLost) {
                    if (isNfcLost) {
                        NfcJavaCaller.RemoveNfcReader(READER_FRIENDLY_NAME, NFC_PORT);
                    }
               }
            });
        }
        ConnectionState getConnectionState() {
            ConnectionState connState;

            // The flag takes precedence, so a deliberately closed reader reads DISCONNECT although
            // tech is null.
            if (disconnected)
                connState = ConnectionState.DISCONNECT;
            else
                connState = tech != null && tech.isConnected() ? ConnectionState.OK : ConnectionState.NO_CONNECT;
            return  connState;
        }
        void close() {
            // Does nothing when already closed; errors from close are ignored and tech is cleared
            // either way.
            if (tech == null)
                return;
            try {
                tech.close();
            } catch (Exception e) {
            }
            tech = null;
        }

        boolean connect() {
            close();
            // Cleared before the attempt, so a failed connect leaves the state NO_CONNECT rather
            // than DISCONNECT.
            disconnected = false;
            /*
             * Получаем интерфейс взаимодействия с JaCarta как с tag устройством
             * */
            IsoDep enTech = IsoDep.get(tag);
            // IsoDep.get returns null for a tag without IsoDep support.
            if (enTech == null) {
                return false;
            }

            try {
                enTech.connect();
            } catch (Exception e) {
                // Any connect failure closes the half-opened IsoDep and returns false, whether or
                // not that close succeeds.
                try {
                    Log.d("Reader", "connect fails with e result:"+ e);
                    enTech.close();
                } catch (Exception e1) {
                    Log.d("Reader", "connect fails e1 with result:" + e1);
                    return false;
                }
                return false;
            }
            // IsoDep timeouts are in milliseconds: 2 * 60 * 1000 = 120000, two minutes per
            // transceive.
            enTech.setTimeout(2 * 60 * 1000);
            tech = enTech;
            return true;
        }

        void disconnect() {
            close();
            disconnected = true;
        }

        byte[] transceive(byte[] inCommand) {
            // Returns null when not connected or when transceive throws.
            if (tech == null)
                return null;

            try {
                return tech.transceive(inCommand);
            } catch (Exception e) {
            }
            return null;
        }
    }
}
