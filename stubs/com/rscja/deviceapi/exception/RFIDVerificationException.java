/*
 * Stand-in for the Chainway SDK's exception for a sector whose key was refused.
 */
package com.rscja.deviceapi.exception;

public class RFIDVerificationException extends Exception {
    public RFIDVerificationException() {
        super("RFID sector verification failed");
    }
}
