/*
 * Scanner modes coded 0 to 3 in declaration order, with the same code lookup as the other enums.
 */
package com.garbezo.cordova.plugin.fingerprint;

public enum FingerprintMode {
  SCAN(0),
  MATCH(1),
  AUTHORIZE(2),
  ENROLL(3);

  public final int swigValue() {
    return this.swigValue;
  }

  public static FingerprintMode swigToEnum(int swigValue) {
    FingerprintMode[] constants = FingerprintMode.class.getEnumConstants();

    // Each code equals its position, so 0 to 3 always hit the index path, e.g. 2 gives AUTHORIZE;
    // any other value scans all four constants and throws IllegalArgumentException.
    if(swigValue < constants.length && swigValue >= 0 &&
            constants[swigValue].swigValue == swigValue) {
      return constants[swigValue];
    } else {
      int i = 0;

      while(i < constants.length) {
        FingerprintMode swigEnum = constants[i];
        if(swigEnum.swigValue == swigValue) {
          return swigEnum;
        }
        ++i;
      }
      throw new IllegalArgumentException("No enum " + FingerprintMode.class + " with value " + swigValue);
    }
  }

  private FingerprintMode() {
    this.swigValue = FingerprintMode.SwigNext.takeNext();
  }

  private FingerprintMode(int swigValue) {
    // Sets the counter to the code plus one, so a constant added later without a code would get
    // the next number.
    this.swigValue = swigValue; FingerprintMode.SwigNext.setNext(swigValue + 1);
  }

  private FingerprintMode(FingerprintMode swigEnum) {
    this.swigValue = swigEnum.swigValue;
    FingerprintMode.SwigNext.setNext(this.swigValue + 1);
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
