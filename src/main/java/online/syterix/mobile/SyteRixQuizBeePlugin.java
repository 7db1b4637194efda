/*
 * Joins a quiz hosted on a paired computer over RFCOMM and relays status, answer and rename
 * requests for one team. It also lists bonded devices, opens Bluetooth settings, keeps the screen
 * on and gives haptic feedback. join first disconnects, then connects on a single worker thread
 * and sends the six-digit code and the team number. Later requests are queued on the same thread
 * and are sent only while joined is set for the current socket. A lock-guarded generation counter
 * stops a join that a leave or a newer join has overtaken, and a timer closes the socket when a
 * connect or an exchange runs past 15 seconds.
 */
package online.syterix.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
    name = "SyteRixQuizBee",
    permissions = @Permission(
        alias = "connect",
        strings = Manifest.permission.BLUETOOTH_CONNECT
    )
)
public class SyteRixQuizBeePlugin extends Plugin {
    /**
     * Service record UUID that the RFCOMM socket looks up on the host.
     */
    private static final UUID SERVICE = UUID.fromString("d8cc8856-7457-4593-9ee4-ecfc303c613b");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private BluetoothSocket socket;
    /**
     * Raised by every disconnect; a join compares it with its own attempt number to tell whether
     * it was cancelled.
     */
    private int generation;
    /**
     * True only after the host accepts a join on the current socket, and cleared whenever that
     * socket is dropped.
     */
    private boolean joined;

    @PluginMethod
    public void pairedDevices(PluginCall call) {
        // On API 31 and later the BLUETOOTH_CONNECT grant is requested first, with
        // devicesPermission as the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) {
            requestPermissionForAlias("connect", call, "devicesPermission");
        } else devicesPermission(call);
    }

    @PermissionCallback
    private void devicesPermission(PluginCall call) {
        try {
            // adapter() checks the grant again, so a denied request rejects here with its message.
            List<BluetoothDevice> bonded = new ArrayList<>(adapter().getBondedDevices());
            // Computers first, then alphabetical by name.
            bonded.sort((left, right) -> {
                // Negating isComputer makes computers compare as false, which sorts first: a
                // computer against a phone gives -1, so the computer goes ahead.
                int byKind = Boolean.compare(!isComputer(left), !isComputer(right));
                return byKind != 0 ? byKind : displayName(left).compareToIgnoreCase(displayName(right));
            });
            JSArray devices = new JSArray();
            for (BluetoothDevice device : bonded) {
                JSObject item = new JSObject();
                item.put("address", device.getAddress());
                item.put("name", displayName(device));
                item.put("computer", isComputer(device));
                devices.put(item);
            }
            JSObject result = new JSObject();
            result.put("devices", devices);
            call.resolve(result);
        } catch (Exception error) { call.reject(error.getMessage()); }
    }

    private static boolean isComputer(BluetoothDevice device) {
        try {
            // A SecurityException counts the device as not a computer instead of failing the whole
            // list.
            BluetoothClass type = device.getBluetoothClass();
            return type != null && type.getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER;
        } catch (SecurityException ignored) { return false; }
    }

    private static String displayName(BluetoothDevice device) {
        try {
            String name = device.getName();
            // Null or blank names fall back to the device address.
            return name == null || name.trim().isEmpty() ? device.getAddress() : name;
        } catch (SecurityException ignored) { return device.getAddress(); }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // NEW_TASK is added because the settings screen is started from the plugin context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) { call.reject("Bluetooth settings could not be opened."); }
    }

    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // A missing or null value counts as false and clears the flag.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        setKeepScreenOn(on);
        call.resolve();
    }

    @PluginMethod
    public void buzz(PluginCall call) {
        // Feedback runs on the UI thread and is skipped without an activity; the call resolves
        // either way.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS));
        call.resolve();
    }

    private void setKeepScreenOn(boolean on) {
        if (getActivity() == null) return;
        // Window flags are changed on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /**
     * Shared by listing and joining. It fails with a readable IOException when the grant is
     * missing, no adapter exists or Bluetooth is off.
     */
    private BluetoothAdapter adapter() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED)
            throw new IOException("Allow Nearby devices access to join Quiz Bee.");
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IOException("Turn on Bluetooth and pair with the host PC.");
        return adapter;
    }

    @PluginMethod
    public void join(PluginCall call) {
        String address = call.getString("address", "");
        String code = call.getString("code", "");
        int team = call.getInt("team", 0);
        // For example, a code of "12345" or team 9 is rejected here before any Bluetooth work
        // starts.
        if (!BluetoothAdapter.checkBluetoothAddress(address) || !code.matches("[0-9]{6}") || team < 1 || team > 8) {
            call.reject("Select a paired PC and team, and enter the six-digit code.");
            return;
        }
        // disconnect raises the generation and returns it, which makes this the newest attempt; an
        // earlier join still waiting on the worker sees a mismatch.
        int attempt = disconnect();
        worker.execute(() -> {
            BluetoothSocket candidate = null;
            try {
                BluetoothDevice device = adapter().getRemoteDevice(address);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                    throw new IOException("Pair with the host PC first.");
                candidate = device.createRfcommSocketToServiceRecord(SERVICE);
                synchronized (this) {
                    if (attempt != generation) throw new IOException("Join cancelled.");
                    socket = candidate;
                }
                BluetoothSocket connecting = candidate;
                // Closing the socket after 15 seconds makes a hung connect() throw.
                ScheduledFuture<?> deadline =
                    timer.schedule(() -> close(connecting), 15, TimeUnit.SECONDS);
                // The deadline is cancelled whether connect() succeeds or throws.
                try { candidate.connect(); } finally { deadline.cancel(false); }
                JSObject request = new JSObject();
                request.put("action", "join");
                request.put("code", code);
                request.put("team", team);
                JSObject reply = exchange(candidate, request);
                // A reply with a non-null error field fails the join and closes the socket.
                if (!reply.isNull("error")) throw new IOException(reply.getString("error"));
                synchronized (this) {
                    // The socket may have been dropped during the exchange, and in that case
                    // joined is not set.
                    if (socket != candidate) throw new IOException("Join cancelled.");
                    joined = true;
                }
                call.resolve(reply);
            } catch (Exception error) {
                // candidate is still null if the failure came before the socket was created, and
                // close then returns at once.
                close(candidate);
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void status(PluginCall call) { request(call, "status"); }

    @PluginMethod
    public void answer(PluginCall call) { request(call, "answer"); }

    @PluginMethod
    public void rename(PluginCall call) {
        String name = call.getString("name", "").trim();
        // After trimming, the name must be 1 to 24 characters long with no control characters.
        if (name.isEmpty() || name.length() > 24 || name.chars().anyMatch(Character::isISOControl)) {
            call.reject("Enter a team name of 1 to 24 characters.");
            return;
        }
        request(call, "rename", name);
    }

    private void request(PluginCall call, String action) { request(call, action, null); }

    private void request(PluginCall call, String action, String name) {
        BluetoothSocket current;
        // The socket is captured only while joined; otherwise null is captured and the queued task
        // rejects.
        synchronized (this) { current = joined ? socket : null; }
        worker.execute(() -> {
            try {
                synchronized (this) {
                    // Rechecked on the worker because a leave or a failure may have run while the
                    // task was queued.
                    if (current == null || current != socket || !joined) throw new IOException("Quiz Bee disconnected.");
                }
                JSObject request = new JSObject();
                request.put("action", action);
                if ("rename".equals(action)) request.put("name", name);
                if ("answer".equals(action)) {
                    int round = call.getInt("round", 0);
                    int choice = call.getInt("choice", -1);
                    // round must be at least 1; choice must be 0 to 3. A bad answer keeps the link.
                    if (round < 1 || choice < 0 || choice > 3) { call.reject("Invalid Quiz Bee answer."); return; }
                    request.put("round", round);
                    request.put("choice", choice);
                }
                // The reply is returned as received, with no version or request id check.
                call.resolve(exchange(current, request));
            } catch (Exception error) {
                // Any failure apart from the invalid answer above closes the link.
                close(current);
                call.reject(error.getMessage());
            }
        });
    }

    /**
     * Writes one frame and reads one frame back; the 15-second timer closes the socket to unblock
     * a stalled write or read.
     */
    private JSObject exchange(BluetoothSocket current, JSObject request) throws Exception {
        ScheduledFuture<?> deadline =
            timer.schedule(() -> close(current), 15, TimeUnit.SECONDS);
        try {
            PresentationBluetoothFrames.write(new DataOutputStream(current.getOutputStream()), request.toString());
            return new JSObject(PresentationBluetoothFrames.read(new DataInputStream(current.getInputStream())));
        } finally { deadline.cancel(false); }
    }

    @PluginMethod
    public void leave(PluginCall call) { disconnect(); call.resolve(); }

    /**
     * Returns the new generation so that join can tag its attempt; the old socket is closed
     * outside the lock.
     */
    private int disconnect() {
        BluetoothSocket current;
        int attempt;
        synchronized (this) {
            attempt = ++generation;
            current = socket;
            socket = null;
            joined = false;
        }
        close(current);
        return attempt;
    }

    /**
     * Clears shared state only if the given socket is still the current one, so an old socket's
     * timeout cannot end a newer join.
     */
    private void close(BluetoothSocket current) {
        if (current == null) return;
        synchronized (this) {
            if (socket == current) { socket = null; joined = false; }
        }
        try { current.close(); } catch (IOException ignored) {}
    }

    /**
     * Leaving the foreground ends the team's link and lets the screen turn off again.
     */
    @Override protected void handleOnPause() { disconnect(); setKeepScreenOn(false); }

    @Override
    protected void handleOnDestroy() { disconnect(); setKeepScreenOn(false); worker.shutdownNow(); timer.shutdownNow(); }
}
