/*
 * Stand-in for the ExId ISO 18013 decoder: not rebuilt; nothing reaches it while the licence refuses.
 */
package za.co.exid.exidlicense;

public class ISO18013 {
    public static ISO18013 Decode(byte[] data) {
        return null;
    }
}
