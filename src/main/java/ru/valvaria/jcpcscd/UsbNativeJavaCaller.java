/*
 * Bridges Java USB reader handling to the native "jcpcscd" library through JNA. The class is
 * itself a JNA Structure whose six Callback fields, laid out in getFieldOrder's order, are handed
 * to native code by EstablishUSB. Native code calls back through those fields, and every callback
 * forwards to the one UsbDeviceListener built in the constructor. The constructor first creates
 * the listener and callbacks and copies the Info.plist asset under the app's files directory. It
 * then binds the native methods, passes that directory to native code and finally registers itself
 * with the listener.
 */
package ru.valvaria.jcpcscd;

import android.content.Context;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UsbNativeJavaCaller extends Structure
{
    public UsbNativeJavaCaller(Context context)
    {
        super();

        // The listener is created before the callbacks because each callback captures this
        // reference in its constructor and keeps it.
        mUsbDeviceListener = new UsbDeviceListener(context);
        onNativeFindAllReaders = new FindAllReadersCallback(mUsbDeviceListener);
        onNativeGetReadersNames = new GetReadersNamesCallback(mUsbDeviceListener);
        onNativeGetReadersPaths = new GetReadersPathsCallback(mUsbDeviceListener);
        onNativeCheckPermission = new CheckPermissionCallback(mUsbDeviceListener);
        onNativeRequestPermission = new RequestPermissionCallback(mUsbDeviceListener);
        onNativeGetFileDescriptor = new GetFileDescriptorCallback(mUsbDeviceListener);

        // An IOException is only printed and construction continues, so the native setup below
        // still runs if the copy fails.
        try {
            File destDir = new File(context.getFilesDir() + "/usb/ifd-ccid.bundle/Contents/Linux");
            // Creates the whole ifd-ccid.bundle/Contents/Linux chain, so the Contents directory
            // holding the Info.plist target exists before the output stream opens it; the result
            // is not checked.
            destDir.mkdirs();

            InputStream in = context.getAssets().open("Info.plist");
            FileOutputStream out = new FileOutputStream(context.getFilesDir() + "/usb/ifd-ccid.bundle/Contents/Info.plist");

            byte[] buffer = new byte[16 * 1024];

            int read;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes just read, at most 16 KiB.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            out.close();
            in.close();
        }
        catch (IOException e) { e.printStackTrace(); }


        // Binds the static native methods of this class to jcpcscd; it must come before
        // SetFilesDir, which would otherwise fail with UnsatisfiedLinkError.
        Native.register(UsbNativeJavaCaller.class, "jcpcscd");

        SetFilesDir(context.getFilesDir().toString());

        // Done last, once the callbacks and native bindings are in place.
        mUsbDeviceListener.RegisterUsbNativeJavaCaller(this);
    }

    /**
     * JNA lays out the structure's memory in this order, so native code sees six function pointers
     * in exactly this sequence; each name must match a public Callback field.
     */
    protected List<String> getFieldOrder()
    {
        List<String> fields = new ArrayList<>();
        fields.add("onNativeFindAllReaders");
        fields.add("onNativeGetReadersNames");
        fields.add("onNativeGetReadersPaths");
        fields.add("onNativeCheckPermission");
        fields.add("onNativeRequestPermission");
        fields.add("onNativeGetFileDescriptor");
        return fields;
    }

    public byte[] GetReadersNames() {
        return mUsbDeviceListener.onNativeGetReadersNames();
    }

    /**
     * Passes this structure to native code as a pointer to its memory holding the six callbacks.
     */
    public int EstablishUSB() {
        return EstablishUSB(this);
    }
    /**
     * Names arrive NUL-separated. Splitting "" would yield one empty string, hence the explicit
     * empty array; trailing empty parts are dropped, so "A\0B\0" gives {"A", "B"}.
     */
    public String[] GetDevicesNames() {
        String names = new String(mUsbDeviceListener.onNativeGetReadersNames());
        return names.isEmpty() ? new String[0] : names.split("\0");
    }
    public int FindAllReaders() {
        return mUsbDeviceListener.onNativeFindAllReaders();
    }

    public static native String GetReadersWithMetaData();
    public static native String GetReaders();
    public static native int CloseLibusb();
    public static native void SetFilesDir(String filesDir);
    public static native int EstablishUSB(UsbNativeJavaCaller usbNativeJavaCaller);

    public static native int ListDevices();
    public static native void EnumerateDevice(int bus, int address, int interface_number);
    public static native void DeviceDisconnected(int bus, int address);

    /**
     * Public because JNA maps only public fields into a Structure; each is set once in the
     * constructor.
     */
    public Callback onNativeFindAllReaders;
    public Callback onNativeGetReadersNames;
    public Callback onNativeGetReadersPaths;

    public Callback onNativeCheckPermission;
    public Callback onNativeRequestPermission;
    public Callback onNativeGetFileDescriptor;

    /**
     * JNA invokes the single public method of each Callback object; these inner classes only
     * forward to the listener they were given.
     */
    private class FindAllReadersCallback implements Callback
    {
        private final UsbDeviceListener mUsbDeviceListener;

        public FindAllReadersCallback(UsbDeviceListener usbDeviceListener) {
            mUsbDeviceListener = usbDeviceListener;
        }

        public int FindAllReaders()
        {
            return mUsbDeviceListener.onNativeFindAllReaders();
        }
    }

    private class GetReadersNamesCallback implements Callback
    {
        private final UsbDeviceListener mUsbDeviceListener;

        public GetReadersNamesCallback(UsbDeviceListener usbDeviceListener) {
            mUsbDeviceListener = usbDeviceListener;
        }

        /**
         * Copies the listener's bytes to the start of the native buffer and reports their count
         * through size; a null result leaves both buf and size untouched.
         */
        public void GetReadersNames(Pointer buf, IntByReference size)
        {
            byte[] readerNames = mUsbDeviceListener.onNativeGetReadersNames();

            if (readerNames != null)
            {
                buf.write(0, readerNames, 0, readerNames.length);
                size.setValue(readerNames.length);
            }
        }
    }

    private class GetReadersPathsCallback implements Callback
    {
        private final UsbDeviceListener mUsbDeviceListener;

        public GetReadersPathsCallback(UsbDeviceListener usbDeviceListener) {
            mUsbDeviceListener = usbDeviceListener;
        }

        /**
         * Same contract as GetReadersNames, but with the listener's reader paths.
         */
        public void GetReadersPaths(Pointer buf, IntByReference size)
        {
            byte[] readerNames = mUsbDeviceListener.onNativeGetReadersPaths();

            if (readerNames != null)
            {
                buf.write(0, readerNames, 0, readerNames.length);
                size.setValue(readerNames.length);
            }
        }
    }

    private class CheckPermissionCallback implements Callback
    {
        private final UsbDeviceListener mUsbDeviceListener;

        public CheckPermissionCallback(UsbDeviceListener usbDeviceListener) {
            mUsbDeviceListener = usbDeviceListener;
        }

        public boolean CheckPermission(String deviceName)
        {
            return mUsbDeviceListener.onNativeCheckPermission(deviceName);
        }
    }

    private class RequestPermissionCallback implements Callback
    {
        private final UsbDeviceListener mUsbDeviceListener;

        public RequestPermissionCallback(UsbDeviceListener usbDeviceListener) {
            mUsbDeviceListener = usbDeviceListener;
        }

        public void RequestPermission(String deviceName)
        {
            mUsbDeviceListener.onNativeRequestPermission(deviceName);
        }
    }

    private class GetFileDescriptorCallback implements Callback
    {
        private final UsbDeviceListener mUsbDeviceListener;

        public GetFileDescriptorCallback(UsbDeviceListener usbDeviceListener) {
            mUsbDeviceListener = usbDeviceListener;
        }

        public int GetFileDescriptor(String deviceName)
        {
            return mUsbDeviceListener.GetFileDescriptor(deviceName);
        }
    }

    UsbDeviceListener mUsbDeviceListener;
}
