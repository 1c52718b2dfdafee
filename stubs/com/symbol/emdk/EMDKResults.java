/*
 * Stand-in for Zebra's EMDK request result.
 */
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE {
        SUCCESS, FAILURE
    }

    public final STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
