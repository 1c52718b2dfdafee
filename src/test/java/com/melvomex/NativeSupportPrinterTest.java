/*
 * Checks NativeSupportPrinter through a CordovaHost: which devices report a printer, and the open,
 * print, close order that printing needs. A print before any open, or after closePrinter, is
 * refused with an error. listPrinters opens the printer on its own callback before listing, and
 * Printer.getPrinted shows the text that reached the printer.
 */
package com.melvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.Printer;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportPrinterTest {
    private CordovaHost host;

    private CordovaHost.Result call(String action, String args) {
        return host.call("NativeSupportPrinter", action, args, 2000);
    }

    @Test
    public void onlyTheChainwayC75HasAPrinter() {
        host = CordovaHost.on("Chainway", "C75");
        assertEquals("true", call("hasHardwarePrinter", "[]").message);
        host = CordovaHost.on("Chainway", "C72_6735");
        assertEquals("false", call("hasHardwarePrinter", "[]").message);
        host = CordovaHost.on("Honeywell", "CT60");
        // Honeywell has no printer action at all, so it answers INVALID_ACTION rather than
        // "false".
        assertEquals(Status.INVALID_ACTION, call("hasHardwarePrinter", "[]").status);
    }

    @Test
    public void theC75PrinterIsListedOpenedPrintsAndCloses() {
        host = CordovaHost.on("Chainway", "C75");
        CordovaHost.Result early = call("print", "[{\"text\":\"too early\"}]");
        assertEquals(Status.ERROR, early.status);
        assertEquals("\"Printer not open\"", early.message);

        String list = host.exec("NativeSupportPrinter", "listPrinters", "[{}]");
        // listPrinters sends two results on one callback: the open with keepCallback set, then the
        // list holding the model name.
        CordovaHost.runUntil(2000, () -> host.resultsOf(list).size() == 2);
        List<CordovaHost.Result> listed = host.resultsOf(list);
        assertTrue("opened on the same callback, kept open", listed.get(0).keepCallback);
        assertEquals("{\"printers\":[\"C75\"]}", listed.get(1).message);

        assertEquals(Status.OK, call("print", "[{\"text\":\"Hello C75\"}]").status);
        assertEquals(List.of("Hello C75"), Printer.getPrinted());
        assertEquals(Status.OK, call("closePrinter", "[]").status);
        assertEquals(Status.ERROR, call("print", "[{\"text\":\"closed\"}]").status);

        CordovaHost.Result opened = call("openPrinter", "[{}]");
        assertEquals(Status.OK, opened.status);
        // openPrinter answers OK but keeps its callback open.
        assertTrue(opened.keepCallback);
        call("closePrinter", "[]");
    }
}
