/*
 * Event kinds a scanner reports to its listener, each with a fixed integer code that swigValue
 * returns and swigToEnum maps back; every constant here passes its code explicitly.
 */
package com.garbezo.cordova.plugin.fingerprint;

public enum FingerEventType {
  NO_FINGER(0),
  FINGER_SCANNED(1),
  FINGER_MATCHED(2),
  FINGER_VALIDATED(3),
  INVALID_FINGER(4),
  FINGER_PROCESSING(5),
  FINGER_ENROLLING(6),
  FINGER_ENROLLED(7);

  public final int swigValue() {
    return this.swigValue;
  }

  /**
   * Fast path uses the code as an array index when the constant there has that code, e.g. 3 gives
   * constants[3], FINGER_VALIDATED; otherwise a linear scan runs, and an unmatched code throws
   * IllegalArgumentException.
   */
  public static FingerEventType swigToEnum(int swigValue) {
    FingerEventType[] constants = FingerEventType.class.getEnumConstants();

    if(swigValue < constants.length && swigValue >= 0 && constants[swigValue].swigValue == swigValue) {
      return constants[swigValue];
    } else {
      int i = 0;

      while(i < constants.length) {
        FingerEventType swigEnum = constants[i];
        if(swigEnum.swigValue == swigValue) {
          return swigEnum;
        }
        ++i;
      }
      throw new IllegalArgumentException("No enum " + FingerEventType.class + " with value " + swigValue);
    }
  }

  private FingerEventType() {
    this.swigValue = FingerEventType.SwigNext.takeNext();
  }

  private FingerEventType(int swigValue) {
    this.swigValue = swigValue;
    FingerEventType.SwigNext.setNext(swigValue + 1);
  }

  private FingerEventType(FingerEventType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    FingerEventType.SwigNext.setNext(this.swigValue + 1);
  }

  private final int swigValue;

  /**
   * Counter for constants declared without a code: each explicit code sets next to code plus one,
   * and takeNext hands out next and then increments it.
   */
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
