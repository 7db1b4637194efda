/*
 * Runs one Bluetooth RFCOMM session at a time with a paired Windows computer, either uploading an
 * attendance payload in acknowledged chunks or downloading a snapshot in requested chunks. Both
 * public calls record the current generation and pass a permission check on Android 12+, then
 * permissionResult claims the single transferring slot and hands the work to a one-thread worker.
 * Each request and reply goes through exchange, which tags it with a request id and closes the
 * socket if the reply is late. Cancel, pause and destroy bump generation and close the registered
 * socket, which ensureActive then detects.
 */
package online.syterix.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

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
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "SyteRixDataBluetooth", permissions = @Permission(alias = "connect", strings = { Manifest.permission.BLUETOOTH_CONNECT }))
public class SyteRixDataBluetoothPlugin extends Plugin {
    // Fixed RFCOMM service UUID both transfers connect to; the computer must publish a service
    // record with the same value.
    private static final UUID SERVICE = UUID.fromString("ca2c7436-2f8d-4c85-924e-e2c5fb81c6b4");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Runs the timeouts; each one only closes a socket, which makes a blocked connect, read or
    // write on the worker throw.
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    // transferring, generation and socket are read and written only under the plugin's monitor.
    private boolean transferring;
    // Bumped on every cancel so running transfers can tell they are stale.
    private int generation;
    // Socket of the running transfer; cancelTransfer or closeSocket clears it, so ensureActive
    // fails once it no longer matches.
    private BluetoothSocket socket;

    @PluginMethod
    public void receive(PluginCall call) {
        // The generation is stored in the call data so a cancel that lands while the permission
        // dialog is open makes permissionResult reject the call instead of starting it.
        synchronized (this) { call.getData().put("_syncGeneration", generation); }
        // BLUETOOTH_CONNECT is a runtime permission from Android 12 (S); requestPermissionForAlias
        // calls permissionResult back when the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) requestPermissionForAlias("connect", call, "permissionResult");
        else permissionResult(call);
    }

    @PluginMethod
    public void sendAttendance(PluginCall call) {
        synchronized (this) { call.getData().put("_syncGeneration", generation); }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) requestPermissionForAlias("connect", call, "permissionResult");
        else permissionResult(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        // Checked again because this also runs as the permission callback, after the user may have
        // denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("connect") != PermissionState.GRANTED) {
            call.reject("Allow Nearby devices permission to sync over Bluetooth.");
            return;
        }
        int current;
        synchronized (this) {
            // A differing stored generation means a cancel came after the call was made, for
            // example 0 stored and one cancel since making generation 1.
            if (call.getInt("_syncGeneration", -1) != generation) { call.reject("Bluetooth sync cancelled."); return; }
            if (transferring) { call.reject("A Bluetooth sync is already running."); return; }
            transferring = true;
            current = generation;
        }
        worker.execute(() -> {
            // The method name tells which public call started this, since both share the
            // permission callback.
            if ("sendAttendance".equals(call.getMethodName())) sendAttendanceData(call, current);
            else receiveData(call, current);
        });
    }

    private void sendAttendanceData(PluginCall call, int current) {
        ScheduledFuture<?> deadline = null;
        BluetoothSocket socket = null;
        try {
            String username = call.getString("username", "").trim();
            String address = call.getString("address", "");
            String payload = call.getString("payload", "");
            // Size is checked before the payload is parsed as JSON, so an empty or over-4 MiB
            // payload fails here.
            AttendanceUploadData data = new AttendanceUploadData(payload.getBytes(StandardCharsets.UTF_8));
            JSObject upload = new JSObject(payload);
            // The payload must name the signed-in user, compared case-insensitively after
            // trimming, and carry version 1; the address must be a valid MAC string.
            if (username.isEmpty() || username.length() > 128 || !username.equalsIgnoreCase(upload.getString("username", "").trim())
                || upload.optInt("version") != 1 || !BluetoothAdapter.checkBluetoothAddress(address))
                throw new IOException("Choose a paired computer and sign in to the same teacher account.");

            BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) throw new IOException("Turn on Bluetooth first.");
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) throw new IOException("Pair the computer in phone settings first.");

            socket = device.createRfcommSocketToServiceRecord(SERVICE);
            // The local is assigned twice, so this final copy exists for the timeout lambdas and
            // checks.
            BluetoothSocket activeSocket = socket;
            synchronized (this) {
                // A cancel between permissionResult and here has already bumped generation, so the
                // socket is never registered and the finally block closes it.
                if (generation != current) throw new IOException("Attendance export cancelled.");
                this.socket = activeSocket;
            }
            // Closing the socket unblocks any pending I/O once a time limit is hit.
            deadline = timer.schedule(() -> closeSocket(activeSocket), 180, TimeUnit.SECONDS);
            // Separate 12-second limit for connect only; it is cancelled once connect returns or
            // throws, leaving the 180-second limit for the whole session.
            ScheduledFuture<?> connection = timer.schedule(() -> closeSocket(activeSocket), 12, TimeUnit.SECONDS);
            try { activeSocket.connect(); }
            finally { connection.cancel(false); }

            JSObject begin = new JSObject().put("type", "attendance-begin").put("username", username)
                .put("bytes", data.size()).put("chunks", data.chunks()).put("sha256", data.sha256);
            String id = exchange(activeSocket, begin, 45).getString("transferId", "");
            // Only a validation: a transferId that is not a UUID throws IllegalArgumentException,
            // which the catch turns into a rejection.
            UUID.fromString(id);
            for (int index = 0; index < data.chunks(); index++) {
                // Checked before each chunk so a cancel or timeout stops the loop even if the last
                // exchange succeeded.
                ensureActive(activeSocket, current);
                JSObject chunk = new JSObject().put("type", "attendance-chunk").put("transferId", id)
                    .put("index", index).put("data", Base64.encodeToString(data.chunk(index), Base64.NO_WRAP));
                JSObject ack = exchange(activeSocket, chunk, 10);
                // The computer must acknowledge with the same transfer id and the index just sent;
                // anything else ends the upload.
                if (!id.equals(ack.getString("transferId")) || ack.getInt("index") != index)
                    throw new IOException("Invalid attendance transfer acknowledgement.");
                // Bytes sent so far, capped at the total, so the last partial chunk reports the
                // exact size rather than a full chunk multiple.
                JSObject progress = new JSObject().put("sent", Math.min(data.size(), (index + 1) * WpfDataTransfer.CHUNK_BYTES))
                    .put("total", data.size());
                notifyListeners("attendanceProgress", progress);
            }

            ensureActive(activeSocket, current);
            JSObject done = exchange(activeSocket, new JSObject().put("type", "attendance-done")
                .put("transferId", id).put("index", data.chunks()), 60);
            synchronized (this) {
                // Checking and resolving under the lock means a concurrent cancel either comes
                // first and the call is rejected, or comes after the result was delivered.
                ensureActive(activeSocket, current);
                call.resolve(new JSObject().put("result", done.getJSONObject("result")));
            }
        } catch (Exception error) {
            // Every failure, including cancellation and timeouts, rejects with the same prefix
            // followed by the underlying message.
            call.reject("Attendance export was not confirmed. Phone records were kept; retrying is safe. "
                + "Update SyteRix Windows and enable Mobile Bluetooth Sync. " + error.getMessage(), error);
        } finally {
            if (deadline != null) deadline.cancel(false);
            // The local socket is closed even if it was never registered; closeSocket ignores null
            // and only clears the field if it still holds this socket.
            closeSocket(socket);
            synchronized (this) {
                transferring = false;
            }
        }
    }

    // Mirror of the upload: after a hello the computer answers with a manifest, then each chunk is
    // requested by index and appended, and the assembled bytes are parsed as the snapshot.
    private void receiveData(PluginCall call, int current) {
        BluetoothSocket socket = null;
        ScheduledFuture<?> deadline = null;
        try {
            BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) throw new IOException("Turn on Bluetooth first.");
            String address = call.getString("address", "");
            String username = call.getString("username", "").trim();
            if (!BluetoothAdapter.checkBluetoothAddress(address) || username.isEmpty() || username.length() > 128)
                throw new IOException("Choose a paired computer and sign in first.");
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) throw new IOException("Pair the computer in phone settings first.");

            socket = device.createRfcommSocketToServiceRecord(SERVICE);
            BluetoothSocket activeSocket = socket;
            synchronized (this) {
                if (generation != current) throw new IOException("Sync cancelled.");
                this.socket = activeSocket;
            }
            // Closing the socket unblocks any pending I/O once a time limit is hit.
            deadline = timer.schedule(() -> closeSocket(activeSocket), 180, TimeUnit.SECONDS);
            ScheduledFuture<?> connection = timer.schedule(() -> closeSocket(activeSocket), 12, TimeUnit.SECONDS);
            try { activeSocket.connect(); }
            finally { connection.cancel(false); }

            JSObject hello = new JSObject().put("type", "hello").put("username", username);
            JSObject response = exchange(activeSocket, hello, 45);
            JSObject manifest = JSObject.fromJSONObject(response.getJSONObject("manifest"));
            if (!username.equalsIgnoreCase(manifest.getString("username", "").trim()))
                throw new IOException("Sign in to the same teacher account in Windows.");

            String id = manifest.getString("transferId", "");
            UUID.fromString(id);
            int bytes = manifest.getInt("bytes");
            int chunks = manifest.getInt("chunks");
            // Built from the manifest's byte count, chunk count and hash; finish() returns the
            // assembled bytes.
            WpfDataTransfer transfer = new WpfDataTransfer(bytes, chunks, manifest.getString("sha256"));
            for (int index = 0; index < chunks; index++) {
                ensureActive(activeSocket, current);
                JSObject next = new JSObject().put("type", "chunk").put("transferId", id).put("index", index);
                JSObject chunk = exchange(activeSocket, next, 10);
                if (!id.equals(chunk.getString("transferId"))) throw new IOException("WPF transfer changed.");
                // The index appended is the one in the reply, not the one requested; only the
                // transfer id is compared here.
                transfer.append(chunk.getInt("index"), Base64.decode(chunk.getString("data"), Base64.NO_WRAP));
                JSObject progress = new JSObject().put("received", Math.min(bytes, (index + 1) * WpfDataTransfer.CHUNK_BYTES))
                    .put("total", bytes);
                notifyListeners("syncProgress", progress);
            }
            byte[] data = transfer.finish();
            JSObject done = new JSObject().put("type", "done").put("transferId", id).put("index", chunks);
            // The done message is exchanged before the snapshot is parsed, so it is sent even when
            // the username check below fails.
            exchange(activeSocket, done, 10);
            JSObject snapshot = new JSObject(new String(data, StandardCharsets.UTF_8));
            if (!username.equalsIgnoreCase(snapshot.getString("username", "").trim()))
                throw new IOException("Teacher account changed.");
            synchronized (this) {
                ensureActive(activeSocket, current);
                call.resolve(new JSObject().put("snapshot", snapshot));
            }
        } catch (Exception error) {
            call.reject("Bluetooth sync failed. Enable Mobile Bluetooth Sync in Windows Settings. " + error.getMessage(), error);
        } finally {
            if (deadline != null) deadline.cancel(false);
            closeSocket(socket);
            synchronized (this) {
                transferring = false;
            }
        }
    }

    // Synchronized so socket and generation are read together; a timeout clears socket through
    // closeSocket, so timeouts fail this check as well as cancels.
    private synchronized void ensureActive(BluetoothSocket active, int current) throws IOException {
        if (socket != active || generation != current) throw new IOException("Sync cancelled or disconnected.");
    }

    // One request and one reply: the request gets version 1 and a fresh random requestId, and the
    // reply must echo both and have ok true, else its error text is thrown.
    private JSObject exchange(BluetoothSocket active, JSObject request, int seconds) throws Exception {
        String id = UUID.randomUUID().toString();
        request.put("version", 1).put("requestId", id);
        // If no reply arrives within the given seconds, the socket is closed and the blocked read
        // throws; the outer deadlines stay in force.
        ScheduledFuture<?> deadline = timer.schedule(() -> closeSocket(active), seconds, TimeUnit.SECONDS);
        try {
            DataOutputStream output = new DataOutputStream(active.getOutputStream());
            PresentationBluetoothFrames.write(output, request.toString());
            JSObject response = new JSObject(PresentationBluetoothFrames.read(new DataInputStream(active.getInputStream())));
            if (response.optInt("version") != 1 || !id.equals(response.getString("requestId")))
                throw new IOException("Invalid Windows response.");
            if (!response.optBoolean("ok")) throw new IOException(response.getString("error", "Windows rejected the sync."));
            return response;
        } finally {
            deadline.cancel(false);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        cancelTransfer();
        call.resolve();
    }

    // Bumping generation makes both a pending permission call and a running transfer fail their
    // checks; the socket is detached under the lock but closed outside it.
    private void cancelTransfer() {
        BluetoothSocket active;
        synchronized (this) {
            generation++;
            active = socket;
            socket = null;
        }
        closeSocket(active);
    }

    // The field is cleared only if it still holds this socket, so closing an old socket after a
    // timeout cannot drop a newer one; close errors are ignored.
    private void closeSocket(BluetoothSocket active) {
        if (active == null) return;
        synchronized (this) {
            if (socket == active) socket = null;
        }
        try { active.close(); } catch (IOException ignored) {}
    }

    // Leaving the app cancels any transfer in progress. A pause with none running, such as the
    // permission dialog, keeps calls waiting on the permission result.
    @Override protected void handleOnPause() {
        synchronized (this) { if (!transferring) return; }
        cancelTransfer();
    }
    // Cancels any transfer, then stops both executors; shutdownNow interrupts the worker and drops
    // pending timeouts.
    @Override protected void handleOnDestroy() {
        cancelTransfer();
        worker.shutdownNow();
        timer.shutdownNow();
    }
}
