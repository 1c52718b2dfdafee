/*
 * Drives a handheld reader through the com.rscja device API, for HF cards and UHF tags.
 * openRFIDReader copies JSON parameters into instance fields, frees any earlier reader, and
 * creates one HF or UHF handle in static fields, which it initialises on the Cordova thread pool.
 * scanOne, startScan and stopScan then use whichever handle exists, and closeRFIDReader frees
 * both. The handles, the scanning flag and the active callback are static, so all instances share
 * one reader and one scan. Continuous scans run as background loops that exit when the flag is
 * cleared or when currentContext no longer holds the callback they started with.
 */
package com.garbezo.cordova.plugin.rfid;

import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.RFIDWithISO14443A4CPU;
import com.rscja.deviceapi.RFIDWithISO14443B;
import com.rscja.deviceapi.RFIDWithISO15693;
import com.rscja.deviceapi.RFIDWithUHFA8;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.RFIDReadFailureException;
import com.rscja.deviceapi.exception.RFIDVerificationException;
import com.rscja.utility.StringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class NativeSupportRFIDChainway extends NativeSupportRFIDBase implements AutoCloseable {

    /**
     * Selects the handle openRFIDReader creates: ISO14443A, ISO14443B, RFIDWithISO15693,
     * RFIDWithISO14443A4CPU or UHF; any other value leaves both handles null.
     */
    private String rfidType = "ISO14443A";

    /**
     * Key and KeyType constant name passed to VerifySector before each block read; rfidKeyType
     * must name a RFIDWithISO14443A.KeyType constant or valueOf throws.
     */
    private String rfidKey = "FFFFFFFFFFFF";
    private String rfidKeyType = "TypeA";
    /**
     * Inclusive sector and block ranges for readOneHF; the defaults give 9 sectors times 3 blocks,
     * so 27 block reads per card.
     */
    private int readFromSector = 1;
    private int readToSector = 9;
    private int readFromBlock = 0;
    private int readToBlock = 2;

    /**
     * UHF settings applied by the init task; a value of -1 means that setter is not called and the
     * reader keeps its own setting.
     */
    private int uhfPower = 8;
    private int uhfFrequencyMode = -1;
    private int uhfWorkTime = -1;
    private int uhfWaitTime = -1;
    /**
     * One entry per antenna position; these values are applied only to the RFIDWithUHFA8 variant.
     */
    private int[] uhfAntennae = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
    private int uhfFreHop = -1;
    /**
     * A null uart or Boolean below likewise skips its setter during init.
     */
    private String uhfUart = null;
    private Boolean uhfQTParaOn = null;
    private int uhfRFLink = -1;
    private Boolean uhfFastID = null;
    private Boolean uhfTagFocusOn = null;

    /**
     * True selects EPC-only inventory and false selects EPC plus TID mode.
     */
    private Boolean uhfEPCOnly = true;

    /**
     * Passed to startInventoryTag, where the first two are cast to byte.
     */
    private int uhfFlagAnti = 0;
    private int uhfInitQ = 0;
    private int uhfTidLen = 6;

    /**
     * Shared by all instances. After openRFIDReader at most one of the two handles is non-null.
     * The HF handle is held as Object because its class depends on rfidType.
     */
    private static RFIDWithUHFUART mRFIDWithUHF;
    private static Object mRFIDWithHF;
    /**
     * Read by background scan loops on other threads to decide when to stop and where to send
     * results.
     */
    private static boolean rfidActiveScanning = false;
    private static CallbackContext currentContext;

    @Override
    public void openRFIDReader(CallbackContext callbackContext, JSONObject params) throws Exception {
        if (params.has("RfidType"))
            rfidType = params.getString("RfidType");

        // The device model overrides the requested type because it is applied after RfidType is
        // read. The power and frequency mode set here are still replaced by Power and
        // FrequencyMode from params, which are read later. For example, model A8 with Power 30
        // ends with type UHF, power 30 and frequency mode 51.
        String devModel = DeviceConfiguration.getModel();
        if (rfidType != null && rfidType != "") {
            if (devModel.equals("C72_6735")) {
                rfidType = "UHF";
            }
            else if (devModel.equals("A8") || devModel.contains("A8_")) {
                rfidType = "UHF";
                this.uhfPower = 25;
                this.uhfFrequencyMode = 51;
            }
        }


        if (params.has("RfidKey"))
            rfidKey = params.getString("RfidKey");
        if (params.has("RfidKeyType"))
            rfidKeyType = params.getString("RfidKeyType");
        if (params.has("ReadFromSector"))
            readFromSector = params.getInt("ReadFromSector");
        if (params.has("ReadToSector"))
            readToSector = params.getInt("ReadToSector");
        if (params.has("ReadFromBlock"))
            readFromBlock = params.getInt("ReadFromBlock");
        if (params.has("ReadToBlock"))
            readToBlock = params.getInt("ReadToBlock");

        if (params.has("Power"))
            uhfPower = params.getInt("Power");
        if (params.has("FrequencyMode"))
            uhfFrequencyMode = params.getInt("FrequencyMode");
        if (params.has("WorkTime"))
            uhfWorkTime = params.getInt("WorkTime");
        if (params.has("WaitTime"))
            uhfWaitTime = params.getInt("WaitTime");
        if (params.has("FreHop"))
            uhfFreHop = params.getInt("FreHop");
        if (params.has("UHFUart"))
            uhfUart = params.getString("UHFUart");
        if (params.has("UHFFlagAnti"))
            uhfFlagAnti = params.getInt("UHFFlagAnti");
        if (params.has("UHFInitQ"))
            uhfInitQ = params.getInt("UHFInitQ");
        if (params.has("UHFTidLen"))
            uhfTidLen = params.getInt("UHFTidLen");
        if (params.has("UHFEPCOnly"))
            uhfEPCOnly = params.getBoolean("UHFEPCOnly");
        if (params.has("UHFTagFocus"))
            uhfTagFocusOn = params.getBoolean("UHFTagFocus");

        // Entries are copied by position, up to 8. A shorter array leaves the later slots at their
        // earlier values, so [1,1] changes only the first two, and extra entries are ignored.
        if (params.has("UHFAntennae")) {
            JSONArray ants = params.getJSONArray("UHFAntennae");
            for (int cnt = 0; cnt < uhfAntennae.length; cnt++) {
                if (cnt < ants.length())
                    uhfAntennae[cnt] = ants.getInt(cnt);
                else
                    break;
            }
        }


        // Any scan is stopped and any reader left from an earlier open is released before a new
        // one is created. The HF handle's type varies, so free is called reflectively and a
        // failure is ignored.
        if (rfidActiveScanning) {
            stopScan();
        }
        if (mRFIDWithUHF != null) {
            mRFIDWithUHF.free();
            mRFIDWithUHF = null;
        }
        if (mRFIDWithHF != null) {
            try {
                Method freeMethod = mRFIDWithHF.getClass().getMethod("free");
                freeMethod.invoke(mRFIDWithHF);
            } catch (Exception e) {

            }
            mRFIDWithHF = null;
        }

        // An unmatched rfidType leaves both handles null. Init then reports OK, but scanOne
        // returns null and startScan starts no loop.
        if (rfidType.equals("ISO14443A")) {
            mRFIDWithHF = RFIDWithISO14443A.getInstance();
        }
        else if (rfidType.equals("ISO14443B")) {
            mRFIDWithHF = RFIDWithISO14443B.getInstance();
        }
        else if (rfidType.equals("RFIDWithISO15693")) {
            mRFIDWithHF = RFIDWithISO15693.getInstance();
        }
        else if (rfidType.equals("RFIDWithISO14443A4CPU")) {
            mRFIDWithHF = RFIDWithISO14443A4CPU.getInstance();
        }
        else if (rfidType.equals("UHF")) {
            // A8 models get the RFIDWithUHFA8 variant, the only one that receives the antenna
            // settings below.
            if (devModel.equals("A8") || devModel.contains("A8_")) {
                mRFIDWithUHF = RFIDWithUHFA8.getInstance();
            } else {
                mRFIDWithUHF = RFIDWithUHFUART.getInstance();
            }
        }

        // Reader initialisation is slow, so it runs off the calling thread
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Settings are applied after init, in this fixed order, and only those not
                    // left at their skip value.
                    if (mRFIDWithUHF != null) {
                        mRFIDWithUHF.init();
                        if (uhfEPCOnly)
                            mRFIDWithUHF.setEPCMode();
                        else
                            mRFIDWithUHF.setEPCAndTIDMode();

                        if (uhfQTParaOn != null)
                            mRFIDWithUHF.setQTPara(uhfQTParaOn);
                        if (uhfRFLink != -1) {

                            mRFIDWithUHF.setRFLink(uhfRFLink);
                        }
                        if (uhfFastID != null)
                            mRFIDWithUHF.setFastID(uhfFastID);
                        if (uhfWorkTime != -1 && uhfWaitTime != -1)
                            mRFIDWithUHF.setPwm(uhfWorkTime, uhfWaitTime);
                        if (uhfUart != null)
                            mRFIDWithUHF.setUart(uhfUart);
                        if (uhfAntennae != null) {
                            if (mRFIDWithUHF instanceof RFIDWithUHFA8) {
                                RFIDWithUHFA8 rfA8 = (RFIDWithUHFA8) mRFIDWithUHF;
                                rfA8.setANT(uhfAntennae);
                            }
                        }
                        if (uhfPower != -1)
                            mRFIDWithUHF.setPower(uhfPower);
                        if (uhfFreHop != -1)
                            mRFIDWithUHF.setFreHop(uhfFreHop);
                        if (uhfTagFocusOn != null)
                            mRFIDWithUHF.setTagFocus(uhfTagFocusOn);
                        // The cast keeps only the low 8 bits; 51 passes through unchanged.
                        if (uhfFrequencyMode != -1)
                            mRFIDWithUHF.setFrequencyMode((byte) uhfFrequencyMode);
                    }
                    if (mRFIDWithHF != null) {
                        Method initMethod = mRFIDWithHF.getClass().getMethod("init");
                        initMethod.invoke(mRFIDWithHF);
                    }

                    // Either OK or the exception message is the final result for this call, so
                    // keepCallback is false.
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
                catch (Exception e) {
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            }
        });

        // Sent at once with keepCallback true so the JavaScript callback stays open until the
        // background task reports.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);

    }

    @Override
    public JSONObject scanOne() throws Exception {
        // Uses whichever handle openRFIDReader created and returns null when neither exists.
        if (mRFIDWithHF != null) {
            return readOneHF();
        }

        if (mRFIDWithUHF != null) {
            return readOneUHF();
        }

        return null;
    }

    private JSONObject readOneHF() throws Exception {
        String[] request = null;
        // Only ISO14443A handles are read. For the other HF types request stays null and the
        // method returns null, as it also does when request itself returns null.
        if (mRFIDWithHF instanceof RFIDWithISO14443A) {
            request = ((RFIDWithISO14443A)mRFIDWithHF).request();
        }

        if (request!=null) {
            List<Byte> data = new ArrayList();
            // Block bytes are appended in sector-then-block order: sector 1 blocks 0 to 2, then
            // sector 2 blocks 0 to 2, and so on.
            for (int sector = readFromSector; sector <= readToSector; sector++) {
                for(int block = readFromBlock; block <= readToBlock; block++) {

                    // A block whose sector fails verification throws, which discards everything
                    // read so far.
                    byte[] bArray = readRFIDData(rfidKey, RFIDWithISO14443A.KeyType.valueOf(rfidKeyType), sector, block);
                    for(int j = 0; j < bArray.length; ++j) {
                        data.add(bArray[j]);
                    }
                }
            }

            // Unboxes the list into a byte array for the hex conversion.
            byte[] resData = new byte[data.size()];

            for(int i = 0; i < data.size(); ++i) {
                resData[i] = data.get(i);
            }

            JSONObject jo = new JSONObject();
            jo.put("rfidData", StringUtility.bytes2HexString(resData));
            return jo;
        }

        return null;
    }


    private byte[] readRFIDData(String rfidKey, RFIDWithISO14443A.KeyType keyType, int sector, int block) throws RFIDVerificationException, RFIDReadFailureException {
        RFIDWithISO14443A iso14443A = (RFIDWithISO14443A) mRFIDWithHF;
        // The sector is verified again before every block, not once per sector.
        if (iso14443A.VerifySector(sector, rfidKey, keyType)) {
            char[] chars = iso14443A.M1_ReadData(sector, block);
            // A null read becomes an empty array, so that block adds nothing to the result.
            return chars != null ? StringUtility.charsTobytes(chars, chars.length) : new byte[0];
        }
        else {
            throw new RFIDVerificationException();
        }
    }

    private JSONObject readOneUHF() throws Exception {
        // Inventories one tag and returns null when the reader reports none. The keys match those
        // the continuous UHF scan sends.
        UHFTAGInfo tag = mRFIDWithUHF.inventorySingleTag();

        if (tag != null) {
            String strEPC = tag.getEPC();
            String strPC = tag.getPc();
            String strANT=tag.getAnt();
            String strRSSI=tag.getRssi();

            String strtid = tag.getTid();
            String strusr=tag.getUser();

            JSONObject jo = new JSONObject();
            jo.put("uhfEPC", strEPC);
            jo.put("uhfTID", strtid);
            jo.put("uhfPC", strPC);
            jo.put("uhfRSSI", strRSSI);
            jo.put("uhfANT", strANT);
            jo.put("uhfUSR", strusr);
            return jo;
        }

        return null;
    }

    @Override
    public void startScan(CallbackContext callbackContext) throws Exception {
        // Stopping first closes the old callback and clears the flag. readMultiHF and readMultiUHF
        // then find no active scan, so their own stopScan does not clear the new currentContext.
        if (rfidActiveScanning)
            stopScan();
        currentContext = callbackContext;
        if (mRFIDWithHF != null)
            readMultiHF();
        if (mRFIDWithUHF != null)
            readMultiUHF();
    }

    private void readMultiHF() throws Exception {
        if (mRFIDWithHF != null) {
            if (rfidActiveScanning) {
                stopScan();
            }

            rfidActiveScanning = true;
            // Captured so the loop can tell when a later scan replaces the callback.
            final CallbackContext scanContext = currentContext;
            cordova.getThreadPool().execute(
                  new Runnable() {
                     @Override
                      public void run() {
                         try {
                             // Runs until stopScan clears the shared flag or a later scan takes
                             // the callback. keepCallback follows the flag, so a result sent
                             // after stop closes the callback. Results go out only when data was
                             // read, with a 10 ms pause between attempts.
                             while (rfidActiveScanning && currentContext == scanContext) {
                                 JSONObject scanned = readOneHF();
                                 // Nothing is sent while no card is read.
                                 if (scanned != null && scanned.getString("rfidData") != null) {
                                     PluginResult result = new PluginResult(PluginResult.Status.OK, scanned);
                                     result.setKeepCallback(rfidActiveScanning);

                                     if(currentContext!=null)
                                         currentContext.sendPluginResult(result);
                                 }

                                 try {
                                     Thread.sleep(10);
                                 } catch (InterruptedException e) {
                                     e.printStackTrace();
                                 }
                             }
                         }
                         catch (Exception e) {
                             // Any read error, including a failed sector verification, ends the
                             // scan and closes the callback with the message.
                             rfidActiveScanning = false;

                             PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                             result.setKeepCallback(false);
                             if(currentContext!=null)
                                 currentContext.sendPluginResult(result);
                         }
                      }
                  }
            );
        }
    }

    private void readMultiUHF() throws Exception {
        if (mRFIDWithUHF != null) {
            if (rfidActiveScanning) {
                stopScan();
            }
            rfidActiveScanning = true;
            // If the reader refuses to start inventory, the scan ends and the callback receives
            // an error and is closed.
            if(!mRFIDWithUHF.startInventoryTag((byte) uhfFlagAnti, (byte) uhfInitQ, uhfTidLen))
            {   //stop
                rfidActiveScanning = false;
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                result.setKeepCallback(false);
                if(currentContext!=null)
                    currentContext.sendPluginResult(result);
                // stopInventory is still called after a refused start.
                mRFIDWithUHF.stopInventory();
            } else {
                // Tags read after startInventoryTag are polled from the reader's buffer every 100
                // ms.
                final CallbackContext scanContext = currentContext;
                cordova.getThreadPool().execute(
                    new Runnable() {

                        @Override
                        public void run() {
                            // A later scan takes the callback, and this loop then ends.
                            while (rfidActiveScanning && currentContext == scanContext) {
                                // A failed read is ignored and polling continues; only stopScan or
                                // a new scan ends this loop.
                                try {
                                    UHFTAGInfo tagIn = mRFIDWithUHF.readTagFromBuffer();
                                    if (tagIn != null) {
                                        String strEPC = tagIn.getEPC();
                                        String strPC = tagIn.getPc();
                                        String strANT=tagIn.getAnt();
                                        String strRSSI=tagIn.getRssi();

                                        String strtid = tagIn.getTid();
                                        String strusr=tagIn.getUser();

                                        JSONObject jo = new JSONObject();
                                        jo.put("uhfEPC", strEPC);
                                        jo.put("uhfTID", strtid);
                                        jo.put("uhfPC", strPC);
                                        jo.put("uhfRSSI", strRSSI);
                                        jo.put("uhfANT", strANT);
                                        jo.put("uhfUSR", strusr);

                                        PluginResult result = new PluginResult(PluginResult.Status.OK, jo);
                                        result.setKeepCallback(rfidActiveScanning);

                                        if(currentContext!=null)
                                            currentContext.sendPluginResult(result);
                                    } else {
                                        // An empty buffer still produces a NO_RESULT update on
                                        // each poll while scanning.
                                        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                                        result.setKeepCallback(rfidActiveScanning);
                                        if(currentContext!=null) {
                                            currentContext.sendPluginResult(result);
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
            );
        }
        }
    }

    @Override
    public void stopScan() {
        // Clearing the flag and the callback makes running loops exit at their next check. The
        // NO_RESULT with keepCallback false closes the JavaScript callback.
        rfidActiveScanning = false;
        if (mRFIDWithUHF != null) // stop UHF
            mRFIDWithUHF.stopInventory();
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(false);
        if(currentContext!=null) {
            currentContext.sendPluginResult(result);
        }
        currentContext = null;
    }

    @Override
    public void closeRFIDReader(CallbackContext callbackContext) {
        // Any scan is stopped before the handles are freed. The HF handle is freed reflectively,
        // as in openRFIDReader, and is cleared even if that call fails.
        if (rfidActiveScanning) {
            stopScan();
        }

        if (mRFIDWithHF != null) {
            try {
                Method freeMethod = mRFIDWithHF.getClass().getMethod("free");
                freeMethod.invoke(mRFIDWithHF);
            } catch (Exception e) {

            }
            mRFIDWithHF = null;
        }
        if (mRFIDWithUHF != null) {
            mRFIDWithUHF.free();
            mRFIDWithUHF = null;
        }

        // OK closes the callback.
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    @Override
    public void close() throws Exception {
        // Only ends a scan; the reader handles stay allocated until closeRFIDReader.
        if (rfidActiveScanning) {
            stopScan();
        }
    }
}
