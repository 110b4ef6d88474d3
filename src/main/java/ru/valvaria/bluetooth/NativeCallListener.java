/*
 * Drives one reader through the FTReader API and answers the native library's callbacks about it.
 * startSearch or switchSearch builds an FTReader that reports events to the handler; a
 * device-found message opens the device on a worker thread, and addReader then records it in
 * readerMap and announces it to native code. The native callbacks find a reader by name in
 * readerMap and act on mFTReader, with connect, disconnect and transmitApdu each running on a
 * fresh single-thread executor while the caller blocks for the result. Disconnect messages undo
 * addReader, close the reader and search again; the open state lives in the isOpened, openingNow,
 * isLoaded and bt3ForOpen flags.
 */
package ru.valvaria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlevex.readerScheme.FTException;
import com.zenlevex.readerScheme.FTReader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NativeCallListener implements NativeInterface {
    private static final String READER_FRIENDLY_NAME = "Aladdin R.D. JaCarta";
    /**
     * Returned to native code when a reader name is not in readerMap, or when a connect or
     * disconnect task is interrupted or fails to run.
     */
    public static final int RETURN_ERROR = 0xFF01;
    public static final int READER_UNAVAILABLE = 1;
    public static final int READER_AVAILABLE = 2;
    private static final String ACTION_DEVICES = "ru.valvaria.jacarta_service.JcPcscdService.DEVICES";
    /**
     * Port number used for both AddNewBtReader and RemoveBtReader, so removal targets the reader
     * that was added.
     */
    private static final int BT_PORT = 5;
    /**
     * When set, a message 113 device opens only if its name equals this value; null lets any found
     * device open.
     */
    private String readerNameForOpen;
    /**
     * True while native code has the reader added; guards RemoveBtReader so it runs at most once
     * per AddNewBtReader.
     */
    private boolean isLoaded = false;
    final Context mContext;
    private final Handler handler;
    String deviceName = "";
    /**
     * One slot status shared by every reader name, updated from handler message bits and from
     * transmitApdu failures.
     */
    int slotStatus = READER_AVAILABLE;
    byte[] atr;
    FTReader mFTReader;
    /**
     * isOpened marks a device as open, and openingNow marks an open under way on a worker thread;
     * together they keep a second device-found message from starting another open.
     */
    boolean isOpened = false;
    boolean openingNow = false;

    private static final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    static {
        if (btAdapter == null) {
            Log.e("NativeCallListener", "this device don't support bluetooth\n");
        }
    }

    /**
     * Keyed by device name; native callbacks only act on names present here.
     */
    private final Map<String, FTReader> readerMap = new HashMap<>();
    /**
     * Cleared by a name mismatch in message 113 to skip one open, then set back to true after each
     * found event.
     */
    private boolean bt3ForOpen = true;

    public void setReaderNameForOpen(String readerNameForOpen) {
        this.readerNameForOpen = readerNameForOpen;
    }

    /**
     * Replaces mFTReader with a new reader in the current bluetoothType mode;
     * BtJavaCaller.startSearch closes the old one first.
     */
    public void startSearch(String readerNameForOpen) {
        setReaderNameForOpen(readerNameForOpen);
        mFTReader = new FTReader(mContext, handler, BtJavaCaller.bluetoothType);
        try {
            mFTReader.readerFind();
        } catch (FTException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until a search has created mFTReader. The callback gets workStarted now and
     * workIsOver once the new reader exists or the close fails.
     */
    public void switchSearch(final String readerNameForOpen) {
        if (mFTReader == null)
            return;
        if (BtJavaCaller.callback != null) {
            BtJavaCaller.callback.workStarted();
        }
        // A new Handler binds to the calling thread's Looper, so the toggle runs later on that
        // thread rather than inside this call.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Switching to BLE keeps the requested name; only switching back to classic mode
                // stores readerNameForOpen.
                if (BtJavaCaller.bluetoothType == 1) {
                    BtJavaCaller.bluetoothType = 2; // BLE
                    bt3ForOpen = true;
                } else {
                    bt3ForOpen = true;
                    setReaderNameForOpen(readerNameForOpen);
                    BtJavaCaller.bluetoothType = 1; // BT
                }
                // Native code drops the reader before the old FTReader is closed.
                if (isLoaded) {
                    BtJavaCaller.RemoveBtReader(READER_FRIENDLY_NAME, BT_PORT);
                }
                try {
                    isOpened = false;
                    mFTReader.readerClose();
                    readerMap.clear();
                    isLoaded = false;
                    slotStatus = READER_AVAILABLE;
                    mFTReader = null;
                    // Built with the listener's own handler, not the local one above, so its
                    // events reach the message switch in the constructor.
                    mFTReader = new FTReader(mContext, NativeCallListener.this.handler, BtJavaCaller.bluetoothType);
                    if (BtJavaCaller.callback != null) {
                        BtJavaCaller.callback.workIsOver();
                    }
                    mFTReader.readerFind();
                } catch (FTException e) {
                    if (BtJavaCaller.callback != null) {
                        BtJavaCaller.callback.workIsOver();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * isOpened is cleared even when no reader exists yet, and readerMap is cleared before
     * readerClose so a failing close still leaves no entries.
     */
    public void stopSearch() {
        isOpened = false;
        if (mFTReader == null)
            return;
        try {
            if (isLoaded) {
                BtJavaCaller.RemoveBtReader(READER_FRIENDLY_NAME, BT_PORT);
                isLoaded = false;
            }
            readerMap.clear();
            mFTReader.readerClose();
        } catch (FTException e) {
            e.printStackTrace();
        }
    }

    public NativeCallListener(Context context) {
        this.mContext = context;
        // Receives FTReader events; 113 and 129 mean a device was found, 114 and 130 mean it
        // disconnected in classic or BLE mode, and other codes are checked for slot bits.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 113: // 查找到蓝牙设备
                        // Example: readerNameForOpen "R1" with a found device named "R2" sets
                        // bt3ForOpen false, so the shared branch below skips the open and then
                        // resets the flag.
                        if (readerNameForOpen != null) {
                            if (!readerNameForOpen.equals(((BluetoothDevice) msg.obj).getName())) {
                                bt3ForOpen = false;
                            }
                        }
                        // falls through: open the device unless another name was requested
                    case 129: // device found, opened without a name check
                        // Opens only when nothing is open or opening and no name mismatch was seen
                        // for this message.
                        if (!isOpened && !openingNow && bt3ForOpen) {
                            openingNow = true;
                            final BluetoothDevice device = (BluetoothDevice) msg.obj;
                            // readerOpen runs on its own thread so the handler thread is not
                            // blocked; shutdown lets that thread end after the single task.
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mFTReader.readerOpen(device);
                                        addReader(device);
                                    } catch (FTException e) {
                                        // On a failed open, openingNow is cleared and the reader
                                        // is closed and searched again, so a later found event can
                                        // retry.
                                        openingNow = false;
                                        try {
                                            mFTReader.readerClose();
                                            mFTReader.readerFind();
                                        } catch (FTException e1) {
                                            e1.printStackTrace();
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            });
                            executor.shutdown();
                        }
                        bt3ForOpen = true;
                        break;

                    case 114: // disconnected while in BT mode
                        // Acts only if a device is open and classic mode is active; a 114 in BLE
                        // mode is ignored.
                        if (isOpened && BtJavaCaller.bluetoothType == 1) {
                            bt3ForOpen = true;
                            removeReader();
                            try {
                                mFTReader.readerClose();
                                isOpened = false;
                                mFTReader.readerFind();
                            } catch (FTException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 130: // disconnected while in BLE mode
                        // Unlike the classic branch, this one also clears openingNow and leaves
                        // bt3ForOpen as it is.
                        if (isOpened && BtJavaCaller.bluetoothType == 2) {
                            removeReader();
                            try {
                                mFTReader.readerClose();
                                isOpened = false;
                                openingNow = false;
                                mFTReader.readerFind();
                            } catch (FTException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    default:
                        // The 0x100 bit is tested first, so a code with both bits, such as 0x301,
                        // sets UNAVAILABLE; codes with neither bit leave slotStatus unchanged.
                        if ((msg.what & 0x100) == 0x100) { // 卡槽里有卡
                            slotStatus = READER_UNAVAILABLE;
                        } else if ((msg.what & 0x200) == 0x200) { // 卡槽没卡
                            slotStatus = READER_AVAILABLE;

                        }

                        break;
                }
            }
        };
    }

    /**
     * Runs on the open worker thread after readerOpen succeeds; the device's name becomes the
     * readerMap key that native callbacks will ask for.
     */
    private void addReader(BluetoothDevice device) {
        deviceName = device.getName();
        readerMap.put(deviceName, mFTReader);
        isOpened = true;
        openingNow = false;

        // The reader is announced to native code before the local broadcast tells in-process
        // receivers that devices changed.
        BtJavaCaller.AddNewBtReader(READER_FRIENDLY_NAME, deviceName, "libjcbt.so", BT_PORT);
        isLoaded = true;
        // broadcast arrived devices
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_DEVICES));
    }

    /**
     * Removes the entry of the last opened device only, found through deviceName.
     */
    private void removeReader() {
        if (isLoaded) {
            BtJavaCaller.RemoveBtReader(READER_FRIENDLY_NAME, BT_PORT);
            isLoaded = false;
        }
        readerMap.remove(deviceName);
    }

    /**
     * Native code learns the reader count from the map size, which is 0 before any device is
     * opened.
     */
    @Override
    public int onNativeFindAllReaders() {
        return readerMap.size();
    }

    /**
     * Each name is followed by a NUL byte, so {"R1"} gives the 3 bytes "R1\0"; an empty map gives
     * an empty array, which the callback writes with length 0.
     */
    @Override
    public byte[] onNativeGetReadersNames() {
        StringBuilder result = new StringBuilder();


        for (String key : readerMap.keySet()) {
            result.append(key).append('\0');
        }
        return result.toString().getBytes();
    }

    /**
     * A reader whose UID read fails is dropped from the map, so that call returns
     * READER_UNAVAILABLE and later calls for the name return RETURN_ERROR.
     */
    @Override
    public int onNativeGetReaderStatus(String readerName) {
        FTReader reader = readerMap.get(readerName);
        if (reader == null) {
            return RETURN_ERROR;
        }
        try {
            reader.readerGetUID();
            return READER_AVAILABLE;
        } catch (FTException e) {
            readerMap.remove(readerName);
        }
        return READER_UNAVAILABLE;
    }

    /**
     * The name only gates the call; the answer is the shared slotStatus for any name in the map.
     */
    @Override
    public int onNativeGetCardStatus(String readerName) {
        FTReader reader = readerMap.get(readerName);
        if (reader == null) {
            return RETURN_ERROR;
        }
        return getSlotStatus();
    }

    /**
     * Returns the ATR stored by the last successful connect, whichever name is asked, and null for
     * an unknown name.
     */
    @Override
    public byte[] onNativeGetCardATR(String readerName) {
        FTReader reader = readerMap.get(readerName);
        if (reader == null) {
            return null;
        }
        return getAtr();
    }

    @Override
    public int onNativeConnect(String readerName) {
        FTReader reader = readerMap.get(readerName);
        if (reader == null) {
            return RETURN_ERROR;
        }
        return connect();
    }

    @Override
    public int onNativeDisconnect(String readerName) {
        FTReader reader = readerMap.get(readerName);
        if (reader == null) {
            return RETURN_ERROR;
        }
        return disconnect();
    }

    /**
     * An unknown name gives null, which the transmit callback reports as 0 bytes.
     */
    @Override
    public byte[] onNativeTransmitApdu(String readerName, byte[] cAPDU) {
        FTReader reader = readerMap.get(readerName);
        if (reader == null) {
            return null;
        }
        return transmitApdu(cAPDU);
    }

    /**
     * Only the map entry and the reader are closed here; isOpened and isLoaded keep their values.
     */
    @Override
    public void onNativeClear(String readerName) {
        FTReader reader = readerMap.get(readerName);
        if (reader == null) {
            return;
        }
        try {
            reader.readerClose();
        } catch (FTException e) {
            e.printStackTrace();
        }
        readerMap.remove(readerName);
    }


    public int getSlotStatus() {
        return slotStatus;
    }

    public byte[] getAtr() {
        return atr;
    }

    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    /**
     * Powers on slot 0 of mFTReader and blocks until the task ends; 0 means success and stores the
     * ATR for onNativeGetCardATR, 0x264 is returned when power-on throws, and RETURN_ERROR when
     * the wait itself fails.
     */
    int connect() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> res = executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    setAtr(mFTReader.readerPowerOn(0));
                    return 0;
                } catch (FTException e) {
                    return 0x264;
                }
            }
        });
        executor.shutdown();
        try {
            return res.get();
        } catch (ExecutionException | InterruptedException e) {
            return RETURN_ERROR;
        }
    }

    /**
     * Powers off slot 0 and blocks for the result, with the same 0, 0x264 and RETURN_ERROR
     * outcomes as connect.
     */
    int disconnect() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> res = executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                try {
                    mFTReader.readerPowerOff(0);
                    return 0;
                } catch (FTException e) {
                    return 0x264;
                }
            }
        });
        executor.shutdown();
        try {
            return res.get();
        } catch (ExecutionException | InterruptedException e) {
            return RETURN_ERROR;
        }
    }

    /**
     * Sends the command to slot 0 and blocks for the response; any failure, including an
     * interrupted wait, gives null.
     */
    public byte[] transmitApdu(byte[] cAPDU) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<byte[]> res = executor.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() {
                try {
                    return mFTReader.readerXfr(0, cAPDU);
                } catch (FTException e) {
                    try {
                        // After a failed exchange while slotStatus is READER_UNAVAILABLE, the raw
                        // slot status read from the reader replaces it.
                        if (slotStatus == READER_UNAVAILABLE) {
                            slotStatus = mFTReader.readerGetSlotStatus(0);
                        }
                    } catch (FTException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }
            }
        });
        executor.shutdown();
        try {
            return res.get();
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }


}
