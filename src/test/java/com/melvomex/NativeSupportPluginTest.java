package com.melvomex;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportPluginTest {

    @Test
    public void toastShowsTheMessageAndAnswersOk() {
        CordovaHost host = new CordovaHost();
        String id = host.exec("NativeSupportPlugin", "toast", "[{\"message\":\"hi\"}]");

        assertEquals(PluginResult.Status.OK, host.await(id, 1000).status);
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
