/*
 * Exercises NativeSupportRFID through CordovaHost devices: which makers report a reader, a C71
 * reading card blocks with a key, and UHF models reporting tag fields. openRFIDReader takes the
 * key, the sector and block range, or the UHF settings, and runs before scanOne or startScan.
 * startScan keeps its callback open until stopScan, a read failure or another open ends it. Cards
 * and tags are queued with putCard and putTag, and a card read once must be put again before it
 * can be read again.
 */
package com.melvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.RFIDWithUHFUART;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportRFIDTest {
    /**
     * This key both protects the cards from putCard and is passed in the open options. The
     * wrong-key test opens with a different key instead.
     */
    private static final String KEY = "A0A1A2A3A4A5";
    private static final String EPC = "E2003412B802011526707B07";
    private static final String TID = "E2003412013CF600123456AB";
    private CordovaHost host;

    private CordovaHost.Result call(String action, String args) {
        return host.call("NativeSupportRFID", action, args, 2000);
    }

    /** A card whose sector 1 holds blocks of 0x10, 0x11, 0x12 and 0x13. */
    private static void putCard(String uid) {
        // The 128 bytes hold two sectors of four 16-byte blocks. Sector 0 stays zero, and in
        // sector 1 each block b is filled with 0x10 + b; for example, index 80 gives (80 - 64) /
        // 16 = 1, so 0x11.
        byte[] memory = new byte[128];
        for (int i = 64; i < 128; i++) {
            memory[i] = (byte) (0x10 + (i - 64) / 16);
        }
        RFIDWithISO14443A.putCard(uid, KEY, memory);
    }

    private static String repeat(String hex, int times) {
        // Builds a string of times NUL characters and swaps each for hex. repeat("11", 16)
        // therefore gives 32 hex digits, one whole block.
        return new String(new char[times]).replace("\0", hex);
    }

    private List<CordovaHost.Result> scanUntilStopped(int count) {
        String id = host.exec("NativeSupportRFID", "startScan", "[]");
        // Only OK results count, so keep-alives don't end the wait early. The short wait after
        // stopScan lets the closing result arrive.
        CordovaHost.runUntil(3000, () -> host.resultsOf(id).stream().filter(r -> r.status == Status.OK).count() >= count);
        host.exec("NativeSupportRFID", "stopScan", "[]");
        CordovaHost.runUntil(300, () -> false);
        return host.resultsOf(id);
    }

    private static List<String> messages(List<CordovaHost.Result> results, Status status) {
        List<String> messages = new ArrayList<>();
        for (CordovaHost.Result result : results) {
            if (result.status == status) {
                messages.add(result.message);
            }
        }
        return messages;
    }

    @Test
    public void onlyChainwayHasAnRfidReader() {
        for (String maker : new String[]{"Chainway", "wtk", "Honeywell", "Zebra"}) {
            host = CordovaHost.on(maker, "M1");
            // Chainway and "wtk" (in lower case) report a reader, while Honeywell and Zebra answer
            // "false".
            assertEquals(maker, String.valueOf(!maker.equals("Honeywell") && !maker.equals("Zebra")),
                    call("hasHardwareRFIDReader", "[]").message);
        }
    }

    @Test
    public void hfReaderReadsTheBlocksOfTheCardWithItsKey() {
        host = CordovaHost.on("Chainway", "C71");
        String options = "[{\"RfidKey\":\"" + KEY + "\",\"ReadFromSector\":1,\"ReadToSector\":1,\"ReadFromBlock\":1,\"ReadToBlock\":2}]";
        assertEquals(Status.OK, call("openRFIDReader", options).status);

        putCard("04A1B2C3");
        // Blocks 1 to 2 of sector 1 come back as sixteen 0x11 bytes followed by sixteen 0x12
        // bytes.
        assertEquals("{\"rfidData\":\"" + repeat("11", 16) + repeat("12", 16) + "\"}", call("scanOne", "[]").message);
        // The card was consumed by the first read, so a second scanOne times out.
        CordovaHost.Result none = call("scanOne", "[]");
        assertEquals(Status.ERROR, none.status);
        assertEquals("\"Scan Timeout\"", none.message);

        putCard("04A1B2C3");
        putCard("04D5E6F7");
        List<CordovaHost.Result> scanned = scanUntilStopped(2);
        assertEquals(2, messages(scanned, Status.OK).size());
        assertTrue(scanned.get(0).keepCallback);
        assertEquals(Status.OK, call("closeRFIDReader", "[]").status);
    }

    @Test
    public void hfReadFailsOnAWrongKeyAndEndsAScan() {
        host = CordovaHost.on("Chainway", "C71");
        // Key FFFFFFFFFFFF with TypeB does not match the card's key.
        call("openRFIDReader", "[{\"RfidKey\":\"FFFFFFFFFFFF\",\"RfidKeyType\":\"TypeB\"}]");

        putCard("04A1B2C3");
        CordovaHost.Result refused = call("scanOne", "[]");
        assertEquals(Status.ERROR, refused.status);
        assertEquals("\"RFID sector verification failed\"", refused.message);
        putCard("04A1B2C3");
        String scan = host.exec("NativeSupportRFID", "startScan", "[]");
        // In a continuous scan, a failed verification ends the scan: the final result drops the
        // callback.
        CordovaHost.Result ended = host.await(scan, 2000);
        assertEquals("\"RFID sector verification failed\"", ended.message);
        assertEquals(false, ended.keepCallback);
        call("closeRFIDReader", "[]");
    }

    @Test
    public void uhfReaderReadsTagsSinglyAndFromTheBufferUntilStopped() throws Exception {
        host = CordovaHost.on("Chainway", "C72_6735");
        // C72_6735 still reads UHF tags although RfidType names ISO14443A. With UHFEPCOnly false,
        // the answer also carries TID and user data.
        assertEquals(Status.OK, call("openRFIDReader", "[{\"RfidType\":\"ISO14443A\",\"UHFEPCOnly\":false}]").status);

        RFIDWithUHFUART.putTag(EPC, TID, "0000");
        JSONObject tag = new JSONObject(call("scanOne", "[]").message);
        assertEquals(EPC, tag.getString("uhfEPC"));
        assertEquals(TID, tag.getString("uhfTID"));
        assertEquals("0000", tag.getString("uhfUSR"));
        assertEquals("3000", tag.getString("uhfPC"));
        assertEquals("1", tag.getString("uhfANT"));
        // This model reports antenna 1 and -82.00. A8 reports other values, which shows these come
        // from the model.
        assertEquals("-82.00", tag.getString("uhfRSSI"));

        host.exec("NativeSupportRFID", "startScan", "[]");
        CordovaHost.runUntil(300, () -> false);
        long begun = System.currentTimeMillis();
        // This second start replaces the first, and begun marks when polling could have started.
        String scan = host.exec("NativeSupportRFID", "startScan", "[]");
        CordovaHost.runUntil(1000, () -> false);
        RFIDWithUHFUART.putTag("E200", "", "");
        RFIDWithUHFUART.putTag("E201", "", "");
        CordovaHost.runUntil(2000, () -> messages(host.resultsOf(scan), Status.OK).size() == 2);
        // The scan's first result is a NO_RESULT keep-alive that holds the callback open.
        CordovaHost.Result keepAlive = host.resultsOf(scan).get(0);
        assertEquals(Status.NO_RESULT, keepAlive.status);
        assertTrue(keepAlive.keepCallback);
        host.exec("NativeSupportRFID", "stopScan", "[]");
        long polls = host.resultsOf(scan).stream().filter(r -> r.keepCallback).count();
        // Each loop pass sends at most one kept result per 100 ms. After 2000 ms, for example, at
        // most 22 are allowed, and a first loop still running alongside would double the count.
        assertTrue("one loop polls the reader", polls <= (System.currentTimeMillis() - begun) / 100 + 2);
        List<String> tags = messages(host.resultsOf(scan), Status.OK);
        assertTrue(tags.get(0).contains("\"uhfEPC\":\"E200\"") && tags.get(1).contains("\"uhfEPC\":\"E201\""));
        assertEquals(Status.OK, call("closeRFIDReader", "[]").status);
    }

    @Test
    public void uhfSettingsComeFromTheModelThenTheOptions() throws Exception {
        host = CordovaHost.on("Chainway", "A8");
        // In [0,0,1] only the third entry is set, so the tag is read on antenna 3.
        call("openRFIDReader", "[{\"UHFAntennae\":[0,0,1]}]");
        RFIDWithUHFUART.putTag(EPC, TID, "0000");
        JSONObject tag = new JSONObject(call("scanOne", "[]").message);
        assertEquals("-65.00", tag.getString("uhfRSSI"));
        assertEquals("3", tag.getString("uhfANT"));
        // On A8 without UHFEPCOnly, the TID comes back empty.
        assertEquals("", tag.getString("uhfTID"));

        String scan = host.exec("NativeSupportRFID", "startScan", "[]");
        CordovaHost.runUntil(200, () -> false);
        // Opening again while a scan runs closes that scan's callback.
        call("openRFIDReader", "[{\"Power\":30}]");
        CordovaHost.runUntil(300, () -> false);
        List<CordovaHost.Result> scanned = host.resultsOf(scan);
        assertEquals("reopening stops the scan", false, scanned.get(scanned.size() - 1).keepCallback);
        RFIDWithUHFUART.putTag(EPC, TID, "0000");
        // Power 30 changes the reported RSSI from -65.00 to -60.00.
        assertEquals("-60.00", new JSONObject(call("scanOne", "[]").message).getString("uhfRSSI"));

        call("openRFIDReader", "[{\"UHFInitQ\":16}]");
        // With UHFInitQ 16, startScan fails at once with ERROR and does not keep its callback.
        CordovaHost.Result refused = call("startScan", "[]");
        assertEquals(Status.ERROR, refused.status);
        assertEquals(false, refused.keepCallback);
        call("closeRFIDReader", "[]");
    }
}
