/*
 * Stand-in for the Chainway C75's built-in printer: not the vendor's SDK. What it prints is kept,
 * in order, where getPrinted reads it back.
 */
package com.rscja.deviceapi;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    private static final List<String> printed = new ArrayList<>();
    private static Printer instance;
    private boolean open;

    public static synchronized Printer getInstance() {
        if (instance == null) {
            instance = new Printer();
        }
        return instance;
    }

    public static synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    public boolean init() {
        open = true;
        return true;
    }

    public void free() {
        open = false;
    }

    /** False when the printer is not open. */
    public boolean print(String text) {
        synchronized (Printer.class) {
            return open && printed.add(text);
        }
    }
}
