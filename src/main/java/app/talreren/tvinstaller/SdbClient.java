/*
 * Talks to a TV's SDB service over TCP using 24-byte little-endian ADB-style packets: a CNXN
 * handshake, then streams opened with OPEN and driven by OKAY, WRTE and CLSE, each stream keyed by
 * a local id the caller picks. Discovery tries a TCP connect to hosts 1 to 254 under the local
 * address's prefix in parallel, then opens a session to each responder to read its banner and
 * DUID. Installation uses one socket in a fixed order: handshake, capability query for the remote
 * directory, file-sync push, vd_appinstall with one uninstall-and-retry, then a launch attempt.
 * Each public operation opens and closes its own socket, and every call blocks.
 */
package app.talreren.tvinstaller;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal Samsung Tizen TV SDB (Smart Device Bridge) client.
 *
 * Samsung TVs expose SDB on TCP port 26101. This implements just enough of the
 * ADB wire protocol to: handshake (CNXN), read the DUID via a shell service,
 * push a file via the file-sync service, and run vd_appinstall.
 *
 * All methods are blocking.
 */
public final class SdbClient {

    /**
     * Every socket in this class connects to this port, and discovery treats a successful TCP
     * connect here as a candidate TV.
     */
    public static final int SDB_PORT = 26101;
    /**
     * Used as the application argument of the vd_appinstall, vd_appuninstall and was_execute shell
     * commands.
     */
    public static final String APP_ID = "TalrerenSgTV.TalrerenSamsung";
    /**
     * remoteWgtPath places this file name under the tool directory's tmp folder.
     */
    public static final String REMOTE_WGT_NAME = "TalrerenSamsung.wgt";
    /**
     * Used when the capability reply has no sdk_toolpath or one that is not absolute.
     */
    public static final String DEFAULT_SDK_TOOL_PATH = "/home/owner/share/tmp/sdk_tools";

    // ADB packet commands encoded as little-endian ASCII ("CNXN", "OPEN", "OKAY", "WRTE", "CLSE").
    private static final int CMD_CNXN = 0x4e584e43; // CNXN
    private static final int CMD_OPEN = 0x4e45504f; // OPEN
    private static final int CMD_OKAY = 0x59414b4f; // OKAY
    private static final int CMD_WRTE = 0x45545257; // WRTE
    private static final int CMD_CLSE = 0x45534c43; // CLSE

    /**
     * Sent as arg0 of our CNXN; the version in the TV's reply is never checked.
     */
    private static final int SDB_VERSION = 0x00100000;
    /**
     * Advertised as our limit in CNXN arg1 and used as the upper clamp for outgoing WRTE payloads;
     * readPacket separately accepts up to 4 MiB.
     */
    private static final int MAX_PAYLOAD = 262144;
    /**
     * Lower clamp for the outgoing WRTE size when the TV reports a smaller or zero limit.
     */
    private static final int MIN_PAYLOAD = 4096;
    /**
     * Size of each DATA record inside the sync stream, independent of packet size, because the
     * whole stream is built first and then re-split into WRTE packets.
     */
    private static final int SYNC_CHUNK = 32768;

    /**
     * Immutable result holder; banner has passed through cleanBanner and duid through
     * sanitizeDuid, and probeSingleTv may return an empty duid.
     */
    public static final class DiscoveredTv {
        public final String ip;
        public final String banner;
        public final String duid;

        public DiscoveredTv(String ip, String banner, String duid) {
            this.ip = ip;
            this.banner = banner;
            this.duid = duid;
        }
    }

    /**
     * Invoked on the calling thread; percentages use fixed bands: 45 connect, 52 to 72 push, 75 to
     * 93 install, 95 launch, 100 done.
     */
    public interface ProgressListener {
        void onProgress(String stage, int percent, String message);
    }

    /**
     * Static-only utility, so no instances are created.
     */
    private SdbClient() {
    }

    // --- Discovery ---------------------------------------------------------

    public static List<DiscoveredTv> scanSubnet(String localIp) {
        // Without a dot no prefix can be derived, so null or dotless input yields an empty list
        // instead of an exception.
        if (localIp == null || !localIp.contains(".")) {
            return Collections.emptyList();
        }
        // Keeps everything up to and including the last dot, so the scan always covers a 254-host
        // range whatever the real netmask is.
        String prefix = localIp.substring(0, localIp.lastIndexOf('.') + 1);
        // 48 threads bound concurrent connects; 253 probes at 420 ms each need about 6 rounds,
        // roughly 2.5 s, well inside the 6 s cap below.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        List<Callable<String>> tasks = new ArrayList<Callable<String>>(254);
        for (int i = 1; i <= 254; i++) {
            final String host = prefix + i;
            // The local address is skipped.
            if (host.equals(localIp)) {
                continue;
            }
            tasks.add(new Callable<String>() {
                @Override
                public String call() {
                    // A null result marks a closed or unreachable host so it is filtered out
                    // below.
                    return isPortOpen(host, 420) ? host : null;
                }
            });
        }

        List<String> openHosts = new ArrayList<String>();
        try {
            // invokeAll cancels tasks still running after 6 seconds; those futures are cancelled
            // and are skipped by the check below.
            List<Future<String>> futures = pool.invokeAll(tasks, 6, TimeUnit.SECONDS);
            for (Future<String> future : futures) {
                if (future.isDone() && !future.isCancelled()) {
                    try {
                        String host = future.get();
                        if (host != null) {
                            openHosts.add(host);
                        }
                    } catch (Exception ignored) {
                        // Skip hosts whose probe failed.
                    }
                }
            }
        } catch (InterruptedException e) {
            // If interrupted, openHosts stays empty, so the method returns an empty list after
            // restoring the interrupt flag.
            Thread.currentThread().interrupt();
        } finally {
            // shutdownNow stops any lingering probes; the pool is local and never reused.
            pool.shutdownNow();
        }

        List<DiscoveredTv> tvs = new ArrayList<DiscoveredTv>();
        for (String host : openHosts) {
            // Probes run one after another, each with a 2 s connect timeout and a 3 s read
            // timeout; hosts that do not answer the SDB handshake return null and are dropped.
            DiscoveredTv tv = probeSingleTv(host, 2000);
            if (tv != null) {
                tvs.add(tv);
            }
        }
        return tvs;
    }

    /**
     * Only a TCP connect is attempted; any IOException, including a timeout, counts as closed.
     */
    private static boolean isPortOpen(String host, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, SDB_PORT), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any failure, including a read timeout or a malformed packet, is swallowed and reported as
     * null; streams use local ids 1 and 2.
     */
    public static DiscoveredTv probeSingleTv(String host, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, SDB_PORT), timeoutMs);
            // The read timeout applies to each blocking read, so a host that accepts but never
            // replies fails inside readPacket after 3 s.
            socket.setSoTimeout(3000);

            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();

            String banner = performHandshake(input, output);
            String duidRaw = runShellCommand(input, output, 1, "0 getduid").trim();
            // The second command runs only when the first output is empty or contains an error
            // phrase; unlike connectAndReadDuid, an empty sanitized DUID is still accepted.
            String duid = sanitizeDuid(duidRaw.isEmpty() || duidRaw.contains("error") || duidRaw.contains("not found")
                    ? runShellCommand(input, output, 2, "/opt/etc/duid-gadget 2.0 2> /dev/null").trim()
                    : duidRaw);

            return new DiscoveredTv(host, cleanBanner(banner), duid);
        } catch (Exception ignored) {
            return null;
        }
    }

    // --- Connect + read DUID ----------------------------------------------

    public static DiscoveredTv connectAndReadDuid(String host) throws IOException {
        // Same sequence as probeSingleTv but with longer timeouts (4.5 s connect, 10 s read) and
        // exceptions passed to the caller.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, SDB_PORT), 4500);
            socket.setSoTimeout(10000);

            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();

            String banner = performHandshake(input, output);
            String duidRaw = runShellCommand(input, output, 1, "0 getduid").trim();
            if (duidRaw.isEmpty() || duidRaw.contains("error") || duidRaw.contains("not found")) {
                duidRaw = runShellCommand(input, output, 2, "/opt/etc/duid-gadget 2.0 2> /dev/null").trim();
            }
            String duid = sanitizeDuid(duidRaw);
            if (duid.isEmpty()) {
                // The raw output is included so the user can see what the TV returned.
                throw new IOException("TV bağlantısı kuruldu ancak DUID okunamadı (" + duidRaw + ").");
            }
            return new DiscoveredTv(host, cleanBanner(banner), duid);
        }
    }

    // --- Push + vd_appinstall ----------------------------------------------

    public static String pushInstallAndLaunch(
            String host,
            byte[] wgtBytes,
            ProgressListener listener
    ) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, SDB_PORT), 6000);
            socket.setSoTimeout(30000);

            DataInputStream input = new DataInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();

            if (listener != null) {
                listener.onProgress("connect", 45, "Samsung TV ile SDB oturumu açılıyor...");
            }

            // This handshake returns arg1 of the TV's CNXN, its maximum payload size.
            int serverMaxPayload = performHandshakeMaxPayload(input, output);
            // Clamps to the range 4096 to 262144: a TV reporting 1048576 gets 262144, one
            // reporting 1024 or 0 gets 4096.
            int maxPayload = Math.max(MIN_PAYLOAD, Math.min(MAX_PAYLOAD, serverMaxPayload));

            // Never throws; on any failure the map is empty and remoteWgtPath falls back to the
            // default directory.
            Map<String, String> capability = readCapabilities(input, output, 5);
            String remotePath = remoteWgtPath(capability);

            if (listener != null) {
                listener.onProgress("push", 52, "İmzalı Talreren paketi TV'ye aktarılıyor...");
            }

            // Each stream in this session uses a distinct local id (5, 10, 20, 21, 22, 30), so
            // late packets for an earlier stream do not match arg1 in later read loops and are
            // skipped.
            pushFileSync(input, output, 10, remotePath, wgtBytes, maxPayload, listener);

            if (listener != null) {
                listener.onProgress("install", 75, "TV üzerinde Talreren kuruluyor (vd_appinstall)...");
            }

            String installCommand = "0 vd_appinstall " + APP_ID + " " + remotePath;
            // The per-read timeout rises from 30 s to 120 s so a quiet install does not time out;
            // it stays raised for the launch command too.
            socket.setSoTimeout(120000);
            String installLog = runInstallShellCommand(input, output, 20, installCommand, listener);
            // On failure the app is uninstalled and the same command is retried once on a new
            // stream id.
            if (!isInstallOk(installLog)) {
                try {
                    runShellCommand(input, output, 21, "0 vd_appuninstall " + APP_ID);
                } catch (Exception ignored) {
                    // Uninstall failure is not fatal; the install is retried anyway.
                }
                installLog = runInstallShellCommand(input, output, 22, installCommand, listener);
            }

            // Only the log of the second attempt is checked and summarized here.
            if (!isInstallOk(installLog)) {
                throw new IOException("TV kurulumu başarısız oldu:\n" + summarizeInstallLog(installLog));
            }

            if (listener != null) {
                listener.onProgress("launch", 95, "Talreren TV ekranında başlatılıyor...");
            }
            try {
                // The launch result is not inspected; only an exception is ignored.
                runShellCommand(input, output, 30, "0 was_execute " + APP_ID);
            } catch (Exception ignored) {
                // Launch failure is not fatal.
            }

            if (listener != null) {
                listener.onProgress("done", 100, "Talreren Samsung TV'ye başarıyla kuruldu ve açıldı!");
            }
            // Returns the log of whichever install attempt succeeded.
            return installLog;
        }
    }

    // --- SDB protocol primitives ------------------------------------------

    private static String performHandshake(DataInputStream input, OutputStream output) throws IOException {
        // The TV's CNXN payload is its identity banner, decoded as UTF-8.
        SdbPacket connect = handshake(input, output);
        return new String(connect.payload, StandardCharsets.UTF_8);
    }

    private static int performHandshakeMaxPayload(DataInputStream input, OutputStream output) throws IOException {
        return handshake(input, output).arg1;
    }

    /**
     * Sends our CNXN with identity "host::" and reads up to 8 packets, discarding any that are not
     * CNXN; a read timeout on the socket ends the wait earlier with its own exception.
     */
    private static SdbPacket handshake(DataInputStream input, OutputStream output) throws IOException {
        sendPacket(output, CMD_CNXN, SDB_VERSION, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));

        // Bounding the loop keeps a chatty peer from holding the caller forever.
        for (int i = 0; i < 8; i++) {
            SdbPacket packet = readPacket(input);
            if (packet.command == CMD_CNXN) {
                return packet;
            }
        }
        throw new IOException("TV SDB el sıkışmasına (CNXN) yanıt vermedi.");
    }

    /**
     * Any one of the three marker substrings counts as success.
     */
    private static boolean isInstallOk(String installLog) {
        return installLog.contains("install completed")
                || installLog.contains("val[ok]")
                || installLog.contains("end[ok]");
    }

    private static String runShellCommand(
            DataInputStream input,
            OutputStream output,
            int localId,
            String command
    ) throws IOException {
        return new String(runService(input, output, localId, "shell:" + command), StandardCharsets.UTF_8);
    }

    /**
     * Package-private and never throws; returns an empty map when the service fails.
     */
    static Map<String, String> readCapabilities(DataInputStream input, OutputStream output, int localId) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            byte[] raw = runService(input, output, localId, "capability:");
            // When either of the first two bytes is below 32, those two bytes are treated as a
            // binary prefix and skipped before decoding.
            int offset = raw.length >= 2 && (raw[0] < 32 || raw[1] < 32) ? 2 : 0;
            String text = new String(raw, offset, raw.length - offset, StandardCharsets.UTF_8);
            // Each line is split at its first colon only, so values may contain colons; lines
            // without a colon or starting with one are ignored, and a repeated key keeps its last
            // value.
            for (String line : text.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    result.put(line.substring(0, colon).trim(), line.substring(colon + 1).replace("", "").trim());
                }
            }
        } catch (Exception ignored) {
            // Capability support is optional; fall back to the defaults.
        }
        return result;
    }

    /**
     * Example: "/opt/tools/" becomes "/opt/tools/tmp/TalrerenSamsung.wgt"; a missing or relative
     * value gives "/home/owner/share/tmp/sdk_tools/tmp/TalrerenSamsung.wgt". Only one trailing
     * slash is removed.
     */
    static String remoteWgtPath(Map<String, String> capability) {
        String toolPath = capability.get("sdk_toolpath");
        if (toolPath == null || !toolPath.startsWith("/")) {
            toolPath = DEFAULT_SDK_TOOL_PATH;
        }
        if (toolPath.endsWith("/")) {
            toolPath = toolPath.substring(0, toolPath.length() - 1);
        }
        return toolPath + "/tmp/" + REMOTE_WGT_NAME;
    }

    /**
     * Opens a stream for the named service, gathers every WRTE payload addressed to localId, and
     * returns once the TV sends CLSE; packets for other ids are discarded, and without a CLSE only
     * the socket timeout ends the loop.
     */
    private static byte[] runService(
            DataInputStream input,
            OutputStream output,
            int localId,
            String serviceName
    ) throws IOException {
        sendPacket(output, CMD_OPEN, localId, 0, (serviceName + "\0").getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
        int remoteId;

        while (true) {
            SdbPacket packet = readPacket(input);
            if (packet.command == CMD_OKAY && packet.arg1 == localId) {
                remoteId = packet.arg0;
                continue;
            }
            if (packet.command == CMD_WRTE && packet.arg1 == localId) {
                remoteId = packet.arg0;
                responseBuffer.write(packet.payload);
                // Each WRTE is acknowledged, because the peer waits for OKAY before sending the
                // next chunk.
                sendPacket(output, CMD_OKAY, localId, remoteId, new byte[0]);
                continue;
            }
            if (packet.command == CMD_CLSE && packet.arg1 == localId) {
                // Echoing CLSE with the TV's id closes our side of the stream too.
                sendPacket(output, CMD_CLSE, localId, packet.arg0, new byte[0]);
                return responseBuffer.toByteArray();
            }
        }
    }

    /**
     * Same stream loop as runService, plus parsing of install progress out of the accumulated
     * output.
     */
    private static String runInstallShellCommand(
            DataInputStream input,
            OutputStream output,
            int localId,
            String command,
            ProgressListener progressListener
    ) throws IOException {
        sendPacket(output, CMD_OPEN, localId, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
        Pattern percentPattern = Pattern.compile("key\\[install_percent\\]\\s*val\\[(\\d+)\\]");
        int remoteId;

        while (true) {
            SdbPacket packet = readPacket(input);
            if (packet.command == CMD_OKAY && packet.arg1 == localId) {
                remoteId = packet.arg0;
                continue;
            }
            if (packet.command == CMD_WRTE && packet.arg1 == localId) {
                remoteId = packet.arg0;
                responseBuffer.write(packet.payload);
                sendPacket(output, CMD_OKAY, localId, remoteId, new byte[0]);

                if (progressListener != null) {
                    // The whole buffer is re-parsed after every WRTE and the last match wins, so a
                    // marker split across two packets is found once both have arrived.
                    String partial = new String(responseBuffer.toByteArray(), StandardCharsets.UTF_8);
                    Matcher matcher = percentPattern.matcher(partial);
                    int percent = -1;
                    while (matcher.find()) {
                        try {
                            percent = Integer.parseInt(matcher.group(1));
                        } catch (NumberFormatException ignored) {
                            // Ignore malformed counters.
                        }
                    }
                    if (percent >= 0) {
                        // Maps install percent onto 75 to 93: 50 gives 75 + 9 = 84, 100 gives 93,
                        // and larger values stay at 93.
                        progressListener.onProgress("install", 75 + Math.min(18, percent * 18 / 100), "TV paket kurulumu: %" + percent);
                    }
                }
                continue;
            }
            if (packet.command == CMD_CLSE && packet.arg1 == localId) {
                sendPacket(output, CMD_CLSE, localId, packet.arg0, new byte[0]);
                return new String(responseBuffer.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Builds the whole sync stream in memory (SEND with length-prefixed path and mode, DATA
     * records, DONE with mtime), sends it as WRTE packets acknowledged one at a time, then reads
     * the sync reply.
     */
    private static void pushFileSync(
            DataInputStream input,
            OutputStream output,
            int localId,
            String remotePath,
            byte[] fileData,
            int maxPayload,
            ProgressListener progressListener
    ) throws IOException {
        sendPacket(output, CMD_OPEN, localId, 0, "sync:\0".getBytes(StandardCharsets.UTF_8));
        // The OKAY to our OPEN carries the TV's stream id, needed as arg1 of every WRTE.
        int remoteId = waitForOkay(input, localId);

        // Path and mode go as one comma-joined string, and its byte length is written before it.
        byte[] pathBytes = (remotePath + ",33204").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream syncPayload = new ByteArrayOutputStream();
        syncPayload.write(new byte[]{'S', 'E', 'N', 'D'});
        syncPayload.write(int32LE(pathBytes.length));
        syncPayload.write(pathBytes);

        int offset = 0;
        // An empty file produces no DATA records, only SEND followed by DONE.
        while (offset < fileData.length) {
            // Example: a 70000-byte file gives DATA records of 32768, 32768 and 4464 bytes.
            int chunkLen = Math.min(SYNC_CHUNK, fileData.length - offset);
            syncPayload.write(new byte[]{'D', 'A', 'T', 'A'});
            syncPayload.write(int32LE(chunkLen));
            syncPayload.write(fileData, offset, chunkLen);
            offset += chunkLen;
        }

        // Modification time is sent as seconds since the epoch, cut to 32 bits.
        int mtime = (int) (System.currentTimeMillis() / 1000L);
        syncPayload.write(new byte[]{'D', 'O', 'N', 'E'});
        syncPayload.write(int32LE(mtime));
        byte[] syncBytes = syncPayload.toByteArray();

        int sent = 0;
        while (sent < syncBytes.length) {
            // Packet boundaries ignore record boundaries, so one DATA record may span several WRTE
            // packets.
            int chunkSize = Math.min(maxPayload, syncBytes.length - sent);
            byte[] chunk = new byte[chunkSize];
            System.arraycopy(syncBytes, sent, chunk, 0, chunkSize);
            sendPacket(output, CMD_WRTE, localId, remoteId, chunk);
            // Only one packet is in flight: the next is sent after the TV's OKAY.
            waitForOkay(input, localId);
            sent += chunkSize;

            if (progressListener != null) {
                // Maps progress onto 52 to 72: halfway through the stream gives 52 + 10 = 62.
                int percent = 52 + Math.min(20, sent * 20 / Math.max(1, syncBytes.length));
                progressListener.onProgress("push", percent, "TV'ye dosya aktarılıyor...");
            }
        }

        // The reply starts with a 4-byte status; a FAIL reason is read after its 8-byte header. A
        // null reply means the stream closed first, and no error is raised.
        SdbPacket response = waitForWriteOrClose(input, output, localId, remoteId);
        if (response != null && response.payload.length >= 4) {
            String status = new String(response.payload, 0, 4, StandardCharsets.US_ASCII);
            if ("FAIL".equals(status)) {
                String reason = response.payload.length > 8
                        ? new String(response.payload, 8, response.payload.length - 8, StandardCharsets.UTF_8)
                        : "Bilinmeyen dosya aktarım hatası";
                throw new IOException("TV dosya aktarımını reddetti: " + reason);
            }
        }

        // Closes the sync stream so the TV can finish writing the file.
        sendPacket(output, CMD_CLSE, localId, remoteId, new byte[0]);
    }

    /**
     * Returns the TV's stream id from the first OKAY for localId, throws on CLSE for it, and
     * discards everything else.
     */
    private static int waitForOkay(DataInputStream input, int localId) throws IOException {
        while (true) {
            SdbPacket packet = readPacket(input);
            if (packet.command == CMD_OKAY && packet.arg1 == localId) {
                return packet.arg0;
            }
            if (packet.command == CMD_CLSE && packet.arg1 == localId) {
                throw new IOException("TV SDB akışını beklenmedik şekilde kapattı.");
            }
        }
    }

    /**
     * Returns the first WRTE for the stream after acknowledging it, or null if the stream is
     * closed first.
     */
    private static SdbPacket waitForWriteOrClose(
            DataInputStream input,
            OutputStream output,
            int localId,
            int remoteId
    ) throws IOException {
        while (true) {
            SdbPacket packet = readPacket(input);
            if (packet.command == CMD_WRTE && packet.arg1 == localId) {
                sendPacket(output, CMD_OKAY, localId, remoteId, new byte[0]);
                return packet;
            }
            if (packet.command == CMD_CLSE && packet.arg1 == localId) {
                return null;
            }
        }
    }

    /**
     * The header is six little-endian ints: command, arg0, arg1, payload length, checksum (sum of
     * unsigned bytes, so "ab" gives 97 + 98 = 195) and the command's bitwise complement.
     */
    private static void sendPacket(
            OutputStream output,
            int command,
            int arg0,
            int arg1,
            byte[] payload
    ) throws IOException {
        int checksum = 0;
        for (byte value : payload) {
            checksum += value & 0xff;
        }
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command);
        header.putInt(arg0);
        header.putInt(arg1);
        header.putInt(payload.length);
        header.putInt(checksum);
        // XOR with all ones equals the bitwise NOT of the command.
        header.putInt(command ^ 0xffffffff);
        output.write(header.array());
        if (payload.length > 0) {
            output.write(payload);
        }
        output.flush();
    }

    /**
     * readFully blocks until all 24 header bytes arrive and throws on end of stream; checksum and
     * magic are read but not verified.
     */
    private static SdbPacket readPacket(DataInputStream input) throws IOException {
        byte[] header = new byte[24];
        input.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = buffer.getInt();
        int arg0 = buffer.getInt();
        int arg1 = buffer.getInt();
        int length = buffer.getInt();
        buffer.getInt(); // checksum (ignored)
        buffer.getInt(); // magic (ignored)

        // Negative or over-4 MiB lengths are rejected before any payload buffer is allocated.
        if (length < 0 || length > 4 * 1024 * 1024) {
            throw new IOException("" + length);
        }

        byte[] payload = new byte[length];
        if (length > 0) {
            input.readFully(payload);
        }
        return new SdbPacket(command, arg0, arg1, payload);
    }

    /**
     * Decoded packet; the payload array is the one readPacket filled, never copied.
     */
    private static final class SdbPacket {
        final int command;
        final int arg0;
        final int arg1;
        final byte[] payload;

        SdbPacket(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload;
        }
    }

    /**
     * Example: 5 becomes the bytes 5, 0, 0, 0.
     */
    private static byte[] int32LE(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Null becomes empty; otherwise carriage returns are dropped and lines are scanned in order,
     * with the trimmed whole text as the fallback when no line qualifies.
     */
    private static String sanitizeDuid(String raw) {
        if (raw == null) {
            return "";
        }
        String[] lines = raw.replace("\r", "").split("\n");
        for (String line : lines) {
            String candidate = line.trim().replace("", "");
            if (candidate.matches("") || candidate.length() >= 12) {
                return candidate;
            }
        }
        return raw.replace("", "").trim();
    }

    /**
     * Turns NULs into spaces, trims, and removes a leading "device::"; null or an empty result
     * gives the default name. Example: "device::abc\0" becomes "abc".
     */
    private static String cleanBanner(String banner) {
        if (banner == null) {
            return "Samsung Tizen TV";
        }
        String cleaned = banner.replace("\0", " ").trim();
        if (cleaned.startsWith("device::")) {
            cleaned = cleaned.substring("device::".length()).trim();
        }
        return cleaned.isEmpty() ? "Samsung Tizen TV" : cleaned;
    }

    /**
     * Null or blank logs get a fixed message; otherwise the trimmed log is returned for the
     * exception text.
     */
    private static String summarizeInstallLog(String log) {
        if (log == null || log.trim().isEmpty()) {
            return "TV'den kurulum yanıtı alınamadı.";
        }
        return log.replace("", "").trim();
    }
}
