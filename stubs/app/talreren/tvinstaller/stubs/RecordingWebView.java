/*
 * Stand-in for the WebView's JavaScript engine (a Robolectric shadow): Robolectric's WebView runs no
 * page, so this records every script the app evaluates, in order, and lets a caller read the
 * installer events out of them.
 */
package app.talreren.tvinstaller.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final String EVENT_CALL = "window.onTalrerenInstallerEvent(\"";

    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // A real WebView evaluates the script in its page and passes the result to callback. Here
        // nothing is evaluated, and the script is only appended to scripts in call order.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    /** The data of every event of that name that the page has been sent so far. */
    public List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts) {
            int at = script.indexOf(EVENT_CALL + name + "\", ");
            if (at >= 0) {
                String json = script.substring(at + EVENT_CALL.length() + name.length() + 3,
                        script.lastIndexOf(");"));
                try {
                    found.add(new JSONObject(json));
                } catch (Exception e) {
                    throw new IllegalStateException(script, e);
                }
            }
        }
        return found;
    }

    /** Idles the main looper until an event of that name arrives; null when none comes in time. */
    public JSONObject awaitEvent(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            List<JSONObject> found = events(name);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(20);
        }
        return null;
    }
}
