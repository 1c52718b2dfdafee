/*
 * Stand-in for the Chainway FIPS fingerprint sensor: not the vendor's SDK, only the members this
 * project calls. A command (Verify, verifyALL, enroll) is answered by polling responseContinue, which
 * waits briefly for a finger put on the sensor with putFinger. A response holds, big-endian, the
 * status in bytes 0-3 and the record index in bytes 8-11; an enrolled template follows from byte 12.
 * The sensor's template of a finger is a 4-byte length field (its own length included), then the
 * finger's bytes. Verify also stores its template on the sensor, for verifyALL.
 */
package com.rscja.deviceapi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FingerprintWithFIPS {
    private static final int COMPLETED = 0x00;
    private static final int PUT_FINGER = 0x0C;
    private static final int NO_MATCH = 0x30;
    private static final int NO_COMMAND = -1;
    private static final int VERIFY = 1;
    private static final int VERIFY_ALL = 2;
    private static final int ENROLL = 3;

    private static final LinkedBlockingQueue<byte[]> fingers = new LinkedBlockingQueue<>();
    private static FingerprintWithFIPS instance;
    private final List<byte[]> stored = new ArrayList<>();
    private boolean open;
    private int command;
    private byte[] target;

    public static void putFinger(byte[] finger) {
        fingers.add(finger);
    }

    public static synchronized FingerprintWithFIPS getInstance() {
        if (instance == null) {
            instance = new FingerprintWithFIPS();
        }
        return instance;
    }

    public boolean init() {
        open = true;
        return true;
    }

    public void free() {
        open = false;
        command = 0;
    }

    public int Verify(char[] template, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) template[i];
        }
        stored.add(bytes);
        target = bytes;
        return start(VERIFY);
    }

    public int deleteAllFingers() {
        stored.clear();
        return COMPLETED;
    }

    public int verifyALL() {
        return start(VERIFY_ALL);
    }

    public int enroll() {
        return start(ENROLL);
    }

    public byte[] responseContinue() {
        if (!open || command == 0) {
            return response(NO_COMMAND, 0, new byte[0]);
        }
        byte[] finger = null;
        try {
            finger = fingers.poll(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (finger == null) {
            return response(PUT_FINGER, 0, new byte[0]);
        }
        byte[] template = ByteBuffer.allocate(4 + finger.length).putInt(4 + finger.length).put(finger).array();
        int done = command;
        command = 0;
        if (done == ENROLL) {
            stored.add(template);
            return response(COMPLETED, stored.size() - 1, template);
        }
        List<byte[]> candidates = done == VERIFY ? Collections.singletonList(target) : stored;
        for (int i = 0; i < candidates.size(); i++) {
            if (Arrays.equals(candidates.get(i), template)) {
                return response(COMPLETED, i, new byte[0]);
            }
        }
        return response(NO_MATCH, 0, new byte[0]);
    }

    private int start(int next) {
        command = open ? next : 0;
        return open ? PUT_FINGER : NO_COMMAND;
    }

    private static byte[] response(int status, int index, byte[] template) {
        return ByteBuffer.allocate(12 + template.length).putInt(status).putInt(0).putInt(index).put(template).array();
    }
}
