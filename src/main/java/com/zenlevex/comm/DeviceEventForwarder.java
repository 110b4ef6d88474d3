/*
 * Relays communication events into a CommBase: each event first reaches its native state hook.
 * Events 113 and 129 add a newly named BluetoothDevice to its device list, and event 17 resets its
 * state to 0. The event is then posted to its handler, if one is set.
 */
package com.zenlevex.comm;

import android.bluetooth.BluetoothDevice;

class DeviceEventForwarder implements CommEventListener {
    final CommBase commBase;

    DeviceEventForwarder(CommBase commBase) {
        this.commBase = commBase;
    }

    @Override
    public void onEvent(int eventID, Object obj) {
        // This runs before the switch, so even duplicate devices that return early still reach the
        // native side.
        commBase.native_onStateChanged(eventID);

        switch (eventID) {
            case 113:
            case 129:
                BluetoothDevice device = (BluetoothDevice) obj;
                if (device != null) {
                    // Devices with a null or empty name are not stored but are still posted to the
                    // handler.
                    if (device.getName() != null && !device.getName().equals("")) {
                        // A device already known by name is neither stored again nor forwarded
                        for (BluetoothDevice dev : commBase.devices) {
                            if (device.getName().equals(dev.getName())) {
                                return;
                            }
                        }
                        commBase.devices.add(device);
                    }
                }
                break;

            case 17:
                commBase.state = 0;
                break;
        }

        if (commBase.handler != null) {
            commBase.handler.sendMessage(commBase.handler.obtainMessage(eventID, obj));
        }
    }
}
