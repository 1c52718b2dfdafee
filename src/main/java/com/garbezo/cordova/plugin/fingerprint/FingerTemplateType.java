/*
 * Fingerprint template formats with integer codes, where each Sagem constant is an alias that
 * copies its Morpho counterpart's code; CLIPON_UNKNOWN is the type the scanner remaps to
 * ISO_19794_2_CF_CS.
 */
package com.garbezo.cordova.plugin.fingerprint;

public enum FingerTemplateType {
  Morpho_CFV(0),
  /**
   * Takes Morpho_CFV's code 0 through the copy constructor, so two constants share that code.
   */
  Sagem_CFV(Morpho_CFV),
  Morpho_PkMat(1),
  Sagem_PKMAT(Morpho_PkMat),
  Morpho_PkCompV2(2),
  Sagem_PKCOMPV2(Morpho_PkCompV2),
  Morpho_PkLite(3),
  ANSI_378(10),
  ANSI_378_2009(11),
  ISO_19794_2(20),
  ISO_19794_2_CF_NS(21),
  ISO_19794_2_CF_CS(22),
  ISO_19794_2_2011(23),
  CLIPON_UNKNOWN(24),
  NONE(255);

  public final int swigValue() {
    return this.swigValue;
  }

  public static FingerTemplateType swigToEnum(int swigValue) {
    FingerTemplateType[] constants = FingerTemplateType.class.getEnumConstants();

    // Because aliases shift positions, only code 0 hits the fast path; code 2 finds Morpho_PkMat
    // (code 1) at index 2 and falls to the scan, which returns Morpho_PkCompV2, so an aliased code
    // always maps to the first-declared Morpho constant.
    if(swigValue < constants.length && swigValue >= 0 && constants[swigValue].swigValue == swigValue) {
      return constants[swigValue];
    } else {
      int i = 0;

      while(i < constants.length) {
        FingerTemplateType swigEnum = constants[i];
        if(swigEnum.swigValue == swigValue) {
          return swigEnum;
        }
        ++i;
      }
      throw new IllegalArgumentException("No enum " + FingerTemplateType.class + " with value " + swigValue);
    }
  }

  private FingerTemplateType() {
    this.swigValue = FingerTemplateType.SwigNext.takeNext();
  }

  private FingerTemplateType(int swigValue) {
    this.swigValue = swigValue;
    FingerTemplateType.SwigNext.setNext(swigValue + 1);
  }

  /**
   * Copies the aliased constant's code and moves the counter past it, as the int constructor does.
   */
  private FingerTemplateType(FingerTemplateType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    FingerTemplateType.SwigNext.setNext(this.swigValue + 1);
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;

    private SwigNext() {
    }

    static int setNext(int value) {
      return next = value;
    }

    static int takeNext() {
      return next++;
    }
  }
}
