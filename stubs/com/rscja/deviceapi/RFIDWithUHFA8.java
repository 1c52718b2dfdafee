/*
 * Stand-in for the Chainway A8's UHF reader: the UHF stand-in with antenna selection. Tags are
 * reported on the first antenna switched on.
 */
package com.rscja.deviceapi;

public class RFIDWithUHFA8 extends RFIDWithUHFUART {
    private static RFIDWithUHFA8 instance;

    public static synchronized RFIDWithUHFA8 getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFA8();
        }
        return instance;
    }

    /** One flag per antenna, 1 for on; false when none is on. */
    public boolean setANT(int[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 1) {
                antenna = i + 1;
                return true;
            }
        }
        return false;
    }
}
