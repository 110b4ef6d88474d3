/*
 * Stand-in for FTReader of the Bluetooth card-reader SDK (a device driver that cannot be had).
 * readerFind reports the phone's paired Bluetooth devices named FT_..., the SDK's own readers,
 * through Android's BluetoothAdapter, and the loss of the opened one (ACTION_ACL_DISCONNECTED),
 * through CommBase's DeviceEventForwarder to the caller's Handler: 113 found and 114 lost in BT
 * mode (type 1), 129 and 130 in BLE mode (type 2). The reader it opens stands for a card reader
 * holding a card (0x100, card in): power on answers an ATR, and each command is answered with
 * 90 00.
 */
package com.zenlevex.readerScheme;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.zenlevex.comm.CommBase;

public class FTReader extends CommBase {
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final int CARD_IN = 0x100;
    private final Context context;
    private final int found;
    private final int lost;
    private BluetoothDevice opened;
    private boolean powered;
    private boolean listening;

    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (opened != null && device != null && device.getAddress().equals(opened.getAddress())) {
                events.onEvent(lost, device);
            }
        }
    };

    public FTReader(Context context, Handler handler, int type) {
        super(handler);
        this.context = context;
        found = type == 2 ? 129 : 113;
        lost = type == 2 ? 130 : 114;
    }

    public void readerFind() throws FTException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new FTException("Bluetooth is off");
        }
        if (!listening) {
            context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            listening = true;
        }
        forgetDevices();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getName() != null && device.getName().startsWith("FT_")) {
                events.onEvent(found, device);
            }
        }
    }

    public void readerOpen(BluetoothDevice device) throws FTException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.getBondedDevices().contains(device)) {
            throw new FTException("the device is not paired");
        }
        opened = device;
        events.onEvent(CARD_IN, device);
    }

    public void readerClose() throws FTException {
        opened = null;
        powered = false;
        if (listening) {
            context.unregisterReceiver(aclReceiver);
            listening = false;
        }
    }

    public byte[] readerGetUID() throws FTException {
        return openedDevice().getAddress().getBytes();
    }

    public byte[] readerPowerOn(int slot) throws FTException {
        openedDevice();
        powered = true;
        return ATR.clone();
    }

    public void readerPowerOff(int slot) throws FTException {
        openedDevice();
        powered = false;
    }

    public byte[] readerXfr(int slot, byte[] command) throws FTException {
        if (!powered) {
            throw new FTException("the card is not powered");
        }
        return SW_OK.clone();
    }

    /** 1: a card is in the slot, as the handler's 0x100 event tells. */
    public int readerGetSlotStatus(int slot) throws FTException {
        openedDevice();
        return 1;
    }

    private BluetoothDevice openedDevice() throws FTException {
        if (opened == null) {
            throw new FTException("no reader is open");
        }
        return opened;
    }
}
