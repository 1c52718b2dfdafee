/*
 * Stand-in for the Honeywell AIDC trigger event; the stand-in device has no trigger to press.
 */
package com.honeywell.aidc;

public class TriggerStateChangeEvent {
}
