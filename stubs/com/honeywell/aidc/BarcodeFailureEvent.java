/*
 * Stand-in for the Honeywell AIDC failure event.
 */
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
