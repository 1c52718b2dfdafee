/*
 * Stand-in for the Chainway Morpho fingerprint sensor: not the vendor's SDK, only the members this
 * project calls. Each start waits on the sensor's own thread for the next finger put on it with
 * putFinger, then answers through the callback. A template is the finger's bytes. Verifies started
 * together are answered once, for the first finger: true with the place of the matching verify
 * among those started since the verify callback was set, or false. Starting another operation
 * drops the one waiting.
 */
package com.rscja.deviceapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class FingerprintWithMorpho {
    public interface PtCaptureCallBack {
        void messageInfo(String message, int fingers);

        void onComplete(boolean finish, byte[] template, int fingers);
    }

    public interface TemplateVerifyCallBack {
        void messageInfo(String message, int fingers);

        void onComplete(boolean finish, int index);
    }

    public interface EnrollCallBack {
        void messageInfo(String message, int fingers);

        void onComplete(boolean finish, int index);
    }

    private static final LinkedBlockingQueue<byte[]> fingers = new LinkedBlockingQueue<>();
    private static FingerprintWithMorpho instance;
    private final List<byte[]> verifies = new ArrayList<>();
    private final List<String> enrolled = new ArrayList<>();
    private PtCaptureCallBack captureCallBack;
    private TemplateVerifyCallBack verifyCallBack;
    private EnrollCallBack enrollCallBack;
    private volatile boolean open;
    private volatile int operation;

    public static void putFinger(byte[] finger) {
        fingers.add(finger);
    }

    public static synchronized FingerprintWithMorpho getInstance() {
        if (instance == null) {
            instance = new FingerprintWithMorpho();
        }
        return instance;
    }

    public boolean init() {
        open = true;
        return true;
    }

    public void free() {
        open = false;
        operation++;
    }

    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        captureCallBack = callBack;
    }

    /** Begins a new set of verifies, dropping whatever was waiting. */
    public void setTemplateVerifyCallBack(TemplateVerifyCallBack callBack) {
        verifyCallBack = callBack;
        operation++;
        synchronized (verifies) {
            verifies.clear();
        }
    }

    public void setPtEnrollCallBack(EnrollCallBack callBack) {
        enrollCallBack = callBack;
    }

    public void startPtCapture(boolean highQuality) {
        final PtCaptureCallBack answer = captureCallBack;
        onFinger(finger -> answer.onComplete(true, finger, 1));
    }

    public void startPtCapturePKComp(boolean highQuality) {
        startPtCapture(highQuality);
    }

    public void startTemplateVerify(byte[] template, int timeout) {
        synchronized (verifies) {
            verifies.add(template);
            if (verifies.size() > 1) {
                return;
            }
        }
        final TemplateVerifyCallBack answer = verifyCallBack;
        onFinger(finger -> {
            int index = -1;
            synchronized (verifies) {
                for (int i = 0; i < verifies.size() && index < 0; i++) {
                    index = Arrays.equals(verifies.get(i), finger) ? i : -1;
                }
                verifies.clear();
            }
            answer.onComplete(index >= 0, index);
        });
    }

    public void startEnroll(int timeout, final String id) {
        final EnrollCallBack answer = enrollCallBack;
        onFinger(finger -> {
            enrolled.add(id);
            answer.onComplete(true, enrolled.size() - 1);
        });
    }

    private void onFinger(final Consumer<byte[]> answer) {
        final int mine = ++operation;
        new Thread(() -> {
            try {
                Thread.sleep(100); // a capture takes this long
                while (open && operation == mine) {
                    byte[] finger = fingers.poll(50, TimeUnit.MILLISECONDS);
                    if (finger != null) {
                        answer.accept(finger);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // sensor closed
            }
        }).start();
    }
}
