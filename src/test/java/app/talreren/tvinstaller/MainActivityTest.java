/*
 * Checks what the activity sets up on start and how it answers the page. The guide asset is loaded
 * with the JavaScript bridge attached, the bridge reports the phone's Wi-Fi address and form
 * factor, and back is offered to the page first. Each test starts its own activity through
 * PhoneConsole.startApp, which sets the Wi-Fi address before the activity is built.
 */
package app.talreren.tvinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import app.talreren.tvinstaller.stubs.PhoneConsole;
import app.talreren.tvinstaller.stubs.RecordingWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    @Test
    public void openingTheAppLoadsTheGuidePageWithItsBridge() throws Exception {
        MainActivity activity = PhoneConsole.startApp();
        assertEquals("file:///android_asset/guide.html", shadowOf(PhoneConsole.page(activity)).getLastLoadedUrl());
        assertTrue(PhoneConsole.bridge(activity) != null);
        // The asset itself must name both the event callback and the bridge, so the page and the
        // activity agree on them.
        try (InputStream in = activity.getAssets().open("guide.html")) {
            String html = new String(SamsungSigner.readAllBytes(in), StandardCharsets.UTF_8);
            assertTrue(html.contains("window.onTalrerenInstallerEvent"));
            assertTrue(html.contains("TalrerenInstallerBridge"));
        }
    }

    @Test
    public void deviceInfoGivesTheWifiAddressAndPhone() throws Exception {
        MainActivity activity = PhoneConsole.startApp();
        assertEquals("127.0.0.1", PhoneConsole.bridge(activity).getDeviceWifiIp());
        assertEquals("phone", PhoneConsole.bridge(activity).getDeviceFormFactor());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aSmallestWidthOf600dpIsATablet() throws Exception {
        assertEquals("tablet", PhoneConsole.bridge(PhoneConsole.startApp()).getDeviceFormFactor());
    }

    @Test
    public void backStaysWhenThePageSaysTrueAndFinishesOtherwise() throws Exception {
        MainActivity activity = PhoneConsole.startApp();
        activity.onBackPressed();
        RecordingWebView web = PhoneConsole.recorder(activity);
        // Back first asks the page through window.talrerenBack(). Only the string true from its
        // callback keeps the activity open, and false finishes it.
        assertTrue(web.getLastEvaluatedJavascript().contains("window.talrerenBack()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
