/*
 * Hosts a bundled HTML guide in a full-screen WebView and exposes a JavaScript bridge through
 * which the page reads the device's local IPv4 address, scans the subnet or connects to a TV
 * through SdbClient, and starts a Samsung account login followed by a signed install. Slow work
 * runs on a cached worker pool, and its results return to the page as named events through
 * emitJsEvent. The login runs in a full-screen dialog holding a second WebView and an
 * OAuthCallbackServer; whichever first yields a parsed result triggers performSignAndInstall,
 * which builds a key and CSR, obtains a certificate, re-signs the bundled widget and pushes it to
 * the TV. The oauthDialog and oauthServer fields are shared across threads and torn down through
 * dismissOAuthDialog.
 */
package app.talreren.tvinstaller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyPair;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private WebView guideWebView;
    /**
     * Threads are created on demand and idle ones reused, so a scan, a connect and an install can
     * run side by side. onDestroy interrupts whatever is still running.
     */
    private final ExecutorService workerPool = Executors.newCachedThreadPool();
    /**
     * At most one login dialog and one callback server are live at a time, because
     * showSamsungOAuthDialog dismisses any previous pair before creating new ones.
     */
    private Dialog oauthDialog;
    private OAuthCallbackServer oauthServer;

    @SuppressWarnings({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Window win = getWindow();
        if (win != null) {
            // The display stays on while this activity is in front, so the screen does not sleep
            // during a long scan or install.
            win.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            int brandPurple = Color.parseColor("#1A0A3E");
            win.setStatusBarColor(brandPurple);
            win.setNavigationBarColor(brandPurple);
        }
        
        guideWebView = new WebView(this);
        guideWebView.setBackgroundColor(Color.parseColor("#1A0A3E"));
        WebSettings ws = guideWebView.getSettings();
        // JavaScript is required both by the guide page and by the bridge object registered below.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(false);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(false);
        ws.setSupportZoom(false);
        // A plain WebViewClient keeps link navigation inside this WebView.
        guideWebView.setWebViewClient(new WebViewClient());
        guideWebView.setWebChromeClient(new WebChromeClient());
        // The page reaches the InstallerJsBridge methods through the global name given here, and
        // those calls arrive on a WebView background thread rather than the UI thread.
        guideWebView.addJavascriptInterface(new InstallerJsBridge(), "TalrerenInstallerBridge");
        
        setContentView(guideWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        
        guideWebView.loadUrl("file:///android_asset/guide.html");
    }

    @Override
    public void onBackPressed() {
        // An open login dialog takes the back press first, and the guide page is not consulted.
        if (oauthDialog != null && oauthDialog.isShowing()) {
            dismissOAuthDialog();
            return;
        }
        // evaluateJavascript is asynchronous, so the decision to finish is made later inside the
        // callback, letting the page handle back navigation within its own steps.
        if (guideWebView != null) {
            guideWebView.evaluateJavascript(
                    "(window.talrerenBack && window.talrerenBack()) === true",
                    value -> {
                        // The value comes back JSON-encoded, so a JavaScript true arrives as the
                        // text "true". A missing talrerenBack, or any other result, finishes the
                        // activity.
                        if (!"true".equals(value)) { finish(); }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The callback server is stopped before the workers are interrupted, so a late login
        // result cannot start a new install.
        dismissOAuthDialog();
        workerPool.shutdownNow();
        super.onDestroy();
    }

    /**
     * The server stops at once on the calling thread, while dismissal is posted to the UI thread
     * because callers include worker and server threads. Both parts null their field, so a
     * repeated call does nothing more; the lock keeps two threads from stopping the server at once.
     */
    private synchronized void dismissOAuthDialog() {
        if (oauthServer != null) {
            oauthServer.stop();
            oauthServer = null;
        }
        runOnUiThread(() -> {
            if (oauthDialog != null) {
                try {
                    oauthDialog.dismiss();
                } catch (Exception ignore) {}
                oauthDialog = null;
            }
        });
    }

    /**
     * The payload is spliced into the script as a raw JSON object literal, and only the event name
     * is quoted. Null data becomes {}. The guard drops events that arrive before the page defines
     * onTalrerenInstallerEvent. This can be called from any thread.
     */
    private void emitJsEvent(String eventName, JSONObject data) {
        final String payload = data != null ? data.toString() : "{}";
        runOnUiThread(() -> {
            if (guideWebView != null) {
                final String js = "window.onTalrerenInstallerEvent && window.onTalrerenInstallerEvent("
                        + JSONObject.quote(eventName) + ", " + payload + ");";
                guideWebView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Tries three sources in turn and returns the first address found, or the empty string if none
     * yields one or every source throws.
     */
    private String detectLocalWifiIp() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    int ip = wi.getIpAddress();
                    if (ip != 0) {
                        return String.format("%d.%d.%d.%d",
                                (ip & 0xff), (ip >> 8 & 0xff),
                                (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                    }
                }
            }
        } catch (Exception ignored) {}
        // A zero Wi-Fi address, for example when the device is on Ethernet, falls through to the
        // interfaces whose names start with wlan, eth or en, taking the first up, non-loopback,
        // site-local IPv4 address.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String nm = ni.getName().toLowerCase();
                if (!nm.startsWith("wlan") && !nm.startsWith("eth") && !nm.startsWith("en")) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
            // The last pass drops the name filter and accepts any up, non-loopback interface with
            // a site-local IPv4 address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Copies the asset in 16 KiB chunks until read returns -1; try-with-resources closes the
     * stream even when a read fails.
     */
    private byte[] readAssetBytes(String path) throws IOException {
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * account.samsung.com OAuth2 giris ekrani; sonuc localhost:4794 uzerindeki
     * {@link OAuthCallbackServer} veya WebView yonlendirmesi ile yakalanir.
     */
    private void showSamsungOAuthDialog(String ip, String duid) {
        runOnUiThread(() -> {
            // This runnable already executes on the UI thread, so runOnUiThread inside
            // dismissOAuthDialog runs at once and the previous dialog is gone before the new one
            // is built.
            dismissOAuthDialog();
            // The flag lets only the first of cancel or success take effect. A cancel after
            // success, or a second success from the other capture path, is ignored.
            AtomicBoolean finished = new AtomicBoolean(false);
            Runnable onCancel = () -> {
                if (finished.compareAndSet(false, true)) {
                    try {
                        JSONObject d = new JSONObject();
                        d.put("stage", "cancelled");
                        d.put("message", "Samsung hesabı girişi iptal edildi.");
                        emitJsEvent("installError", d);
                    } catch (Exception ignore) {}
                }
            };
            OAuthCallbackServer.AuthCallback callback = result -> {
                if (finished.compareAndSet(false, true)) {
                    // Removing the session cookies means the next login dialog does not start
                    // already signed in.
                    clearWebViewCookies();
                    dismissOAuthDialog();
                    // Signing and installing involve network and file work, so they run on the
                    // worker pool and not on the thread that delivered the result.
                    workerPool.execute(() -> performSignAndInstall(ip, duid, result));
                }
            };
            // The server is created before the URL is built, because its state value goes into the
            // login request.
            oauthServer = new OAuthCallbackServer(callback);
            try {
                oauthServer.start();
            } catch (IOException ignored) {
                // Sunucu baslamasa da giris ekrani yuklenir.
            }
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.parseColor("#1A0A3E")));
                dialog.getWindow().setSoftInputMode(
                        android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(Color.parseColor("#1A0A3E"));
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(android.view.Gravity.CENTER_VERTICAL);
            header.setPadding(36, 28, 36, 28);
            header.setBackgroundColor(Color.parseColor("#131720"));
            TextView title = new TextView(this);
            title.setText("Samsung Account ile Giriş Yapın (TV Sertifikası)");
            title.setTextColor(Color.parseColor("#F5F7FA"));
            title.setTextSize(15);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            header.addView(title, titleLp);
            TextView closeBtn = new TextView(this);
            closeBtn.setText("İptal ✕");
            closeBtn.setTextColor(Color.parseColor("#F2691F"));
            closeBtn.setTextSize(14);
            closeBtn.setPadding(24, 12, 12, 12);
            // The cancel event is emitted only if no login result has been handled, since onCancel
            // checks the shared flag.
            closeBtn.setOnClickListener(v -> { dismissOAuthDialog(); onCancel.run(); });
            header.addView(closeBtn);
            container.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            WebView webView = new WebView(this);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setSaveFormData(false);
            ws.setUseWideViewPort(true);
            ws.setLoadWithOverviewMode(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading a URL that already carried a
                    // parsed result, so the redirect to the localhost address is consumed here
                    // even when the server did not start.
                    return interceptOAuthUrl(url, callback);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                        WebResourceRequest request) {
                    // Null requests or URLs fall through as false and load normally.
                    return request != null && request.getUrl() != null
                            && interceptOAuthUrl(request.getUrl().toString(), callback);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (url == null) return;
                    // Only pages whose URL looks like the callback or a token response are
                    // inspected. If the URL itself holds no result, the page body is read as text
                    // instead.
                    if (url.contains("signin/callback") || url.contains("signInSuccessOAuth2")
                            || url.contains("access_token")) {
                        if (interceptOAuthUrl(url, callback)) return;
                        // The body text comes back JSON-encoded, as a quoted string, and is handed
                        // to parseAuthData unchanged; a null parse leaves the dialog open.
                        view.evaluateJavascript(
                                "(function(){return document.body ? document.body.innerText : '';})()",
                                value -> {
                                    OAuthCallbackServer.SamsungAuthResult r =
                                            OAuthCallbackServer.parseAuthData(value);
                                    if (r != null) callback.onAuthSuccess(r);
                                });
                    }
                }
            });
            container.addView(webView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            dialog.setContentView(container);
            // Pressing back on the dialog cancels it, which reports the same cancellation as the
            // close button.
            dialog.setOnCancelListener(dialogInterface -> onCancel.run());
            // The field is set before show so that dismissOAuthDialog can reach this dialog from
            // any later path.
            oauthDialog = dialog;
            dialog.show();
            // The redirect target matches the localhost address that both the server and
            // interceptOAuthUrl listen for, and the server's state value travels in the state
            // parameter.
            final String authUrl = "https://account.samsung.com/mobile/account/check.do"
                    + "?serviceID=YOUR_SAMSUNG_SERVICE_ID"
                    + "&actionID=StartOAuth2"
                    + "&accessToken=Y"
                    + "&redirect_uri=http://localhost:4794/signin/callback"
                    + "&state=" + oauthServer.state;
            webView.loadUrl(authUrl);
        });
    }

    /**
     * Any URL that parseAuthData turns into a result triggers the callback; a null URL or a failed
     * parse lets navigation continue.
     */
    private boolean interceptOAuthUrl(String url, OAuthCallbackServer.AuthCallback callback) {
        if (url == null) return false;
        OAuthCallbackServer.SamsungAuthResult result = OAuthCallbackServer.parseAuthData(url);
        if (result != null) {
            callback.onAuthSuccess(result);
            return true;
        }
        return false;
    }

    /**
     * CookieManager is shared by every WebView in the app, so this also clears the guide WebView's
     * cookies. The removal runs without a completion callback, and flush then writes the cookie
     * store.
     */
    private void clearWebViewCookies() {
        runOnUiThread(() -> {
            try {
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookies(null);
                cm.flush();
            } catch (Exception ignore) {}
        });
    }

    /**
     * Steps run in a fixed order because each uses the last one's output: the key pair feeds the
     * CSR, the CSR gets the certificate, and key plus certificate re-sign the widget. Any
     * exception at any step becomes one installError event with stage failed.
     */
    private void performSignAndInstall(String ip, String duid, OAuthCallbackServer.SamsungAuthResult auth) {
        try {
            // The email is checked first because it goes into the CSR, so an account without one
            // fails before any key is made.
            if (auth.email.isEmpty()) {
                throw new IOException("Samsung hesabınızda kayıtlı bir e-posta adresi yok. "
                        + "account.samsung.com adresinde hesabınıza bir e-posta ekleyip tekrar "
                        + "deneyin.");
            }
            sendProgress("cert_csr", 15, "TV DUID (" + duid
                    + ") için 2048-bit RSA anahtarı ve CSR hazırlanıyor...");
            // The private key stays in memory for this call only and is used to sign the widget
            // below.
            KeyPair kp = SamsungSigner.generateRsa2048KeyPair();
            String csrPem = SamsungSigner.generateDistributorCsrPem(kp, auth.email, duid);
            sendProgress("cert_request", 28, "Samsung VD sunucusundan TV geliştirici "
                    + "sertifikası alınıyor...");
            String distCertPem = SamsungSigner.fetchDistributorCertFromSamsung(
                    auth.accessToken, auth.userId, csrPem);
            sendProgress("sign_wgt", 40, "TalrerenSamsung.wgt paketi TV'nize özel "
                    + "sertifika ile imzalanıyor...");
            // The signed widget is written to the cache directory, read back into memory, then
            // deleted in the finally block, so the file is removed even when signing or reading
            // fails.
            File signedFile = new File(getCacheDir(), "TalrerenSamsung-signed.wgt");
            byte[] signedBytes;
            try {
                try (InputStream in = getAssets().open("TalrerenSamsung.wgt");
                        InputStream caIn = getAssets().open("vd_tizen_dev_public2.crt")) {
                    SamsungSigner.resignWgtForCustomer(in, caIn, kp.getPrivate(),
                            distCertPem, signedFile);
                }
                try (FileInputStream fis = new FileInputStream(signedFile)) {
                    signedBytes = SamsungSigner.readAllBytes(fis);
                }
            } finally {
                signedFile.delete();
            }
            // The method reference lets SdbClient report its own stages through the same
            // installProgress events, continuing after the 40 percent reached here.
            SdbClient.pushInstallAndLaunch(ip, signedBytes, this::sendProgress);
            JSONObject done = new JSONObject();
            done.put("ip", ip);
            done.put("duid", duid);
            done.put("appId", SdbClient.APP_ID);
            done.put("message", "Talreren Samsung TV'nize başarıyla yüklendi "
                    + "ve başlatıldı!");
            emitJsEvent("installSuccess", done);
        } catch (Exception ex) {
            // When an exception has no message, its toString text is sent so the page never shows
            // an empty error.
            try {
                JSONObject err = new JSONObject();
                err.put("stage", "failed");
                err.put("message", ex.getMessage() != null ? ex.getMessage() : ex.toString());
                emitJsEvent("installError", err);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Wraps stage, percent and message into an installProgress event. A JSON failure is dropped so
     * that a progress report never aborts the install.
     */
    private void sendProgress(String stage, int percent, String message) {
        try {
            JSONObject p = new JSONObject();
            p.put("stage", stage);
            p.put("percent", percent);
            p.put("message", message);
            emitJsEvent("installProgress", p);
        } catch (Exception ignore) {}
    }

    /** JavaScript ile Java arasindaki kopru. */
    public final class InstallerJsBridge {
        @JavascriptInterface
        public String getDeviceWifiIp() {
            return detectLocalWifiIp();
        }

        @JavascriptInterface
        public String getDeviceFormFactor() {
            try {
                android.content.res.Configuration cfg = getResources().getConfiguration();
                // Configurations with a smallest width of at least 600 dp count as tablet, so 800
                // gives tablet and 411 gives phone; any failure reads as phone.
                return (cfg.smallestScreenWidthDp >= 600) ? "tablet" : "phone";
            } catch (Exception ignored) {
                return "phone";
            }
        }

        @JavascriptInterface
        public void scanForTvs() {
            // The scan runs on the worker pool so the bridge call returns at once. Success and
            // failure both arrive as scanResult, and a failure carries only an error entry.
            workerPool.execute(() -> {
                try {
                    String localIp = detectLocalWifiIp();
                    List<SdbClient.DiscoveredTv> found =
                            SdbClient.scanSubnet(localIp);
                    JSONArray arr = new JSONArray();
                    for (SdbClient.DiscoveredTv tv : found) {
                        JSONObject o = new JSONObject();
                        o.put("ip", tv.ip);
                        o.put("banner", tv.banner);
                        o.put("duid", tv.duid);
                        arr.put(o);
                    }
                    JSONObject result = new JSONObject();
                    result.put("localIp", localIp);
                    result.put("tvs", arr);
                    emitJsEvent("scanResult", result);
                } catch (Exception e) {
                    try {
                        JSONObject err = new JSONObject();
                        err.put("error", e.getMessage());
                        emitJsEvent("scanResult", err);
                    } catch (Exception ignore) {}
                }
            });
        }

        @JavascriptInterface
        public void connectTv(String ip) {
            workerPool.execute(() -> {
                try {
                    // A null ip throws inside the try when trimmed, so it is also reported as a
                    // tvConnected event with ok false.
                    SdbClient.DiscoveredTv tv = SdbClient.connectAndReadDuid(
                            ip.trim());
                    JSONObject r = new JSONObject();
                    r.put("ok", true);
                    r.put("ip", tv.ip);
                    r.put("banner", tv.banner);
                    r.put("duid", tv.duid);
                    emitJsEvent("tvConnected", r);
                } catch (Exception e) {
                    try {
                        JSONObject r = new JSONObject();
                        r.put("ok", false);
                        r.put("ip", ip);
                        r.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
                        emitJsEvent("tvConnected", r);
                    } catch (Exception ignore) {}
                }
            });
        }

        @JavascriptInterface
        public void startSamsungLoginAndInstall(String ip, String duid) {
            // Both values must hold text other than whitespace before the login opens; otherwise a
            // validation error is sent and nothing else happens.
            if (ip == null || ip.trim().isEmpty()
                    || duid == null || duid.trim().isEmpty()) {
                try {
                    JSONObject err = new JSONObject();
                    err.put("stage", "validation");
                    err.put("message", "Önce Samsung TV bağlantısını doğrulayıp DUID okumalısınız.");
                    emitJsEvent("installError", err);
                } catch (Exception ignore) {}
                return;
            }
            sendProgress("auth", 5, "Samsung Account giriş ekranı açılıyor...");
            // Trimmed values are passed on, so the later sign and push steps see the same ip and
            // duid that were checked here.
            showSamsungOAuthDialog(ip.trim(), duid.trim());
        }
    }
}
