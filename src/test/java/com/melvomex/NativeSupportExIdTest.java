/*
 * Checks that the NativeSupportExId plugin refuses every action until the ExId licence is active
 * and that it starts the licence screen. Also checks the text rules of StringHelper. The licence
 * tests read the activity starts that Robolectric records on the host's activity, taking them one
 * at a time in the order they were made.
 */
package com.melvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garbezo.cordova.plugin.exid.EXIDHelper;
import com.garbezo.cordova.plugin.exid.StringHelper;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.exid.exidlicense.ExIdLicenseStartupActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportExIdTest {

    @Test
    public void decodeStaysBehindTheLicence() {
        CordovaHost host = new CordovaHost();

        for (String action : new String[]{"decode", "other"}) {
            // A known action and an unknown one both get the same refusal message.
            CordovaHost.Result refused = host.await(host.exec("NativeSupportExId", action, "[\"QUJD\"]"), 1000);
            assertEquals(Status.ERROR, refused.status);
            assertEquals("\"ExId not Active or Licensed\"", refused.message);
        }
        // The two refused calls together start the licence activity only once, and without the
        // force flag.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ExIdLicenseStartupActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra(ExIdLicenseStartupActivity.FORCE_REGISTER));
        assertNull("started once", shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void forceLicenseAcquireStartsRegistrationWithForceRegister() {
        CordovaHost host = new CordovaHost();
        EXIDHelper helper = EXIDHelper.getInstance(host.activity, null);
        // Discards the start already recorded before ForceLicenseAcquire, so the next starts read
        // come from that call.
        shadowOf(host.activity).getNextStartedActivity();

        helper.ForceLicenseAcquire(null);

        Intent forced = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ExIdLicenseStartupActivity.class.getName(), forced.getComponent().getClassName());
        assertTrue(forced.getBooleanExtra(ExIdLicenseStartupActivity.FORCE_REGISTER, false));
        // After the forced start there is a second start without the flag, and the helper still
        // reports itself as not active.
        Intent unlicensedInit = shadowOf(host.activity).getNextStartedActivity();
        assertFalse(unlicensedInit.hasExtra(ExIdLicenseStartupActivity.FORCE_REGISTER));
        assertFalse(helper.isActive());
    }

    @Test
    public void stringHelperRules() {
        // "NULL" counts as empty, and null equals "null" when case is ignored, so the text null is
        // treated as no value.
        assertTrue(StringHelper.isNullOrEmpty("NULL"));
        assertTrue(StringHelper.StringsAreEqualIgnoringCaseAndNull(null, "null"));
        assertTrue(StringHelper.StringsAreEqualIgnoringCaseAndNull("Abc", "aBC"));
        assertFalse(StringHelper.StringsAreEqualIgnoringCaseAndNull("abc", ""));
        assertTrue(StringHelper.isNullOrWhitespace(" \t"));
        assertFalse(StringHelper.isWhitespace(""));
        assertTrue(StringHelper.ContainsIgnoreCase("Hello World", "WORLD"));
        assertEquals("a\tb", StringHelper.removeSpaces(" a \tb "));
        assertEquals("a+b%26c", StringHelper.UTF8URLEncode("a b&c"));
        assertEquals("a b&c", StringHelper.UTF8URLDecode("a+b%26c"));
        // In the same way, encoding the text "null" gives the empty string.
        assertEquals("", StringHelper.UTF8URLEncode("null"));
        assertTrue(StringHelper.isEqualsIgnoreCaseAndWhiteSpaceAndEncoding(" Foo", "foo "));
        assertFalse(StringHelper.isEqualsIgnoreCaseAndWhiteSpaceAndEncoding("foo", null));
        assertTrue(StringHelper.isRegExMatch("[a-c]+\\d", "abc1"));
        // "A(B" is not a valid pattern, yet it matches "a(b" when case is ignored and does not
        // match "xyz". The next check shows that a valid pattern must match the whole string,
        // since "[a-c]+" fails on "abcd".
        assertTrue(StringHelper.isRegExMatch("A(B", "a(b"));
        assertFalse(StringHelper.isRegExMatch("A(B", "xyz"));
        assertFalse(StringHelper.isRegExMatch("[a-c]+", "abcd"));
        assertEquals(3, StringHelper.split("a.b.c", "\\.").size());
        // Splitting the text "null" returns null rather than a list.
        assertNull(StringHelper.split("null", ","));
        assertTrue(StringHelper.isValidUTF8(new byte[0]));
        // 0xC3 starts a two-byte UTF-8 sequence and has no continuation byte here, so it is
        // invalid; an empty array counts as valid.
        assertFalse(StringHelper.isValidUTF8(new byte[]{(byte) 0xC3}));
    }
}
