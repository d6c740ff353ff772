/*
 * Stand-in for the Samsung account sign-in service: turns the dialog's auth URL and the e-mail and user
 * id a user signs in with into the redirect to its redirect_uri, with a fresh random access token that it
 * remembers, so that the certificate server stand-in can tell the tokens it issued, and the URL's state.
 */
package app.talreren.tvinstaller.stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountStandIn {
    private final SecureRandom random = new SecureRandom();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    public String signIn(String authUrl, String email, String userId) {
        int at = authUrl.indexOf("redirect_uri=");
        if (at < 0) {
            throw new IllegalArgumentException("no redirect_uri in " + authUrl);
        }
        String redirect = authUrl.substring(at + "redirect_uri=".length()).split("&")[0];
        StringBuilder token = new StringBuilder();
        for (byte b : random.generateSeed(16)) {
            token.append(String.format("%02x", b));
        }
        issuedTokens.add(token.toString());
        int state = authUrl.indexOf("&state=");
        return redirect + "?access_token=" + token + "&userId=" + encode(userId) + "&inputEmailID=" + encode(email)
                + (state < 0 ? "" : "&" + authUrl.substring(state + 1).split("&")[0]);
    }

    public boolean issued(String token) {
        return issuedTokens.contains(token);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
