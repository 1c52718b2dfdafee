/*
 * Stand-in for the Chainway SDK's exception for a block that could not be read.
 */
package com.rscja.deviceapi.exception;

public class RFIDReadFailureException extends Exception {
    public RFIDReadFailureException() {
        super("RFID read failed");
    }
}
