/*
 * Stand-in for FTException of the Bluetooth card-reader SDK: what its reader calls throw.
 */
package com.zenlevex.readerScheme;

public class FTException extends Exception {
    public FTException(String message) {
        super(message);
    }
}
