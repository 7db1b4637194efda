/*
 * Lets the web page drive a presentation on a paired computer over an RFCOMM link. It lists bonded
 * devices, connects and sends a hello carrying the username, then forwards status queries and a
 * fixed set of slide and game commands. Listing, connecting and every request run one at a time on
 * a single worker thread, and a scheduled timer closes the socket when a connect or an exchange
 * runs too long. The socket and session id are shared state guarded by the plugin's monitor.
 * connectionGeneration goes up on each disconnect, so a connect that started earlier cannot
 * install its socket afterwards.
 */
package online.syterix.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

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
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
    name = "SyteRixPresentationBluetooth",
    permissions = @Permission(
        alias = "connect",
        strings = Manifest.permission.BLUETOOTH_CONNECT
    )
)
public class SyteRixPresentationBluetoothPlugin extends Plugin {
    /**
     * Service record UUID that the RFCOMM socket looks up on the remote device.
     */
    private static final UUID SERVICE = UUID.fromString("7a98df36-2604-4f48-a78f-6b342f30aa11");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null while disconnected; it is replaced only under the monitor.
     */
    private BluetoothSocket socket;
    /**
     * Set only after a successful hello, and cleared together with socket.
     */
    private String sessionId;
    /**
     * Raised by every disconnectSocket; connect attempts compare it with the value they captured
     * to tell whether they were cancelled.
     */
    private int connectionGeneration;

    @PluginMethod
    public void pairedDevices(PluginCall call) { withPermission(call); }

    @PluginMethod
    public void connect(PluginCall call) { withPermission(call); }

    /**
     * Both pairedDevices and connect come through here. On API 31 and later the runtime
     * BLUETOOTH_CONNECT grant is requested first, with permissionResult as the callback; older
     * versions go straight on.
     */
    private void withPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) {
            requestPermissionForAlias("connect", call, "permissionResult");
        } else permissionResult(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        // Checked again because this method is also the permission callback, and the user may have
        // denied the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) {
            call.reject("Allow Nearby devices permission to use Bluetooth control.");
            return;
        }
        // Only connect drops the current link first; listing devices leaves it intact.
        boolean replaceExisting = "connect".equals(call.getMethodName());
        if (replaceExisting) disconnectSocket();
        int generation;
        // Read after the disconnect above, so any later disconnectSocket makes this value stale.
        synchronized (this) { generation = connectionGeneration; }
        worker.execute(() -> {
            try {
                BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                if (adapter == null) throw new IOException("Bluetooth is not available on this device.");
                if (!adapter.isEnabled()) throw new IOException("Turn on Bluetooth in phone settings first.");
                if ("pairedDevices".equals(call.getMethodName())) {
                    JSArray devices = new JSArray();
                    // The device list is built and returned in the order the adapter supplies;
                    // devices without a name are shown by address.
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        JSObject item = new JSObject();
                        item.put("address", device.getAddress());
                        item.put("name", device.getName() == null ? device.getAddress() : device.getName());
                        devices.put(item);
                    }
                    JSObject result = new JSObject();
                    result.put("devices", devices);
                    call.resolve(result);
                } else connectDevice(adapter, call, generation);
            } catch (Exception error) { call.reject(error.getMessage(), error); }
        });
    }

    private void connectDevice(BluetoothAdapter adapter, PluginCall call, int generation) throws Exception {
        String address = call.getString("address", "");
        String username = call.getString("username", "").trim();
        // The address must be a valid Bluetooth address, and the trimmed username must be 1 to 128
        // characters long.
        if (!BluetoothAdapter.checkBluetoothAddress(address) || username.isEmpty() || username.length() > 128)
            throw new IOException("Choose a paired computer and sign in to SyteRix first.");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED)
            throw new IOException("Pair this computer in Bluetooth settings first.");
        BluetoothSocket candidate = device.createRfcommSocketToServiceRecord(SERVICE);
        // If a disconnect happened after the generation was read, the new socket is closed instead
        // of replacing the current one.
        synchronized (this) {
            if (generation != connectionGeneration) {
                candidate.close();
                throw new IOException("Bluetooth connection cancelled.");
            }
            socket = candidate;
        }
        // After 12 seconds the timer closes the socket, which makes a hung connect() throw into
        // the catch below.
        ScheduledFuture<?> connectTimeout = timer.schedule(() -> closeSocket(candidate), 12, TimeUnit.SECONDS);
        try {
            candidate.connect();
            connectTimeout.cancel(false);
            JSObject hello = new JSObject();
            hello.put("type", "hello");
            hello.put("username", username);
            // The hello exchange may take up to 60 seconds, leaving time to approve the phone on
            // the computer, as the error text asks.
            JSObject response = exchange(candidate, hello, 60);
            JSObject state = JSObject.fromJSONObject(response.getJSONObject("session"));
            String id = state.getString("id", "");
            if (id.isEmpty()) throw new IOException("Windows returned an invalid presentation.");
            synchronized (this) {
                // A disconnect or a timeout during the handshake clears socket, so no session id
                // is recorded for a dropped link.
                if (socket != candidate) throw new IOException("Bluetooth connection cancelled.");
                sessionId = id;
            }
            call.resolve(state);
        } catch (Exception error) {
            closeSocket(candidate);
            throw new IOException("Could not connect. Enable Bluetooth control in SyteRix Windows and approve this phone. " + error.getMessage(), error);
        } finally { connectTimeout.cancel(false); }
    }

    @PluginMethod
    public void status(PluginCall call) { request(call, false); }

    @PluginMethod
    public void command(PluginCall call) { request(call, true); }

    /**
     * Shared by status and command. The socket and the enqueue time are captured on the calling
     * thread, so each request runs against the link that was current when it was made.
     */
    private void request(PluginCall call, boolean command) {
        BluetoothSocket current;
        long queuedAt = SystemClock.elapsedRealtime();
        synchronized (this) { current = socket; }
        worker.execute(() -> {
            try {
                String id;
                synchronized (this) {
                    // Fails if the link changed or the session was cleared while the request
                    // waited in the worker queue.
                    if (current == null || socket != current || sessionId == null) throw new IOException("Bluetooth disconnected. Reconnect to Windows.");
                    id = sessionId;
                }
                // Requests that waited too long in the queue are dropped rather than sent late.
                if (SystemClock.elapsedRealtime() - queuedAt > 2000) throw new IOException("Request expired. Check the current slide before trying again.");
                JSObject request = new JSObject();
                request.put("type", command ? "command" : "status");
                request.put("sessionId", id);
                if (command) {
                    // The page must send back the current session id, so a command aimed at an
                    // earlier connection is refused.
                    if (!id.equals(call.getString("sessionId"))) throw new IOException("This presentation disconnected.");
                    String action = call.getString("action", "");
                    // Only these action names are forwarded; any other value, including the empty
                    // default, is refused before anything is sent.
                    if (!Arrays.asList("next", "previous", "first", "last", "goto", "fullscreen", "exit_fullscreen", "end", "picker_open", "picker_pick", "picker_repeat", "picker_close", "timer_open", "timer_set", "timer_start", "timer_pause", "timer_reset", "timer_music", "timer_alarm", "timer_close", "points_open", "points_term", "points_previous", "points_next", "points_play", "points_music", "points_show_points", "points_show_tasks", "points_close", "picker_group_open", "oral_open", "oral_pick", "oral_reset_picker", "oral_reset_boxes", "oral_close", "oral_box", "oral_boxes", "oral_reveal", "oral_correct", "oral_wrong", "bingo_open", "bingo_group", "bingo_claim", "bingo_clear", "bingo_undo", "bingo_redo", "bingo_pattern", "bingo_size", "bingo_reset", "bingo_close", "treasure_open", "treasure_team", "treasure_reveal", "treasure_undo", "treasure_reset", "treasure_values", "treasure_close").contains(action))
                        throw new IOException("Unsupported presentation command.");
                    request.put("action", action);
                    // For goto, a missing slideNumber is sent as 0.
                    if ("goto".equals(action)) request.put("slideNumber", call.getInt("slideNumber", 0));
                    if (call.getObject("options") != null) request.put("options", call.getObject("options"));
                }
                // Status and command replies get a 5-second limit, and only the session object is
                // returned to the page.
                call.resolve(JSObject.fromJSONObject(exchange(current, request, 5).getJSONObject("session")));
                // After an end command, the link is closed locally once the reply has been
                // resolved.
                if (command && "end".equals(request.getString("action"))) closeSocket(current);
            } catch (Exception error) {
                // Only I/O failures drop the link. A JSON error, such as a reply without a session
                // object, rejects the call but keeps the socket.
                if (error instanceof IOException) closeSocket(current);
                call.reject(error.getMessage() + (command ? " Check the current slide before trying again." : ""), error);
            }
        });
    }

    /**
     * Stamps version 1 and a fresh random requestId on the request, writes one frame and reads one
     * frame back. The reply must carry version 1, the same requestId and ok set to true; otherwise
     * an IOException carries the reply's error text, or a default message if there is none. The
     * timer closes the socket after the given number of seconds, which unblocks a stalled read.
     */
    private JSObject exchange(BluetoothSocket current, JSObject request, int seconds) throws Exception {
        String requestId = UUID.randomUUID().toString();
        request.put("version", 1);
        request.put("requestId", requestId);
        ScheduledFuture<?> timeout = timer.schedule(() -> closeSocket(current), seconds, TimeUnit.SECONDS);
        try {
            PresentationBluetoothFrames.write(new DataOutputStream(current.getOutputStream()), request.toString());
            JSObject response = new JSObject(PresentationBluetoothFrames.read(new DataInputStream(current.getInputStream())));
            if (response.optInt("version") != 1 || !requestId.equals(response.getString("requestId")))
                throw new IOException("Invalid Windows response. Reconnect before continuing.");
            if (!response.optBoolean("ok")) throw new IOException(response.getString("error", "Windows rejected the request."));
            return response;
        } finally { timeout.cancel(false); }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) { disconnectSocket(); call.resolve(); }

    /**
     * Raises the generation and clears the socket and session under the lock, then closes the
     * socket outside it. Connects still in progress and queued requests then find that they are
     * stale.
     */
    private void disconnectSocket() {
        BluetoothSocket current = null;
        synchronized (this) {
            connectionGeneration++;
            current = socket;
            socket = null;
            sessionId = null;
        }
        if (current != null) try { current.close(); } catch (IOException ignored) {}
    }

    /**
     * Clears shared state only if the given socket is still the current one, so a late timeout on
     * an old socket cannot wipe a newer connection. The given socket is closed either way.
     */
    private void closeSocket(BluetoothSocket current) {
        if (current == null) return;
        synchronized (this) {
            if (socket == current) {
                socket = null;
                sessionId = null;
            }
        }
        try { current.close(); } catch (IOException ignored) {}
    }

    /**
     * Leaving the foreground drops the link, so the page must connect again after resuming.
     */
    @Override protected void handleOnPause() { disconnectSocket(); }

    /**
     * shutdownNow interrupts the running task and drops the queued ones; their calls are left
     * unresolved.
     */
    @Override protected void handleOnDestroy() { disconnectSocket(); worker.shutdownNow(); timer.shutdownNow(); }
}
