/*
 * Stand-in for the ExId Swazi ID decoder: not rebuilt; nothing reaches it while the licence refuses.
 */
package za.co.exid.exidlicense;

public class SwaziId {
    public static SwaziIdInfo Decode(byte[] data) {
        return null;
    }
}
