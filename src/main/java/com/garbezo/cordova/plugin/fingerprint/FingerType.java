/*
 * Finger positions with integer codes; only RIGHT_THUMB and UNKNOWN_FINGER state theirs, and the
 * constants in between draw consecutive codes from the counter.
 */
package com.garbezo.cordova.plugin.fingerprint;

public enum FingerType {
  RIGHT_THUMB(1),
  /**
   * Takes 2 from the counter that RIGHT_THUMB(1) set, and each following constant takes the next
   * number, ending with LEFT_LITTLE at 10.
   */
  RIGHT_INDEX,
  RIGHT_MIDDLE,
  RIGHT_RING,
  RIGHT_LITTLE,
  LEFT_THUMB,
  LEFT_INDEX,
  LEFT_MIDDLE,
  LEFT_RING,
  LEFT_LITTLE,
  UNKNOWN_FINGER(255);

  public final int swigValue() {
    return this.swigValue;
  }

  public static FingerType swigToEnum(int swigValue) {
    FingerType[] constants = FingerType.class.getEnumConstants();

    // Codes here are one more than their position, and UNKNOWN_FINGER is 255, so the index check
    // never matches; code 3 looks at RIGHT_RING (4), then the scan returns RIGHT_MIDDLE.
    if(swigValue < constants.length && swigValue >= 0 && constants[swigValue].swigValue == swigValue) {
      return constants[swigValue];
    } else {
      int i = 0;

      while(i < constants.length) {
        FingerType swigEnum = constants[i];
        if(swigEnum.swigValue == swigValue) {
          return swigEnum;
        }
        ++i;
      }
      throw new IllegalArgumentException("No enum " + FingerType.class + " with value " + swigValue);
    }
  }

  private FingerType() {
    this.swigValue = FingerType.SwigNext.takeNext();
  }

  private FingerType(int swigValue) {
    this.swigValue = swigValue;
    FingerType.SwigNext.setNext(swigValue + 1);
  }

  private FingerType(FingerType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    FingerType.SwigNext.setNext(this.swigValue + 1);
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;

    private SwigNext() {
    }

    static int setNext(int value) {
      return next = value;
    }

    /**
     * Returns the current value and then increments it, so each constant without a code gets the
     * number following the previous one.
     */
    static int takeNext() {
      return next++;
    }
  }
}
