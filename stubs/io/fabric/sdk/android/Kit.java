/*
 * Stand-in for a Fabric kit.
 */
package io.fabric.sdk.android;

public class Kit {
}
