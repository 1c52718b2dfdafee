/*
 * Stand-in for the Chainway HF reader of ISO 14443A CPU cards: not the vendor's SDK. The project only
 * opens and frees it (by reflection) and reads nothing from this type, so there is nothing to hold.
 */
package com.rscja.deviceapi;

public class RFIDWithISO14443A4CPU {
    public static RFIDWithISO14443A4CPU getInstance() {
        return new RFIDWithISO14443A4CPU();
    }

    public boolean init() {
        return true;
    }

    public boolean free() {
        return true;
    }
}
