/*
 * Stand-in for the Chainway SDK's UHF tag record: what the reader reports for one tag.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String epc;
    private final String tid;
    private final String user;
    private final String pc;
    private final String ant;
    private final String rssi;

    public UHFTAGInfo(String epc, String tid, String user, String pc, String ant, String rssi) {
        this.epc = epc;
        this.tid = tid;
        this.user = user;
        this.pc = pc;
        this.ant = ant;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public String getTid() {
        return tid;
    }

    public String getUser() {
        return user;
    }

    public String getPc() {
        return pc;
    }

    public String getAnt() {
        return ant;
    }

    public String getRssi() {
        return rssi;
    }
}
