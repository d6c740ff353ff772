/*
 * Runs a one-shot local HTTP listener on a fixed port that takes the browser redirect of a Samsung
 * account sign-in and hands the access token, user id and email to an AuthCallback. start() binds
 * the socket and starts a daemon thread running acceptLoop, which serves one connection at a time
 * through handleClient. handleClient answers every request with a small HTML page. It calls stop()
 * and then the callback only when parseAuthData finds a token and user id and the request's state
 * parameter equals this instance's random state. The volatile running flag, set by start() and
 * stop(), ends the loop.
 */
package app.talreren.tvinstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public final class OAuthCallbackServer {
    /**
     * Must match the port in the redirect_uri of SAMSUNG_SIGNIN_URL, or the redirect would reach
     * no listener.
     */
    public static final int CALLBACK_PORT = 4794;
    public static final String SAMSUNG_SIGNIN_URL =
            "https://account.samsung.com/mobile/account/check.do?serviceID=YOUR_SERVICE_ID"
            + "&actionID=StartOAuth2&accessToken=Y&redirect_uri=http://localhost:4794/signin/callback";

    /** Samsung OAuth callback'ten elde edilen kullanıcı verileri. */
    public static final class SamsungAuthResult {
        public final String accessToken;
        public final String userId;
        public final String email;

        public SamsungAuthResult(String accessToken, String userId, String email) {
            this.accessToken = accessToken;
            this.userId = userId;
            // A null email becomes an empty string; token and user id are stored as given.
            this.email = email != null ? email.trim() : "";
        }
    }

    public interface AuthCallback {
        void onAuthSuccess(SamsungAuthResult result);
    }

    private final AuthCallback callback;
    /** Sent in the sign-in URL; only a callback that brings it back is taken. */
    public final String state = new BigInteger(130, new SecureRandom()).toString(32);
    private ServerSocket serverSocket;
    /**
     * Volatile because the accept thread reads it while start() and stop() write it from other
     * threads.
     */
    private volatile boolean running;

    public OAuthCallbackServer(AuthCallback callback) {
        this.callback = callback;
    }

    public synchronized void start() throws IOException {
        // A second start() while running does nothing, so one instance has at most one socket and
        // thread at a time; after stop() it can start again.
        if (running) return;
        // The backlog holds 5 waiting connections; if binding throws, running stays false and
        // start() can be retried.
        serverSocket = new ServerSocket(CALLBACK_PORT, 5,
                InetAddress.getByName(""));
        running = true;

        Thread thread = new Thread(this::acceptLoop, "TalrerenSamsungOAuthServer");
        // As a daemon, a thread still blocked in accept() does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (serverSocket != null) {
            // Closing the socket makes a blocked accept() throw, which is how the accept thread
            // sees stop() and leaves its loop.
            try { serverSocket.close(); } catch (IOException ignored) {}
            serverSocket = null;
        }
    }

    private void acceptLoop() {
        while (running) {
            try (Socket socket = serverSocket.accept()) {
                // A connection can still be accepted while stop() closes the socket; it is not served.
                if (!running) break;
                // A five-second read timeout stops a silent client from holding the single accept
                // thread; the timeout arrives as an IOException and the loop goes on.
                socket.setSoTimeout(5000);
                handleClient(socket);
            } catch (IOException ex) {
                // While running, a failure with one client is dropped so the next connection is
                // still served.
                if (!running) break;
            }
        }
    }

    private void handleClient(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

        String requestLine = reader.readLine();
        // A connection closed before sending any line gets no response.
        if (requestLine == null || requestLine.isEmpty()) return;

        int contentLength = 0;
        String line;
        // Headers end at the first blank line and only Content-Length is kept; e.g.
        // "Content-Length: 42" gives substring(15) " 42", which is 42. An unparsable value leaves
        // 0, so no body is read.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                try { contentLength = Integer.parseInt(line.substring(15).trim()); }
                catch (NumberFormatException ignored) {}
            }
        }

        StringBuilder body = new StringBuilder();
        // A body of 65536 or more is not read, and only the request line is searched.
        if (contentLength > 0 && contentLength < 65536) {
            char[] buf = new char[contentLength];
            int read = 0;
            // Content-Length counts UTF-8 bytes, so each char read adds its encoded length.
            int bytes = 0;
            while (bytes < contentLength) {
                // Reads one char at a time so the count stops exactly at Content-Length; e.g. a
                // 4-byte body "é=1" ends after three chars (2+1+1). Every char counts at least one
                // byte, so buf never overflows.
                int n = reader.read(buf, read, 1);
                if (n < 0) break;
                char c = buf[read++];
                bytes += c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate(c) ? 2 : 3;
            }
            body.append(buf, 0, read);
        }

        // Hem GET URL'deki hem POST body'deki parametreleri ara
        String combined = requestLine + "&" + body;
        SamsungAuthResult result = parseAuthData(combined);
        // extractParam takes the first "state=", so a state in the URL wins over one in the body;
        // a missing state gives "", which never equals the generated value.
        boolean accepted = result != null && state.equals(extractParam(combined, "state"));

        String html =
                "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{background:#0B0D12;color:#F5F7FA;font-family:-apple-system,sans-serif;"
                + "display:flex;align-items:center;justify-content:center;height:90vh;margin:0;text-align:center}"
                + ".box{padding:28px;border-radius:18px;border:1px solid rgba(242,105,31,0.4);"
                + "background:#131720}"
                + "h2{color:#F2691F;margin:0 0 8px;font-size:20px}"
                + "p{color:#9BA3B5;margin:0;font-size:14px}</style>"
                + "</head><body><div class='box'>"
                + (accepted ? "<h2>Samsung Hesab\u0131 Do\u011fruland\u0131</h2>"
                + "<p>Sertifika olu\u015fturuluyor ve TV kurulumu ba\u015flat\u0131l\u0131yor...</p>"
                : "<h2>Samsung Hesab\u0131 Do\u011frulanamad\u0131</h2>"
                + "<p>Giri\u015f bilgisi al\u0131namad\u0131. Uygulamaya d\u00f6n\u00fcp tekrar deneyin.</p>")
                + "</div></body></html>";

        byte[] htmlBytes = html.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // Content-Length is the UTF-8 byte count, not the char count, because the escaped Turkish
        // letters take two bytes each.
        String headers = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/html; charset=UTF-8\r\n"
                + "Content-Length: " + htmlBytes.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        out.write(htmlBytes);
        out.flush();

        // The page is flushed before stop() so the browser gets it. stop() runs before the
        // callback, so no later redirect is accepted. The callback runs on the accept thread,
        // which then leaves its loop.
        if (accepted && callback != null) {
            stop();
            callback.onAuthSuccess(result);
        }
    }

    /**
     * Returns null unless a non-empty token and user id are found, and also on any exception. It
     * first tries a JSON object between the first '{' and the last '}' of the fully decoded text.
     * Then it searches key=value pairs in the raw text and decodes each value after splitting, so
     * an encoded '&' stays inside its value. E.g. "GET /cb?access_token=a%2Bb&userId=7 HTTP/1.1"
     * gives token "a+b", user id "7" and email "".
     */
    public static SamsungAuthResult parseAuthData(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            // A stray percent sign leaves the text undecoded for the JSON search below.
            String decoded = raw;
            try { decoded = URLDecoder.decode(raw, "UTF-8"); } catch (IllegalArgumentException ignored) {}

            // 1. JSON formatında dene
            int jsonStart = decoded.indexOf('{');
            int jsonEnd = decoded.lastIndexOf('}');
            if (jsonStart >= 0 && jsonEnd > jsonStart) {
                String json = decoded.substring(jsonStart, jsonEnd + 1);
                try {
                    JSONObject obj = new JSONObject(json);
                    String token = obj.optString("access_token", "");
                    // userId is used first, and user_id only when the userId key is absent; the
                    // email falls back from inputEmailID to email the same way.
                    String uid = obj.optString("userId", obj.optString("user_id", ""));
                    String email = obj.optString("inputEmailID", obj.optString("email", ""));
                    if (!token.isEmpty() && !uid.isEmpty()) {
                        return new SamsungAuthResult(token, uid, email);
                    }
                } catch (Exception ignored) {}
            }

            // 2. URL encoded parametre formatında dene; her değer ayrıldıktan sonra çözülür
            String token = URLDecoder.decode(extractParam(raw, "access_token"), "UTF-8");
            String uid = URLDecoder.decode(extractParam(raw, "userId"), "UTF-8");
            if (uid.isEmpty()) uid = URLDecoder.decode(extractParam(raw, "user_id"), "UTF-8");
            // Unlike the JSON branch, the email here comes only from inputEmailID.
            String email = URLDecoder.decode(extractParam(raw, "inputEmailID"), "UTF-8");

            if (!token.isEmpty() && !uid.isEmpty()) {
                return new SamsungAuthResult(token, uid, email);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Returns the text after the first "key=", trimmed, up to the next &, space, quote,
     * apostrophe, CR or LF, or "" if the key is absent. E.g. "x?state=ab12 HTTP/1.1" with key
     * "state" gives "ab12".
     */
    private static String extractParam(String input, String key) {
        String search = key + "=";
        int start = input.indexOf(search);
        if (start < 0) return "";
        start += search.length();
        int end = input.length();
        for (int i = start; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '&' || c == ' ' || c == '"' || c == '\'' || c == '\r' || c == '\n') {
                end = i;
                break;
            }
        }
        return input.substring(start, end).trim();
    }
}
