package ru.valvaria.bluetooth;

/* Handlers for the calls made by native code through BtJavaCaller's callbacks */
public interface NativeInterface {
    /**
     * Implemented by NativeCallListener; each method backs one callback slot in the BtJavaCaller
     * struct.
     */
    int onNativeFindAllReaders();

    byte[] onNativeGetReadersNames();

    int onNativeGetCardStatus(String readerName);

    byte[] onNativeGetCardATR(String readerName);

    int onNativeGetReaderStatus(String readerName);

    int onNativeConnect(String readerName);

    int onNativeDisconnect(String readerName);

    byte[] onNativeTransmitApdu(String readerName, byte[] byteArray);

    void onNativeClear(String readerName);
}
