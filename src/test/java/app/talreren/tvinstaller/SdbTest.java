/*
 * Exercises SdbClient against TvStandIn devices on loopback addresses: a subnet scan, a connect
 * that reads the DUID, and push-install-launch of a package. It also covers reinstalling over a
 * differently signed app, a non-zip package that is rejected and a transfer refused for lack of
 * space. Every TV made through tv() is kept in a list, so switchOff closes them all after each
 * test, even one whose assertion failed midway.
 */
package app.talreren.tvinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.talreren.tvinstaller.stubs.PhoneConsole;
import app.talreren.tvinstaller.stubs.RecordingWebView;
import app.talreren.tvinstaller.stubs.TvStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SdbTest {
    private final List<TvStandIn> tvs = new ArrayList<>();

    private TvStandIn tv(String ip, String model, String duid) throws IOException {
        TvStandIn tv = new TvStandIn(ip, model, duid);
        tvs.add(tv);
        return tv;
    }

    @After
    public void switchOff() throws IOException {
        for (TvStandIn tv : tvs) {
            tv.close();
        }
    }

    /**
     * A minimal widget package: a zip holding config.xml and a signature1.xml whose text is the
     * given string, so two packages differ only in that entry.
     */
    static byte[] wgt(String signature) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("config.xml"));
            zip.write("<widget/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("signature1.xml"));
            zip.write(signature.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void scanFindsEveryTvOnThePhonesSubnet() throws Exception {
        tv("127.0.0.7", "QE55Q80", "DUID-SEVEN-0001");
        tv("127.0.0.9", "UE43TU7000", "DUID-NINE-00002");
        MainActivity activity = PhoneConsole.startApp();
        PhoneConsole.bridge(activity).scanForTvs();
        JSONObject result = PhoneConsole.recorder(activity).awaitEvent("scanResult", 20000);

        assertEquals("127.0.0.1", result.getString("localIp"));
        JSONArray found = result.getJSONArray("tvs");
        assertEquals(2, found.length());
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < found.length(); i++) {
            JSONObject o = found.getJSONObject(i);
            seen.append(o.getString("ip")).append(' ').append(o.getString("banner")).append(' ')
                    .append(o.getString("duid")).append(';');
        }
        assertTrue(seen.toString(), seen.toString().contains("127.0.0.7 QE55Q80 DUID-SEVEN-0001;"));
        assertTrue(seen.toString(), seen.toString().contains("127.0.0.9 UE43TU7000 DUID-NINE-00002;"));
    }

    @Test
    public void connectReadsTheDuidOrReportsTheFailure() throws Exception {
        tv("127.0.0.7", "QE55Q80", "DUID-SEVEN-0001");
        MainActivity activity = PhoneConsole.startApp();
        RecordingWebView page = PhoneConsole.recorder(activity);
        // The address is given with spaces around it, and the event must report it trimmed.
        PhoneConsole.bridge(activity).connectTv(" 127.0.0.7 ");
        JSONObject ok = page.awaitEvent("tvConnected", 10000);
        assertTrue(ok.getBoolean("ok"));
        assertEquals("127.0.0.7", ok.getString("ip"));
        assertEquals("QE55Q80", ok.getString("banner"));
        assertEquals("DUID-SEVEN-0001", ok.getString("duid"));

        // Clearing the recorded scripts keeps the first tvConnected event from being found again
        // by the next wait.
        page.scripts.clear();
        // No TV listens on this address, so the event must say ok false, keep the address and
        // carry a non-empty error.
        PhoneConsole.bridge(activity).connectTv("127.0.0.3");
        JSONObject failed = page.awaitEvent("tvConnected", 10000);
        assertFalse(failed.getBoolean("ok"));
        assertEquals("127.0.0.3", failed.getString("ip"));
        assertFalse(failed.getString("error").isEmpty());
    }

    @Test
    public void pushInstallAndLaunchPutsThePackageAtTheToolPathAndRunsIt() throws Exception {
        TvStandIn tv = tv("127.0.0.7", "QE55Q80", "DUID-SEVEN-0001");
        // new char[20000] is all NUL characters, so replace turns it into 20000 x's, giving a
        // package far above a few bytes.
        byte[] pkg = wgt(new String(new char[20000]).replace('\0', 'x'));
        List<Integer> percents = new ArrayList<>();
        // The listener receives stage, percent and message; only the percents are kept, and the
        // last must be 100.
        String log = SdbClient.pushInstallAndLaunch("127.0.0.7", pkg, (stage, percent, message) -> percents.add(percent));

        // The package must be written under the TV's SDK tool path as tmp/TalrerenSamsung.wgt
        // before it is installed.
        assertArrayEquals(pkg, tv.files.get(TvStandIn.SDK_TOOL_PATH + "/tmp/TalrerenSamsung.wgt"));
        assertArrayEquals(pkg, tv.installed.get(SdbClient.APP_ID));
        assertTrue(tv.running.contains(SdbClient.APP_ID));
        assertTrue(log.contains("install completed"));
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
    }

    @Test
    public void anAppFromAnotherSignatureIsUninstalledAndInstalledAgain() throws Exception {
        TvStandIn tv = tv("127.0.0.7", "QE55Q80", "DUID-SEVEN-0001");
        // An installed copy with another signature must be replaced by the new bytes and the app
        // must run. A null progress listener must be accepted.
        tv.installed.put(SdbClient.APP_ID, wgt("old signature"));
        byte[] pkg = wgt("new signature");
        SdbClient.pushInstallAndLaunch("127.0.0.7", pkg, null);
        assertArrayEquals(pkg, tv.installed.get(SdbClient.APP_ID));
        assertTrue(tv.running.contains(SdbClient.APP_ID));
    }

    @Test
    public void bytesThatAreNoPackageFailWithTheTvsLog() throws Exception {
        TvStandIn tv = tv("127.0.0.7", "QE55Q80", "DUID-SEVEN-0001");
        try {
            // The exception must carry the TV's own log after a fixed prefix, and nothing may be
            // installed or run.
            SdbClient.pushInstallAndLaunch("127.0.0.7", "not a zip".getBytes(StandardCharsets.UTF_8), null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("TV kurulumu başarısız oldu:"));
            assertTrue(e.getMessage(), e.getMessage().contains("invalid package"));
        }
        assertTrue(tv.installed.isEmpty());
        assertTrue(tv.running.isEmpty());
    }

    @Test
    public void aFileLargerThanTheFreeSpaceIsRefused() throws Exception {
        TvStandIn tv = tv("127.0.0.7", "QE55Q80", "DUID-SEVEN-0001");
        // 100 bytes is less than any zip with two entries, whose headers alone exceed it. The push
        // must fail with the TV's refusal as the message and leave no file behind.
        tv.freeSpace = 100;
        try {
            SdbClient.pushInstallAndLaunch("127.0.0.7", wgt("signature"), null);
            fail();
        } catch (IOException e) {
            assertEquals("TV dosya aktarımını reddetti: No space left on device", e.getMessage());
        }
        assertTrue(tv.files.isEmpty());
    }
}
