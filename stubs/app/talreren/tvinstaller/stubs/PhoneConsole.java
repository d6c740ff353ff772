/*
 * Stand-in for the phone, the JavaScript side of guide.html and the user: runs MainActivity under
 * Robolectric (the phone's Wi-Fi address is 127.0.0.1), starts the certificate server stand-in, reads
 * commands from standard input and prints every script the activity evaluates in the page, as it comes.
 */
package app.talreren.tvinstaller.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.talreren.tvinstaller.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PhoneConsole {
    private static final String USAGE = "commands: tv IP MODEL DUID | getDeviceWifiIp | getDeviceFormFactor"
            + " | scanForTvs | connectTv IP | startSamsungLoginAndInstall IP DUID | signin EMAIL USERID"
            + " | cancel | back [true|false] | wait SECONDS | quit";
    private static final String END = "\u0000end";

    private final AccountStandIn account = new AccountStandIn();
    private final List<TvStandIn> tvs = new ArrayList<>();
    private MainActivity activity;
    private int printed;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(PhoneConsole.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the activity as Android would, on a phone whose Wi-Fi address is 127.0.0.1. */
    public static MainActivity startApp() throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebView page(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    public static MainActivity.InstallerJsBridge bridge(MainActivity activity) {
        return (MainActivity.InstallerJsBridge) shadowOf(page(activity)).getJavascriptInterface("TalrerenInstallerBridge");
    }

    public static RecordingWebView recorder(MainActivity activity) {
        return Shadow.extract(page(activity));
    }

    /** The first view of that type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The user signs in; the redirect reaches the dialog's WebViewClient as its WebView would pass it.
     * True when the client took the redirect.
     */
    public static boolean signIn(Dialog dialog, AccountStandIn account, String email, String userId) {
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        String redirect = account.signIn(shadowOf(web).getLastLoadedUrl(), email, userId);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    /** The dialog's "İptal ✕", beside its title. */
    public static TextView cancelButton(Dialog dialog) {
        TextView title = find(dialog.getWindow().getDecorView(), TextView.class);
        return (TextView) ((ViewGroup) title.getParent()).getChildAt(1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // Input ended.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        try (CertServerStandIn certServer = new CertServerStandIn(account)) {
            activity = startApp();
            System.out.println("Talreren TV Installer started; page " + shadowOf(page(activity)).getLastLoadedUrl());
            System.out.println(USAGE);
            while (true) {
                String line = poll(lines);
                if (line == null) {
                    continue;
                }
                if (line.equals(END) || line.trim().equals("quit")) {
                    break;
                }
                try {
                    command(line.trim().split("\\s+"));
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            activity.finish();
            ShadowLooper.idleMainLooper();
        } finally {
            for (TvStandIn tv : tvs) {
                tv.close();
            }
        }
    }

    /** Idles the main looper and prints new scripts while waiting up to 100 ms for a line. */
    private String poll(BlockingQueue<String> lines) throws InterruptedException {
        printScripts();
        return lines.poll(100, TimeUnit.MILLISECONDS);
    }

    private void printScripts() {
        ShadowLooper.idleMainLooper();
        List<String> scripts = recorder(activity).scripts;
        while (printed < scripts.size()) {
            System.out.println("js: " + scripts.get(printed++));
        }
    }

    private void command(String[] words) throws Exception {
        MainActivity.InstallerJsBridge bridge = bridge(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShowing = dialog != null && dialog.isShowing();
        String name = words[0];
        if (name.equals("tv") && words.length == 4) {
            tvs.add(new TvStandIn(words[1], words[2], words[3]));
            System.out.println("TV " + words[2] + " on " + words[1] + ":" + TvStandIn.PORT + ", DUID " + words[3]);
        } else if (name.equals("getDeviceWifiIp")) {
            System.out.println(bridge.getDeviceWifiIp());
        } else if (name.equals("getDeviceFormFactor")) {
            System.out.println(bridge.getDeviceFormFactor());
        } else if (name.equals("scanForTvs")) {
            bridge.scanForTvs();
        } else if (name.equals("connectTv") && words.length == 2) {
            bridge.connectTv(words[1]);
        } else if (name.equals("startSamsungLoginAndInstall") && words.length == 3) {
            bridge.startSamsungLoginAndInstall(words[1], words[2]);
            ShadowLooper.idleMainLooper();
            Dialog opened = ShadowDialog.getLatestDialog();
            if (opened != null && opened.isShowing()) {
                WebView web = find(opened.getWindow().getDecorView(), WebView.class);
                System.out.println("sign-in page: " + shadowOf(web).getLastLoadedUrl());
            }
        } else if ((name.equals("signin") && words.length == 3) || name.equals("cancel")) {
            if (!dialogShowing) {
                System.out.println("no sign-in dialog is open");
            } else if (name.equals("cancel")) {
                cancelButton(dialog).performClick();
            } else {
                signIn(dialog, account, words[1], words[2]);
            }
        } else if (name.equals("back") && words.length <= 2) {
            if (dialogShowing) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
                RecordingWebView page = recorder(activity);
                page.getLastEvaluatedJavascriptCallback().onReceiveValue(words.length == 2 ? words[1] : "false");
            }
            printScripts();
            System.out.println(activity.isFinishing() ? "activity finished" : "activity still open");
        } else if (name.equals("wait") && words.length == 2) {
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            while (System.currentTimeMillis() < end) {
                printScripts();
                Thread.sleep(100);
            }
        } else if (!name.isEmpty()) {
            System.out.println(USAGE);
        }
    }
}
