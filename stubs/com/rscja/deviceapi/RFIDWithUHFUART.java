/*
 * Stand-in for the Chainway UHF reader: not the vendor's SDK, only the members this project calls.
 * Each tag put in the field with putTag is read once, by a single inventory or into the buffer of a
 * running inventory. The reader fills in the PC word from the EPC's length, the antenna and an RSSI
 * that follows the power; in EPC mode it leaves TID and user memory out. Link, timing, hopping and
 * focus settings have no radio to act on.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class RFIDWithUHFUART {
    private static final LinkedBlockingQueue<String[]> inField = new LinkedBlockingQueue<>();
    private static RFIDWithUHFUART instance;
    private boolean open;
    private boolean epcOnly = true;
    private boolean inventory;
    private int power = 30;
    protected int antenna = 1;

    /** A tag with this EPC, TID and user memory, all hex. */
    public static void putTag(String epc, String tid, String user) {
        inField.add(new String[]{epc, tid, user});
    }

    public static synchronized RFIDWithUHFUART getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFUART();
        }
        return instance;
    }

    public boolean init() {
        open = true;
        return true;
    }

    public boolean free() {
        stopInventory();
        open = false;
        return true;
    }

    public boolean setEPCMode() {
        epcOnly = true;
        return open;
    }

    public boolean setEPCAndTIDMode() {
        epcOnly = false;
        return open;
    }

    public boolean setPower(int power) {
        this.power = power;
        return open;
    }

    public boolean setQTPara(boolean on) {
        return open;
    }

    public boolean setRFLink(int mode) {
        return open;
    }

    public boolean setFastID(boolean on) {
        return open;
    }

    public boolean setPwm(int workTime, int waitTime) {
        return open;
    }

    public boolean setUart(String uart) {
        return open;
    }

    public boolean setFreHop(int frequency) {
        return open;
    }

    public boolean setTagFocus(boolean on) {
        return open;
    }

    public boolean setFrequencyMode(byte mode) {
        return open;
    }

    public UHFTAGInfo inventorySingleTag() {
        return open && !inventory ? read(inField.poll()) : null;
    }

    /** Refused when the reader is not open or Q is outside 0 to 15. */
    public boolean startInventoryTag(byte flagAnti, byte initQ, int tidLength) {
        inventory = open && initQ >= 0 && initQ <= 15;
        return inventory;
    }

    public UHFTAGInfo readTagFromBuffer() {
        return inventory ? read(inField.poll()) : null;
    }

    public boolean stopInventory() {
        inventory = false;
        return true;
    }

    private UHFTAGInfo read(String[] tag) {
        if (tag == null) {
            return null;
        }
        String pc = String.format("%04X", (tag[0].length() / 4) << 11);
        String rssi = String.format(Locale.US, "%.2f", power - 90.0);
        return new UHFTAGInfo(tag[0], epcOnly ? "" : tag[1], epcOnly ? "" : tag[2], pc, String.valueOf(antenna), rssi);
    }
}
