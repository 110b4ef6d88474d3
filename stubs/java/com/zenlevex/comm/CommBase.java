/*
 * Stand-in for CommBase of the Bluetooth card-reader SDK (a device driver that cannot be had).
 * It keeps what the SDK's DeviceEventForwarder reads and fills: the devices found, the link state
 * and the caller's Handler, to which the forwarder hands each event on.
 */
package com.zenlevex.comm;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class CommBase {
    final List<BluetoothDevice> devices = new ArrayList<>();
    int state;
    final Handler handler;
    protected final CommEventListener events = new DeviceEventForwarder(this);

    protected CommBase(Handler handler) {
        this.handler = handler;
    }

    void native_onStateChanged(int state) {
        this.state = state;
    }

    /** A new search reports the devices again. */
    protected void forgetDevices() {
        devices.clear();
    }
}
