/*
 * Stand-in for the Chainway HF reader of ISO 14443A (MIFARE Classic) cards: not the vendor's SDK,
 * only the members this project calls. putCard holds a card to the reader for one request; its
 * memory is read 16 bytes a block, four blocks a sector, once the sector's key is verified.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.RFIDReadFailureException;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class RFIDWithISO14443A {
    public enum KeyType {
        TypeA, TypeB
    }

    private static final LinkedBlockingQueue<Object[]> inFront = new LinkedBlockingQueue<>();
    private static RFIDWithISO14443A instance;
    private boolean open;
    private Object[] card;
    private int verifiedSector = -1;

    /** A card with this UID, one key (12 hex digits) for every sector, and its memory. */
    public static void putCard(String uid, String key, byte[] memory) {
        inFront.add(new Object[]{uid, key, memory});
    }

    public static synchronized RFIDWithISO14443A getInstance() {
        if (instance == null) {
            instance = new RFIDWithISO14443A();
        }
        return instance;
    }

    public boolean init() {
        open = true;
        return true;
    }

    public boolean free() {
        open = false;
        card = null;
        return true;
    }

    /** Selects the card in the field; null when there is none. */
    public String[] request() {
        verifiedSector = -1;
        card = open ? inFront.poll() : null;
        return card == null ? null : new String[]{(String) card[0]};
    }

    public boolean VerifySector(int sector, String key, KeyType keyType) {
        boolean ok = card != null && ((String) card[1]).equalsIgnoreCase(key);
        verifiedSector = ok ? sector : -1;
        return ok;
    }

    public char[] M1_ReadData(int sector, int block) throws RFIDReadFailureException {
        if (card == null || sector != verifiedSector || block < 0 || block > 3) {
            throw new RFIDReadFailureException();
        }
        byte[] memory = (byte[]) card[2];
        int start = (sector * 4 + block) * 16;
        byte[] data = Arrays.copyOf(Arrays.copyOfRange(memory, Math.min(start, memory.length), Math.min(start + 16, memory.length)), 16);
        char[] chars = new char[16];
        for (int i = 0; i < 16; i++) {
            chars[i] = (char) (data[i] & 0xFF);
        }
        return chars;
    }
}
