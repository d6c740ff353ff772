/*
 * Drives the install flow end to end under Robolectric. The page's bridge call opens a sign-in
 * dialog and a local callback server. A sign-in through AccountStandIn is redirected into the
 * dialog's WebViewClient, CertServerStandIn issues the certificate, and the re-signed package
 * lands on a TvStandIn. Each test gets fresh servers and a fresh activity from setUp, and results
 * are read back as events the activity sends to the page, recorded by RecordingWebView and awaited
 * with a timeout.
 */
package app.talreren.tvinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import app.talreren.tvinstaller.stubs.AccountStandIn;
import app.talreren.tvinstaller.stubs.CertServerStandIn;
import app.talreren.tvinstaller.stubs.PhoneConsole;
import app.talreren.tvinstaller.stubs.RecordingWebView;
import app.talreren.tvinstaller.stubs.TvStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class InstallFlowTest {
    /**
     * The TV is built with this DUID and the install is started with it; the signing test expects
     * it back in the certificate's subjectAltName.
     */
    private static final String DUID = "DUID-SEVEN-0001";
    /**
     * The same instance is passed to CertServerStandIn and to every sign-in, because the server
     * accepts only tokens this account handed out.
     */
    private final AccountStandIn account = new AccountStandIn();
    private CertServerStandIn certServer;
    private TvStandIn tv;
    private MainActivity activity;
    private RecordingWebView page;

    @Before
    public void setUp() throws Exception {
        certServer = new CertServerStandIn(account);
        tv = new TvStandIn("127.0.0.7", "QE55Q80", DUID);
        activity = PhoneConsole.startApp();
        page = PhoneConsole.recorder(activity);
    }

    @After
    public void tearDown() throws IOException {
        // Under Robolectric, finish only marks the activity as finishing, so onDestroy is called
        // by hand to run its teardown before both servers close.
        activity.finish();
        activity.onDestroy();
        certServer.close();
        tv.close();
    }

    /** Opens the sign-in dialog as the page does and returns it. */
    private Dialog openSignIn() {
        PhoneConsole.bridge(activity).startSamsungLoginAndInstall("127.0.0.7", DUID);
        // Idling runs the work the bridge posted to the main thread, such as showing the dialog,
        // before getLatestDialog looks for it.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Returns only the status code; a refused connection comes back as an IOException, which the
     * cancel test relies on.
     */
    private static int get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        return conn.getResponseCode();
    }

    @Test
    public void blankDuidIsRefusedBeforeSignIn() throws Exception {
        // A DUID of a single space counts as blank: the expected result is an installError at
        // stage validation, and no dialog is ever created.
        PhoneConsole.bridge(activity).startSamsungLoginAndInstall("127.0.0.7", " ");
        assertEquals("validation", page.awaitEvent("installError", 2000).getString("stage"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signInDialogOpensWithItsCallbackServerAndCancelClosesBoth() throws Exception {
        Dialog dialog = openSignIn();
        // The first progress event, at 5 percent, is expected as soon as the dialog is up.
        assertEquals(5, page.awaitEvent("installProgress", 2000).getInt("percent"));
        // The callback server must already be listening on its port while the dialog is open.
        assertEquals(200, get("http://127.0.0.1:4794/signin/callback"));

        TextView cancel = PhoneConsole.cancelButton(dialog);
        assertEquals("İptal ✕", cancel.getText().toString());
        cancel.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancelled", page.awaitEvent("installError", 2000).getString("stage"));
        assertFalse(dialog.isShowing());
        // After cancel the server must be gone: a refused connection is the passing path, and any
        // HTTP answer fails the test.
        try {
            get("http://127.0.0.1:4794/signin/callback");
            fail("the callback server still answers");
        } catch (IOException expected) {
            // Connection refused.
        }
    }

    @Test
    public void signingInInstallsTheResignedPackageOnTheTv() throws Exception {
        // signIn is true when the dialog's WebViewClient took the redirect carrying the new token.
        assertTrue(PhoneConsole.signIn(openSignIn(), account, "user@example.com", "user-42"));
        // The long timeout covers key generation, the certificate request and the push to the TV;
        // a null result is reported with the installError events seen so far.
        JSONObject done = page.awaitEvent("installSuccess", 60000);
        assertNotNull(page.events("installError").toString(), done);
        assertEquals(SdbClient.APP_ID, done.getString("appId"));
        // Progress may repeat a value but never go back, and the last event must be 100.
        int last = 0;
        for (JSONObject progress : page.events("installProgress")) {
            assertTrue(progress.getInt("percent") >= last);
            last = progress.getInt("percent");
        }
        assertEquals(100, last);
        assertTrue(tv.running.contains(SdbClient.APP_ID));

        // Reads signature1.xml from the installed package and checks its RSA signature by hand.
        String xml = new String(TvStandIn.signature1(tv.installed.get(SdbClient.APP_ID)), StandardCharsets.UTF_8);
        // The cut keeps the closing tag, since "</SignedInfo>" is 13 characters. The XML-DSig
        // namespace is added because SignedInfo inherits it from Signature and canonical form
        // covers it; without it the verify below would not match.
        String signedInfo = xml.substring(xml.indexOf("<SignedInfo>"), xml.indexOf("</SignedInfo>") + 13)
                .replace("<SignedInfo>", "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
        // The MIME decoder accepts the line breaks that wrapped Base64 carries inside the element.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(between(xml, "<X509Certificate>"))));
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(cert.getPublicKey());
        verify.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(Base64.getMimeDecoder().decode(between(xml, "<SignatureValue>"))));
        // The subject must carry the signed-in e-mail, and the SAN must hold the DUID as a tizen
        // URN.
        assertTrue(cert.getSubjectX500Principal().toString(), cert.getSubjectX500Principal().toString()
                .contains("EMAILADDRESS=user@example.com"));
        assertTrue(cert.getSubjectAlternativeNames().toString().contains("URN:tizen:deviceid=" + DUID));
    }

    /**
     * Text between the first opening tag and the next closing tag, trimmed. The tag is passed with
     * its bracket, so "<SignatureValue>" gives "</SignatureValue>" through substring(1). The tag
     * must be present and have no attributes.
     */
    private static String between(String xml, String tag) {
        int start = xml.indexOf(tag) + tag.length();
        return xml.substring(start, xml.indexOf("</" + tag.substring(1), start)).trim();
    }

    @Test
    public void anAccountWithoutEmailFailsWithItsMessage() throws Exception {
        // An empty e-mail must stop the flow at stage failed, with nothing installed on the TV.
        PhoneConsole.signIn(openSignIn(), account, "", "user-42");
        JSONObject error = page.awaitEvent("installError", 10000);
        assertEquals("failed", error.getString("stage"));
        assertTrue(error.getString("message").startsWith("Samsung hesabınızda kayıtlı bir e-posta adresi yok."));
        assertTrue(tv.installed.isEmpty());
    }

    @Test
    public void aRefusedTokenFailsNamingTheHttpCode() throws Exception {
        // The forged token bypasses AccountStandIn, so it was never issued and CertServerStandIn
        // answers 401; the app must carry that code into its error message.
        Dialog dialog = openSignIn();
        WebView web = PhoneConsole.find(dialog.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://localhost:4794/signin/callback?access_token=forged&userId=u&inputEmailID=a%40b.c");
        JSONObject error = page.awaitEvent("installError", 30000);
        assertTrue(error.getString("message"), error.getString("message").contains("(HTTP 401)"));
    }

    @Test
    public void callbackServerTakesGetAndJsonPostAndWaitsWithoutATokenOrItsState() throws Exception {
        LinkedBlockingQueue<OAuthCallbackServer.SamsungAuthResult> results = new LinkedBlockingQueue<>();
        OAuthCallbackServer server = new OAuthCallbackServer(results::add);
        server.start();
        try {
            // A callback without an access token still gets 200 but delivers nothing.
            assertEquals(200, get("http://localhost:4794/signin/callback?code=none"));
            get("http://localhost:4794/signin/callback?access_token=t0&userId=u0&inputEmailID=a%40b.c&state=other");
            // The 300 ms poll checks that neither the tokenless call nor the one with a foreign
            // state delivered a result.
            assertNull(results.poll(300, TimeUnit.MILLISECONDS));
            get("http://localhost:4794/signin/callback?access_token=t1&user_id=u1&inputEmailID=a%40b.c&state="
                    + server.state);
            OAuthCallbackServer.SamsungAuthResult got = results.poll(5, TimeUnit.SECONDS);
            assertEquals("t1 u1 a@b.c", got.accessToken + " " + got.userId + " " + got.email);
        } finally {
            server.stop();
        }
        // A second server binds the same port, so stop must have released it.
        server = new OAuthCallbackServer(results::add);
        server.start();
        try {
            // POST with a JSON body: the state stays in the query, while the token, user id and
            // e-mail come from the JSON, the e-mail here under the key email.
            HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:4794/signin/callback?state="
                    + server.state).openConnection();
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write("{\"access_token\":\"t2\",\"userId\":\"u2\",\"email\":\"c@d.e\"}"
                        .getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, post.getResponseCode());
            OAuthCallbackServer.SamsungAuthResult got = results.poll(5, TimeUnit.SECONDS);
            assertEquals("t2 u2 c@d.e", got.accessToken + " " + got.userId + " " + got.email);
        } finally {
            server.stop();
        }
    }

    @Test
    public void signerRefusesABlankDuidAndPackagesItCannotSign() throws Exception {
        java.security.KeyPair key = SamsungSigner.generateRsa2048KeyPair();
        try {
            // A blank DUID is refused before any CSR is built.
            SamsungSigner.generateDistributorCsrPem(key, "a@b.c", " ");
            fail();
        } catch (IllegalArgumentException expected) {
            // TV DUID bos olamaz.
        }
        File out = File.createTempFile("signed", ".wgt");
        try {
            // Empty streams hold no signature1.xml entry, so re-signing fails with an IOException
            // naming it; the temp file is deleted either way.
            SamsungSigner.resignWgtForCustomer(new ByteArrayInputStream(new byte[0]),
                    new ByteArrayInputStream(new byte[0]), key.getPrivate(), "", out);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("signature1.xml"));
        } finally {
            out.delete();
        }
        try {
            // A Signature without SignedInfo is refused with an IllegalArgumentException naming
            // the missing element.
            SamsungSigner.resignSignature1Xml("<Signature><SignatureValue/><KeyInfo/></Signature>",
                    key.getPrivate(), "", "");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("SignedInfo"));
        }
    }
}
