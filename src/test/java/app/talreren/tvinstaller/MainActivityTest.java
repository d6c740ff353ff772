package app.talreren.tvinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.talreren.tvinstaller.stubs.RecordingWebView;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    /** Starts the activity as Android would, with the phone's Wi-Fi address set to 127.0.0.1. */
    static MainActivity start() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView page(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    static MainActivity.InstallerJsBridge bridge(MainActivity activity) {
        return (MainActivity.InstallerJsBridge) shadowOf(page(activity))
                .getJavascriptInterface("TalrerenInstallerBridge");
    }

    static RecordingWebView recorder(MainActivity activity) {
        return Shadow.extract(page(activity));
    }

    @Test
    public void openingTheAppLoadsTheGuidePageWithItsBridge() throws Exception {
        MainActivity activity = start();
        assertEquals("file:///android_asset/guide.html", shadowOf(page(activity)).getLastLoadedUrl());
        assertTrue(bridge(activity) != null);
        try (InputStream in = activity.getAssets().open("guide.html")) {
            String html = new String(SamsungSigner.readAllBytes(in), StandardCharsets.UTF_8);
            assertTrue(html.contains("window.onTalrerenInstallerEvent"));
            assertTrue(html.contains("TalrerenInstallerBridge"));
        }
    }

    @Test
    public void deviceInfoGivesTheWifiAddressAndPhone() throws Exception {
        MainActivity activity = start();
        assertEquals("127.0.0.1", bridge(activity).getDeviceWifiIp());
        assertEquals("phone", bridge(activity).getDeviceFormFactor());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aSmallestWidthOf600dpIsATablet() throws Exception {
        assertEquals("tablet", bridge(start()).getDeviceFormFactor());
    }

    @Test
    public void backStaysWhenThePageSaysTrueAndFinishesOtherwise() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        RecordingWebView web = recorder(activity);
        assertTrue(web.getLastEvaluatedJavascript().contains("window.talrerenBack()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
