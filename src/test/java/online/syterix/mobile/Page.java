/*
 * Shared harness for the plugin tests. It registers a WebView package so Robolectric can build
 * MainActivity, drives the main looper by hand, and collects Capacitor's replies by matching the
 * callback id inside each window.Capacitor.fromNative script. Tests post with call or await, then
 * read results with pump, reply or replies; the scripts list is the state they share. reply
 * removes the entry it returns, while replies leaves entries in place. pair builds the Bluetooth
 * state the plugin tests connect through.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's web page as the tests play it: MainActivity started by the host, plugin calls posted
 * to Capacitor's androidBridge, and every script the app runs in the WebView kept in order.
 */
final class Page {
    /**
     * Kept so tests can drive lifecycle steps such as pause and resume after setup.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    /**
     * Every script evaluated in the WebView, in order, as gathered by pump; reply takes out the
     * entries it consumes.
     */
    final List<String> scripts = new ArrayList<>();
    /**
     * Holds every device paired so far because setBondedDevices replaces the whole set on each
     * call; insertion order is the order tests expect in listings, and a device paired twice is
     * kept once.
     */
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    /**
     * Counter behind the callback ids, so ids never repeat within one Page.
     */
    private int callbacks;

    Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Registered before buildActivity so it is already in place while setup creates the bridge
        // and its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist when the next lines read them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Drains the tasks queued during startup so their scripts are in the list before any test
        // looks.
        pump();
    }

    /**
     * Turns Bluetooth on, grants Nearby devices access and pairs a device, as the user would have
     * done. A null name leaves the device unnamed.
     */
    BluetoothDevice pair(String address, String name) {
        // Every call grants the permission again, so a test that wants the permission prompt must
        // deny it after pairing, as the data sync test does.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // A null name leaves the device unnamed, and the listing tests then expect its address in
        // the name field.
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        // Passes the whole accumulated set so that earlier pairings stay bonded.
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Posts a plugin call as the page's Capacitor runtime does and returns its callback id. */
    String call(String plugin, String method, JSONObject options) throws Exception {
        // Pre-increment, so the first id is cb1.
        String callbackId = "cb" + ++callbacks;
        // A null options argument becomes an empty object, so the plugin always receives an
        // options object.
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Calls and waits for the reply: {success, data} or {success: false, error: {message}}. */
    JSONObject await(String plugin, String method, JSONObject options) throws Exception {
        return reply(call(plugin, method, options));
    }

    /** Waits up to 10 s for the first reply to the callback id that has not been read yet. */
    JSONObject reply(String callbackId) throws Exception {
        // A wall-clock deadline because plugin work may finish on background threads that pumping
        // the looper does not drive; the sleep between passes gives those threads time.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (int i = 0; i < scripts.size(); i++) {
                JSONObject reply = fromNative(scripts.get(i));
                if (reply != null && callbackId.equals(reply.optString("callbackId"))) {
                    // Removing the reply lets a later reply() on a kept callback, such as a
                    // listener, return the next event instead of this one again.
                    scripts.remove(i);
                    return reply;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to " + callbackId);
    }

    /** The message of a rejected call. */
    static String error(JSONObject reply) {
        // The whole reply is the assertion message, so an unexpected success shows its data.
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("error").optString("message");
    }

    /** The replies sent so far to a kept callback, such as a listener's events. */
    List<JSONObject> replies(String callbackId) {
        // Unlike reply, this neither waits nor removes, so it sees only what has arrived so far
        // and the same events can be read again.
        pump();
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts) {
            JSONObject reply = fromNative(script);
            if (reply != null && callbackId.equals(reply.optString("callbackId"))) found.add(reply);
        }
        return found;
    }

    /** Runs the main looper's tasks one by one, keeping each script the WebView is given. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The != compares references: a task that evaluates nothing leaves the same object and
        // adds nothing, while a newly evaluated string with equal text is a different object and
        // is kept.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // Runs one task at a time so the script each task evaluates is captured before a later
        // task replaces the last evaluated value.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last && script != null) scripts.add(script);
            last = script;
        }
    }

    private static JSONObject fromNative(String script) {
        // Replies arrive as window.Capacitor.fromNative(<json>), and the substring drops the
        // prefix and the final closing parenthesis.
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return null;
        try {
            return new JSONObject(script.substring(prefix.length(), script.length() - 1));
        } catch (Exception error) {
            // A script that starts with the prefix but does not parse is skipped like any other
            // script.
            return null;
        }
    }
}
