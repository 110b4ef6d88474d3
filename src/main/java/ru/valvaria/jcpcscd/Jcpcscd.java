/*
 * Single entry point that forwards smart-card reader calls to the NFC, USB and Bluetooth callers
 * it holds. The NFC and USB callers are built in the constructor from the context, while the
 * Bluetooth caller is built only on the first startBtSearch, so the Bluetooth methods depend on
 * that call having happened first.
 */
package ru.valvaria.jcpcscd;

import android.content.Context;
import android.nfc.Tag;

import ru.valvaria.bluetooth.BtJavaCaller;
import ru.valvaria.nfc.NfcJavaCaller;

public class Jcpcscd {

	Context mContext;
	BtJavaCaller mBtJavaCaller;
	UsbNativeJavaCaller mUsbNativeJavaCaller;

	NfcJavaCaller mNfcNativeCaller;

	Tag mCurrentTag = null;
	
	public Jcpcscd(Context context){
		mContext = context;
		mNfcNativeCaller = new NfcJavaCaller();
		mUsbNativeJavaCaller = new UsbNativeJavaCaller(context);
	}
	
	public Object getSystemService(String id) {
    	return mContext.getSystemService(id);
    }
	
	/**
	 * The first call builds the Bluetooth caller with the mask rather than calling startSearch;
	 * later calls restart the search on the existing caller.
	 */
	public void startBtSearch (String deviceMask) {
		if (mBtJavaCaller!=null){
			mBtJavaCaller.startSearch(deviceMask);
		} 
		else {
			mBtJavaCaller = new BtJavaCaller(mContext, deviceMask);
		}
	}
	
	/**
	 * Before the first startBtSearch this does nothing.
	 */
	public void stopSearch () {
		if (mBtJavaCaller!=null){
			mBtJavaCaller.stopSearch();
		}
	}

	void LibUSBGetDevicelist(){
	}

	public boolean putTag(Tag tag) {
		return mNfcNativeCaller.putTag(tag);
	}
	
	public long GetUsbTokenCount() {
		return mUsbNativeJavaCaller.FindAllReaders();
	}
	
	public  byte[] GetReadersNames() {
		return mUsbNativeJavaCaller.GetReadersNames();
	}
	
	public String GetReaders(){
		return UsbNativeJavaCaller.GetReaders();
	}

	public String GetReadersWithMetaData(){
		return UsbNativeJavaCaller.GetReadersWithMetaData();
	}
	
	public  byte[] GetReaderPaths() {
		return mUsbNativeJavaCaller.GetReadersNames();
	}
	
	public  int EstablishUSB () {
		return mUsbNativeJavaCaller.EstablishUSB();
	}
	
	public int EstablishNFC () {
		return mNfcNativeCaller.EstablishNFC();
	}
	
	/**
	 * Needs a prior startBtSearch, as mBtJavaCaller is null until then; the same holds for the
	 * callback methods below.
	 */
	public  int EstablishBT () {
		return mBtJavaCaller.EstablishBT();
	}
	
	public String[] ListDevices () {
		return mUsbNativeJavaCaller.GetDevicesNames();
	}

	public long CloseLibusb () {
		return UsbNativeJavaCaller.CloseLibusb();
	}
	
	public  void switchSearch (String deviceMask) {
		if (mBtJavaCaller!=null){
			mBtJavaCaller.switchSearch(deviceMask);
		}
	}
	
	public void registerBtCallback (BtJavaCaller.CallbackToMainActivity callback) {
		mBtJavaCaller.registerCallback(callback);
	}
	
	public void deregisterBtCallback () {
		mBtJavaCaller.deregisterCallback();
	}
}
