/*
 * Tests the SyteRixDataBluetooth plugin's two transfers with the paired COMPUTER, whose side is
 * played by DataSyncHost. receive pulls a JSON snapshot and sendAttendance pushes an attendance
 * payload, both in chunks, with progress events sent to listeners. It also covers cancelling a
 * running transfer, the rule that only one transfer runs at a time, and the Nearby devices prompt
 * pausing the activity mid-call. It ends with rejection of a blank user and of another teacher's
 * payload.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SyteRixDataBluetoothPluginTest {
    private static final String PLUGIN = "SyteRixDataBluetooth";
    private static final String COMPUTER = "00:11:22:33:44:55";
    /**
     * The prefix before the s's is 33 characters and the closing "} adds 2, so the snapshot is
     * 20035 bytes: two 8192-byte chunks plus 3651.
     */
    private static final String SNAPSHOT = "{\"username\":\"Teacher\",\"classes\":\"" + "s".repeat(20000) + "\"}";
    private final Page page = new Page();
    /**
     * Pairing in the field initialiser grants BLUETOOTH_CONNECT and bonds COMPUTER before each
     * test body runs.
     */
    private final BluetoothDevice computer = page.pair(COMPUTER, "Teacher PC");

    private JSONObject receive(String username) throws Exception {
        return page.await(PLUGIN, "receive", new JSONObject().put("address", COMPUTER).put("username", username));
    }

    /**
     * 10000 a's plus the JSON around them come to just over 10000 bytes, more than one 8192-byte
     * chunk and less than two, so a send takes two chunks.
     */
    private static String attendance(String teacher) throws Exception {
        return new JSONObject().put("version", 1).put("username", teacher).put("records", "a".repeat(10000)).toString();
    }

    private JSONObject sendAttendance(String payload) throws Exception {
        return page.await(PLUGIN, "sendAttendance", new JSONObject().put("address", COMPUTER).put("username", "teacher").put("payload", payload));
    }


    @Test
    public void receivesTheSnapshotInCheckedChunks() throws Exception {
        String listener = page.call(PLUGIN, "addListener", new JSONObject().put("eventName", "syncProgress"));
        // The host is created before receive is called, and the plugin connects to it as the
        // paired computer.
        new DataSyncHost(computer, SNAPSHOT);
        JSONObject snapshot = receive("teacher").getJSONObject("data").getJSONObject("snapshot");
        // Both sides go through JSONObject, so the comparison does not depend on formatting.
        assertEquals(new JSONObject(SNAPSHOT).toString(), snapshot.toString());
        List<JSONObject> progress = page.replies(listener);
        // Three events for 20035 bytes, at 8192, 16384 and 20035 received; SNAPSHOT.length()
        // equals the byte count because every character is ASCII.
        assertEquals(3, progress.size());
        assertEquals(8192, progress.get(0).getJSONObject("data").getInt("received"));
        assertEquals(SNAPSHOT.length(), progress.get(2).getJSONObject("data").getInt("received"));
    }

    @Test
    public void sendsAttendanceInChunks() throws Exception {
        String listener = page.call(PLUGIN, "addListener", new JSONObject().put("eventName", "attendanceProgress"));
        DataSyncHost host = new DataSyncHost(computer, SNAPSHOT);
        byte[] payload = attendance("Teacher").getBytes(StandardCharsets.UTF_8);
        JSONObject result = sendAttendance(attendance("Teacher")).getJSONObject("data").getJSONObject("result");
        // The host keeps the raw bytes it received, so the payload must arrive byte for byte.
        assertArrayEquals(payload, host.attendance.toByteArray());
        assertEquals(payload.length, result.getInt("bytes"));
        // The call passes "teacher" while the payload says "Teacher"; this succeeds and the
        // "Other" payload below fails, so the account check accepts a difference in case.
        assertEquals("Teacher", result.getString("username"));
        List<JSONObject> progress = page.replies(listener);
        assertEquals(2, progress.size());
        assertEquals(payload.length, progress.get(1).getJSONObject("data").getInt("sent"));
    }

    @Test
    public void cancelStopsARunningTransferAndANewOneCanStart() throws Exception {
        // Blocking connect on this shadow socket holds the first receive in its connect step, so a
        // second call can arrive while it is still running.
        ShadowBluetoothSocket socket = shadowOf(computer.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        socket.blockConnect();
        new DataSyncHost(computer, SNAPSHOT);
        String first = page.call(PLUGIN, "receive", new JSONObject().put("address", COMPUTER).put("username", "teacher"));
        // A second receive while the first is still running is refused rather than queued.
        assertEquals("A Bluetooth sync is already running.", Page.error(receive("teacher")));
        // cancel is awaited before unblocking, so the first call is already cancelled when its
        // connect returns and it rejects instead of syncing.
        page.await(PLUGIN, "cancel", null);
        socket.unblockConnect();
        // Only the prefix is checked, so the detail after it may vary.
        assertTrue(Page.error(page.reply(first)).startsWith("Bluetooth sync failed."));

        // The worker clears its running flag just after it rejects.
        Thread.sleep(200);
        // Clears the shadow devices' static state, including the blocked socket, before the second
        // transfer.
        ShadowBluetoothDevice.reset();
        new DataSyncHost(computer, SNAPSHOT);
        // Success shows that a cancelled transfer leaves nothing behind that blocks the next one.
        assertTrue(receive("teacher").getBoolean("success"));
    }

    @Test
    public void theNearbyDevicesPromptDoesNotCancelTheSync() throws Exception {
        // Denying after pairing makes receive ask for the permission while its call stays open.
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        new DataSyncHost(computer, SNAPSHOT);
        String call = page.call(PLUGIN, "receive", new JSONObject().put("address", COMPUTER).put("username", "teacher"));
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(page.activity).getLastRequestedPermission() == null && System.currentTimeMillis() < end) Thread.sleep(5);
        // The system dialog pauses the app; the user allows and the app resumes.
        page.controller.pause().resume();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        // The result is handed to the activity as the system would; the pause and resume before it
        // must not have ended the pending receive, or the reply below would be an error.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(page.reply(call).getBoolean("success"));
    }

    @Test
    public void rejectsAMissingUserAndAnotherTeachersAttendance() throws Exception {
        // A username of a single space counts as missing, so the check runs on trimmed input.
        assertTrue(Page.error(receive(" ")).endsWith("Choose a paired computer and sign in first."));
        // The payload names "Other" while the call signs in as "teacher", so the accounts differ
        // and the send is refused.
        assertTrue(Page.error(sendAttendance(attendance("Other"))).endsWith("Choose a paired computer and sign in to the same teacher account."));
    }
}
