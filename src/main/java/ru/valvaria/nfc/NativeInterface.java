/*
 * Operations native code reaches through NfcJavaCaller: reader count and names, reader and card
 * status, connect, disconnect, APDU exchange and clearing.
 */
package ru.valvaria.nfc;

public interface NativeInterface {
    int onNativeFindAllReaders();
    byte[] onNativeGetReadersNames();
    int onNativeGetReaderStatus(String readerName);
    int onNativeGetCardStatus(String readerName);
    int onNativeConnect(String readerName);
    int onNativeDisconnect(String readerName);
    byte[] onNativeTransmitApdu(String readerName, byte[] inCommand);
    void onNativeClear(String readerName);
}
