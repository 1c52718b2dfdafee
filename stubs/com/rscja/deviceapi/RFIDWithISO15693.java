/*
 * Stand-in for the Chainway HF reader of ISO 15693 cards: not the vendor's SDK. The project only
 * opens and frees it (by reflection) and reads nothing from this type, so there is nothing to hold.
 */
package com.rscja.deviceapi;

public class RFIDWithISO15693 {
    public static RFIDWithISO15693 getInstance() {
        return new RFIDWithISO15693();
    }

    public boolean init() {
        return true;
    }

    public boolean free() {
        return true;
    }
}
