/*
 * Tracks USB devices from known reader vendors, keyed by their /dev/bus/usb path, and bridges them
 * to a native reader stack reached through UsbNativeJavaCaller. The constructor registers
 * receivers for attach, detach and permission results, then scans the devices already present; a
 * device is registered once permission exists, otherwise permission is requested and registration
 * happens in the permission receiver. Once RegisterUsbNativeJavaCaller supplies the native caller,
 * registration also opens the device, passes its file descriptor to native enumeration and
 * broadcasts an updated reader summary. The onNative methods answer reader-count, name and
 * permission queries from the device map and the UsbManager.
 */
package ru.valvaria.jcpcscd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class UsbDeviceListener{
    /**
     * Custom broadcast action for permission replies; the PendingIntent and the permission
     * receiver's filter both use it, so they match.
     */
    private static final String ActionUsbPermission = "ru.valvaria.libusb.USB_PERMISSION";
    /**
     * Static, so each newly constructed listener replaces the manager used by every instance.
     */
    private static UsbManager usbManager;
    private static final String Tag = UsbDeviceListener.class.getSimpleName();
	private final PendingIntent m_PermissionIntent;

	/**
	 * Reader path such as /dev/bus/usb/001/002 mapped to its device; holds only devices whose
	 * vendor GetDeviceName recognises, and its keys and size feed the onNative queries.
	 */
	private final Map<String, UsbDevice> m_DeviceMap = new HashMap<>();
	/**
	 * Open connections keyed by file descriptor, filled by GetFileDescriptor and emptied by
	 * CloseConnection, so a connection can be closed knowing only the descriptor number.
	 */
	private final HashMap<Integer, UsbDeviceConnection> connections = new HashMap<>();

	private UsbNativeJavaCaller usbNativeJavaCaller = null;
	/**
	 * Local broadcast action sent by NotifyObservers, carrying the reader summary in the "devices"
	 * extra.
	 */
	public static final String UPDATE_READERS = "ru.valvaria.jacarta_service.JcPcscdService.DEVICES";
	Context mContext;
    public UsbDeviceListener(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mContext = context;

        // Регистрируем Listeners
        int flags = 0;
        // From Android 12 a PendingIntent must state its mutability; it is mutable so the system
        // can add the device and grant extras that the permission receiver reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        else
        {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The package makes the intent explicit, so only this app's receiver gets the reply.
        m_PermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ActionUsbPermission).setPackage(context.getPackageName()), flags);
        // The receiver fields are initialised before this constructor body runs, so they are
        // non-null here.
        context.registerReceiver(mDevicePermissionUsbReceiver, new IntentFilter(ActionUsbPermission));
        context.registerReceiver(mDeviceAttachedUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        context.registerReceiver(mDeviceDetachedUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        connections.clear();

        // The native caller is still null here, so current devices are only recorded in the map;
        // native enumeration and the broadcast wait for RegisterUsbNativeJavaCaller or a later
        // attach.
        ListCurrentDevices();
    }

    private final BroadcastReceiver mDeviceAttachedUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();   
			// Replaces the context later used by NotifyObservers with the one this broadcast
			// arrives on.
			mContext = context;
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Locks this receiver object, not the listener, so it only serialises calls into
                // this one receiver.
                synchronized (this) {

                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(usbDevice != null) {					
						if(usbManager.hasPermission(usbDevice)) {
                            RegisterDevice(usbDevice);
                        } else {
                            // Without permission the device is registered later, when the
                            // permission receiver gets a granted reply.
                            usbManager.requestPermission(usbDevice,  m_PermissionIntent);
                        }
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mDeviceDetachedUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(usbDevice != null) {
                        // Runs for any detached device; removing a path that is not in the map
                        // changes nothing.
                        UnregisterDevice(usbDevice);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mDevicePermissionUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Tag, "onReceive usb device permission result...");
            String action = intent.getAction();
            if(ActionUsbPermission.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A reply without the grant extra counts as denied.
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbDevice != null) {
                            // Регистрируем прибор на обслуживание
                            Log.d(Tag, "permission granted for device " + usbDevice);
                            RegisterDevice(usbDevice);
                        } else {
                            Log.d(Tag, "get permission fails..");
                        }
                    } else {							 
                        Log.d(Tag, "permission denied for accessory " + usbDevice);
                    }
                }
            }
        }
    };

    /**
     * Enables native enumeration for devices registered after this point and broadcasts the
     * current reader summary at once.
     */
    public void RegisterUsbNativeJavaCaller(UsbNativeJavaCaller usbNativeJavaCaller) {
        this.usbNativeJavaCaller = usbNativeJavaCaller;
        NotifyObservers();
    }
	
	/**
	 * Without a native caller the count stays 0 and str stays null, so the extra reads "null :
	 * count = 0"; with two readers it is the GetReaders text followed by " : count = 2".
	 */
	public void NotifyObservers() {
    // Здесь нужно уведомить jcPcscdService о том, что список устройств изменился

        int count = 0;
        String str = null;
        if (usbNativeJavaCaller != null) {
            count = usbNativeJavaCaller.FindAllReaders();
			str = UsbNativeJavaCaller.GetReaders();
        }

		// LocalBroadcastManager delivers only to receivers inside this process.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		// also create Intent with an action and pass it to LocalBroadcastManager object upon calling it.
		Intent intent = new Intent(UPDATE_READERS);
		intent.putExtra("devices", str + " : count = " + Long.toString(count));
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Takes the same path as a fresh attach: registers devices that already have permission and
	 * requests it for the rest.
	 */
	public void ListCurrentDevices() {
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		for (final UsbDevice usbDevice : deviceList.values()) {
            if(usbManager.hasPermission(usbDevice)) {
                RegisterDevice(usbDevice);
            } else {
                usbManager.requestPermission(usbDevice,  m_PermissionIntent);
            }
        }
    }

    public void RegisterDevice(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        String deviceName = usbDevice.getDeviceName();
        // A name like /dev/bus/usb/001/002 gives bus 1 and device 2 from its last two segments.
        String[] parts = deviceName.split("/");
        int busNumber = Integer.parseInt(parts[parts.length - 2]);
        int deviceNumber = Integer.parseInt(parts[parts.length - 1]);

        int interfaceId = 0;
        int interfaceCount = usbDevice.getInterfaceCount();
        // A device with no interfaces uses interface 0.
        if(interfaceCount > 0) {
            interfaceId = usbDevice.getInterface(0).getId();
        }

        String readerName = GetDeviceName(busNumber, deviceNumber, vendorId, productId, interfaceId);
        String readerPath = GetDevicePath(busNumber, deviceNumber, vendorId, productId, interfaceId);

        // Devices of unrecognised vendors get an "Unknown" name and stay out of the map, yet still
        // reach native enumeration below.
        if(!readerName.contains("Unknown")) {
            m_DeviceMap.put(readerPath, usbDevice);
        }

        if(usbNativeJavaCaller != null) { // если вдруг юсб девайс подключится раньше, чем поднимается jc-pcscd?
            // GetFileDescriptor takes a path but matches only the numeric bus and device segments,
            // so the system device name works; it opens the device and keeps the connection in
            // connections.
            UsbNativeJavaCaller.EnumerateDevice(busNumber, deviceNumber, GetFileDescriptor(deviceName));
            NotifyObservers();
        }
    }

    public void UnregisterDevice(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        String deviceName = usbDevice.getDeviceName();
        String[] parts = deviceName.split("/");
        int busNumber = Integer.parseInt(parts[parts.length - 2]);
        int deviceNumber = Integer.parseInt(parts[parts.length - 1]);

        int interfaceId = 0;
        int interfaceCount = usbDevice.getInterfaceCount();
        if(interfaceCount > 0) {
            interfaceId = usbDevice.getInterface(0).getId();
        }

        String readerName = GetDeviceName(busNumber, deviceNumber, vendorId, productId, interfaceId);
        String readerPath = GetDevicePath(busNumber, deviceNumber, vendorId, productId, interfaceId);

        // The key is rebuilt from the same bus and device numbers, so it finds the entry
        // RegisterDevice added.
        m_DeviceMap.remove(readerPath);

        if(usbNativeJavaCaller != null) {
            // The native side is told by bus and device number, not by file descriptor.
            UsbNativeJavaCaller.DeviceDisconnected(busNumber, deviceNumber);
            NotifyObservers();
        }
    }

    /**
     * Builds a vendor prefix plus two-digit bus, device and interface numbers; vendor 0x24dc on
     * bus 1, device 5, interface 0 gives "ARDS JaCarta 01 05 00". Numbers of 100 or more are
     * appended unpadded.
     */
    public static String GetDeviceName(int busNumber, int deviceNumber, int vendorId, int productId, int interfaceId) {
        String deviceName;

        if(vendorId == 0x0dc3) {
            switch (productId) {
                case 0x1004: deviceName = "Athena ASEDrive "; break;
                case 0x1007: deviceName = "Athena ASEDrive IIIe KB BIO-PIV "; break;
                case 0x1008: deviceName = "Athena ASEDrive IIIe Combo BIO "; break;
                case 0x0900: deviceName = "Athena IDProtect Key "; break;
                case 0x1102: deviceName = "Athena ASEDrive IIIe KB "; break;
                case 0x100f: deviceName = "Athena ASEKey "; break;
                // Unlisted products of this vendor share the generic name.
                default:     deviceName = "Athena ASEDrive "; break;
            }
        } else if(vendorId == 0x24dc) {
            deviceName = "ARDS JaCarta ";
        }else if(vendorId == 0x096e) {
            deviceName = "iR301U ";
        }
        else {
            // RegisterDevice looks for this word to keep the device out of the map.
            deviceName = "Unknown ";
        }

        if(busNumber < 10) {
            deviceName = deviceName + "0";
        }
        deviceName = deviceName + Integer.toString(busNumber) + " ";

        if(deviceNumber < 10) {
            deviceName = deviceName + "0";
        }
        deviceName = deviceName + Integer.toString(deviceNumber) + " ";

        if(interfaceId < 10) {
            deviceName = deviceName + "0";
        }
        deviceName = deviceName + Integer.toString(interfaceId);

        return deviceName;
    }

    /**
     * Pads bus and device to three digits like the system device names, so bus 1, device 12 gives
     * /dev/bus/usb/001/012; values over 999 are appended as they are.
     */
    public static String GetDevicePath(int busNumber, int deviceNumber, int vendorId, int productId, int interfaceId) {
        String devicePath = "/dev/bus/usb/";

        if(busNumber < 10) {
            devicePath = devicePath + "00";
        } else if(busNumber < 100) {
            devicePath = devicePath + "0";
        }
        devicePath = devicePath + Integer.toString(busNumber) + "/";
        if(deviceNumber < 10) {
            devicePath = devicePath + "00";
        } else if(deviceNumber < 100) {
            devicePath = devicePath + "0";
        }
        devicePath = devicePath + Integer.toString(deviceNumber);

        return devicePath;
    }

    /**
     * Waits 200 ms before counting; if interrupted, the stack trace is printed and the count is
     * still returned.
     */
    public int onNativeFindAllReaders() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    	return m_DeviceMap.size();
    }
    /**
     * Joins every map key with a NUL after each, e.g. "/dev/bus/usb/001/002\0"; an empty map gives
     * an empty array. HashMap order is unspecified and the bytes use the platform default charset.
     */
    public byte[] onNativeGetReadersNames() {
        StringBuilder result = new StringBuilder();

        for (String reader: m_DeviceMap.keySet())
        {
            result.append(reader).append('\0');
        }
        return result.toString().getBytes();
    }

    /**
     * Same output as onNativeGetReadersNames: the map keys, each followed by a NUL.
     */
    public byte[] onNativeGetReadersPaths() {
        StringBuilder result = new StringBuilder();

        for (String reader: m_DeviceMap.keySet())
        {
            result.append(reader).append('\0');
        }
        return result.toString().getBytes();
    }

    /**
     * False when no attached device matches the path.
     */
    public boolean onNativeCheckPermission(String devicePath) {
        boolean result = false;
        UsbDevice device = findDevice(devicePath);
        if(device != null) {
            result = usbManager.hasPermission(device);
        }

        return result;
    }
    
    /**
     * Does nothing for an unmatched path; a grant arrives in the permission receiver, which then
     * registers the device.
     */
    public void onNativeRequestPermission(String devicePath) {
        UsbDevice device = findDevice(devicePath);
        if(device != null) {
            usbManager.requestPermission(device, m_PermissionIntent);
        }
    }

    /**
     * Returns -1 when no device matches or openDevice returns null; otherwise the connection stays
     * open, recorded under its descriptor until CloseConnection.
     */
    public int GetFileDescriptor(String devicePath)
    {
        int descriptor = -1;
        UsbDevice device = findDevice(devicePath);
        if(device != null) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection != null) {
                descriptor = connection.getFileDescriptor();
                connections.put(descriptor, connection);
            }
        }

        return descriptor;
    }

    /**
     * Descriptors with no recorded connection are ignored.
     */
    public void CloseConnection(int fileDescriptor) {
        UsbDeviceConnection connection = connections.get(fileDescriptor);
        if (connection != null) {
            connection.close();
            connections.remove(fileDescriptor);
        }
    }

    /**
     * Compares the last two path segments as integers, so "001/002" and "1/2" match; returns null
     * for an empty device list or no match. A path without two numeric final segments makes
     * parseInt or the array index throw.
     */
    private UsbDevice findDevice(String path) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for(final UsbDevice usbDevice : deviceList.values()) {
            String[] pathParts = path.split("/");
            int bus1 = Integer.parseInt(pathParts[pathParts.length - 2]);
            int device1 = Integer.parseInt(pathParts[pathParts.length - 1]);

            String deviceName = usbDevice.getDeviceName();
            String[] parts = deviceName.split("/");
            int bus2 = Integer.parseInt(parts[parts.length - 2]);
            int device2 = Integer.parseInt(parts[parts.length - 1]);

            if (bus1 == bus2 && device1 == device2) {
                return usbDevice;
            }
        }

        return null;
    }
}
