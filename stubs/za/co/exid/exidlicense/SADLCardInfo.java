/*
 * Stand-in for an ExId decoded card: not rebuilt; nothing reaches it while the licence refuses.
 */
package za.co.exid.exidlicense;

public class SADLCardInfo {
}
