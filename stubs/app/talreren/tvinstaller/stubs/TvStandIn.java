/*
 * Stand-in for a Samsung Tizen TV: an SDB server on one loopback address at port 26101 that speaks the
 * protocol as SdbClient uses it (CNXN, then OPEN / OKAY / WRTE / CLSE streams one after another) and
 * answers getduid, capability:, sync: pushes, vd_appinstall, vd_appuninstall and was_execute. It keeps the
 * pushed files, the installed packages and the running apps, so a caller can look.
 */
package app.talreren.tvinstaller.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class TvStandIn implements Closeable {
    public static final int PORT = 26101;
    public static final String SDK_TOOL_PATH = "/home/owner/share/tmp/sdk_tools";
    private static final int CNXN = 0x4e584e43;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int WRTE = 0x45545257;
    private static final int CLSE = 0x45534c43;
    private static final int MAX_PAYLOAD = 4096;

    public final String ip;
    public final String model;
    public final String duid;
    /** Pushed files by their path on the TV. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Installed packages by application id. */
    public final Map<String, byte[]> installed = new ConcurrentHashMap<>();
    public final Set<String> running = ConcurrentHashMap.newKeySet();
    /** Bytes a pushed file may have at most. */
    public volatile long freeSpace = 64L * 1024 * 1024;
    private final ServerSocket server = new ServerSocket();

    public TvStandIn(String ip, String model, String duid) throws IOException {
        this.ip = ip;
        this.model = model;
        this.duid = duid;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ip, PORT));
        startDaemon(this::acceptLoop, "tv-" + ip);
    }

    private static void startDaemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                startDaemon(() -> serve(socket), "tv-" + ip + "-connection");
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int nextId = 1;
            while (true) {
                Packet p = Packet.read(in);
                if (p.command == CNXN) {
                    send(out, CNXN, p.arg0, MAX_PAYLOAD, ("device::" + model + "\0").getBytes(StandardCharsets.UTF_8));
                } else if (p.command == OPEN) {
                    int id = nextId++;
                    send(out, OKAY, id, p.arg0, new byte[0]);
                    String service = new String(p.payload, StandardCharsets.UTF_8).replace("\0", "");
                    // The whole stream is answered before the next packet is read, so streams on
                    // one connection run strictly one after another, whereas a real SDB server
                    // serves several streams at once.
                    String answer = service.equals("sync:") ? sync(in, out, id, p.arg0) : run(service);
                    for (String line : answer.split("(?<=\n)")) {
                        if (!line.isEmpty()) {
                            // Lines go out as back-to-back WRTE packets with no wait for the
                            // phone's OKAY, whereas the ADB-style protocol sends the next WRTE
                            // only after the previous one is acknowledged.
                            send(out, WRTE, id, p.arg0, line.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    send(out, CLSE, id, p.arg0, new byte[0]);
                }
                // The phone's OKAY and CLSE packets need no answer.
            }
        } catch (IOException endOfConnection) {
            // The phone hung up.
        }
    }

    private String run(String service) {
        String[] words = service.split(" ");
        if (service.equals("capability:")) {
            return "sdk_toolpath:" + SDK_TOOL_PATH + "\n";
        }
        if (service.equals("shell:0 getduid")) {
            return duid + "\n";
        }
        if (service.startsWith("shell:0 vd_appinstall ") && words.length == 4) {
            return install(words[2], words[3]);
        }
        if (service.startsWith("shell:0 vd_appuninstall ") && words.length == 3) {
            running.remove(words[2]);
            return installed.remove(words[2]) != null ? "uninstall completed\n" : "app is not installed\n";
        }
        if (service.startsWith("shell:0 was_execute ") && words.length == 3) {
            if (!installed.containsKey(words[2])) {
                return "launch failed: app is not installed\n";
            }
            running.add(words[2]);
            return "launched\n";
        }
        // Only the services above are known, and any other shell command, which a real TV would
        // run, gets this fixed error.
        return "sh: " + service + ": command not found\n";
    }

    private String install(String appId, String path) {
        byte[] pkg = files.get(path);
        byte[] signature = pkg == null ? null : signature1(pkg);
        StringBuilder log = new StringBuilder("key[install_percent] val[0]\n");
        if (signature == null) {
            return log.append("key[end] val[fail] invalid package: ").append(path).append('\n').toString();
        }
        byte[] old = installed.get(appId);
        if (old != null && !Arrays.equals(signature1(old), signature)) {
            return log.append("key[end] val[fail] signature mismatch with the installed app\n").toString();
        }
        installed.put(appId, pkg);
        return log.append("key[install_percent] val[50]\nkey[install_percent] val[100]\ninstall completed\n")
                .toString();
    }

    /** The package's signature1.xml, or null when the bytes are no zip holding one. */
    public static byte[] signature1(byte[] pkg) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("signature1.xml")) {
                    return zip.readAllBytes();
                }
            }
        } catch (IOException notAZip) {
            // Falls through to null.
        }
        return null;
    }

    /** Reads SEND / DATA / DONE across WRTE packets, keeps the file and returns nothing more to write. */
    private String sync(DataInputStream in, OutputStream out, int id, int phoneId) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (true) {
            Packet p = Packet.read(in);
            if (p.command == CLSE) {
                return "";
            }
            if (p.command != WRTE) {
                continue;
            }
            stream.write(p.payload);
            send(out, OKAY, id, phoneId, new byte[0]);
            ByteBuffer buf = ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            String path = null;
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            while (buf.remaining() >= 8) {
                String syncId = new String(buf.array(), buf.position(), 4, StandardCharsets.US_ASCII);
                buf.position(buf.position() + 4);
                int length = buf.getInt();
                if (syncId.equals("DONE")) {
                    // freeSpace is a plain field rather than the TV's storage. A larger file gets
                    // FAIL and is not kept.
                    boolean fits = file.size() <= freeSpace;
                    if (fits) {
                        files.put(path, file.toByteArray());
                    }
                    send(out, WRTE, id, phoneId, fits ? okay() : fail("No space left on device"));
                    // A real sync service answers DONE and then waits for more requests until
                    // QUIT, but here the first DONE ends the sync and CLSE follows.
                    return "";
                }
                if (buf.remaining() < length) {
                    break;
                }
                byte[] data = new byte[length];
                buf.get(data);
                if (syncId.equals("SEND")) {
                    String spec = new String(data, StandardCharsets.UTF_8);
                    path = spec.substring(0, spec.lastIndexOf(','));
                } else {
                    file.write(data);
                }
            }
        }
    }

    private static byte[] okay() {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("OKAY".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).array();
    }

    private static byte[] fail(String reason) {
        byte[] text = reason.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("FAIL".getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text).array();
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload)
            throws IOException {
        int checksum = 0;
        for (byte b : payload) {
            checksum += b & 0xff;
        }
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum)
                .putInt(~command);
        out.write(header.array());
        out.write(payload);
        out.flush();
    }

    private static final class Packet {
        final int command;
        final int arg0;
        final byte[] payload;

        private Packet(int command, int arg0, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.payload = payload;
        }

        static Packet read(DataInputStream in) throws IOException {
            byte[] header = new byte[24];
            in.readFully(header);
            ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = buf.getInt();
            int arg0 = buf.getInt();
            // arg1, the checksum and the magic word are skipped unchecked, unlike ADB-style
            // daemons, which reject a header whose magic is not the command's complement.
            buf.getInt();
            byte[] payload = new byte[buf.getInt()];
            in.readFully(payload);
            return new Packet(command, arg0, payload);
        }
    }
}
