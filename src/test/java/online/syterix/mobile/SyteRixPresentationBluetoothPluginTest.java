/*
 * Tests the SyteRixPresentationBluetooth plugin with PresentationHost playing the Windows side
 * over the paired COMPUTER. It covers listing paired devices, connecting with a trimmed username,
 * moving slides and ending. It also covers the link dropping on end, disconnect or pausing the
 * activity. Rejections are checked for a blank user, an unpaired address, a wrong session id, an
 * unknown action and a reply with a mismatched request id. Within one test,
 * ShadowBluetoothDevice.reset() comes before each new host.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SyteRixPresentationBluetoothPluginTest {
    private static final String PLUGIN = "SyteRixPresentationBluetooth";
    private static final String COMPUTER = "00:11:22:33:44:55";
    private final Page page = new Page();
    private final BluetoothDevice computer = page.pair(COMPUTER, "Teacher PC");

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.await(PLUGIN, method, options);
    }

    private JSONObject connect() throws Exception {
        // The padded " teacher " checks that the username is trimmed before it reaches the host.
        return call("connect", new JSONObject().put("address", COMPUTER).put("username", " teacher "));
    }

    private JSONObject command(String sessionId, String action) throws Exception {
        // Every command carries slideNumber 7, yet next still gives slide 2; only goto lands on 7.
        return call("command", new JSONObject().put("sessionId", sessionId).put("action", action).put("slideNumber", 7));
    }


    @Test
    public void listsPairedComputersWithAddressAndName() throws Exception {
        // Pairs a second device with no name.
        page.pair("66:77:88:99:AA:BB", null);
        JSONArray devices = call("pairedDevices", null).getJSONObject("data").getJSONArray("devices");
        // Devices are listed in pairing order, and the unnamed one shows its address in the name
        // field.
        assertEquals(2, devices.length());
        assertEquals(COMPUTER, devices.getJSONObject(0).getString("address"));
        assertEquals("Teacher PC", devices.getJSONObject(0).getString("name"));
        assertEquals("66:77:88:99:AA:BB", devices.getJSONObject(1).getString("name"));
    }

    @Test
    public void connectsThenMovesSlidesAndEndClosesTheLink() throws Exception {
        PresentationHost host = new PresentationHost(computer, 10);
        JSONObject session = connect().getJSONObject("data");
        assertEquals(host.sessionId, session.getString("id"));
        // The host records each request it gets; the first is the connect request, already
        // carrying the trimmed username.
        assertEquals("teacher", host.requests.get(0).getString("username"));
        // A new session reports slide 1.
        assertEquals(1, call("status", null).getJSONObject("data").getInt("slide"));
        assertEquals(2, command(host.sessionId, "next").getJSONObject("data").getInt("slide"));
        assertEquals(7, command(host.sessionId, "goto").getJSONObject("data").getInt("slide"));
        command(host.sessionId, "timer_start");
        // host.actions holds only timer_start, so next and goto are not recorded there.
        assertEquals("[timer_start]", host.actions.toString());
        assertTrue(command(host.sessionId, "end").getJSONObject("data").getBoolean("ended"));
        // After end the link is closed, and status is rejected with the disconnect message.
        assertEquals("Bluetooth disconnected. Reconnect to Windows.", Page.error(call("status", null)));
    }

    @Test
    public void opensSettingsAndDisconnectOrPauseDropsTheLink() throws Exception {
        call("openSettings", null);
        // openSettings starts the system Bluetooth settings screen and needs no host.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
        new PresentationHost(computer, 3);
        connect();
        call("disconnect", null);
        assertEquals("Bluetooth disconnected. Reconnect to Windows.", Page.error(call("status", null)));

        ShadowBluetoothDevice.reset();
        new PresentationHost(computer, 3);
        connect();
        // Pausing the activity alone drops the link.
        page.controller.pause();
        assertEquals("Bluetooth disconnected. Reconnect to Windows.", Page.error(call("status", null)));
    }

    @Test
    public void rejectsBadConnectionsCommandsAndReplies() throws Exception {
        // A blank username is rejected even though the address is paired.
        assertTrue(Page.error(call("connect", new JSONObject().put("address", COMPUTER).put("username", " "))).startsWith("Choose a paired computer"));
        // This address was never paired on this Page.
        assertEquals("Pair this computer in Bluetooth settings first.",
            Page.error(call("connect", new JSONObject().put("address", "66:77:88:99:AA:BB").put("username", "teacher"))));

        PresentationHost host = new PresentationHost(computer, 3);
        connect();
        // The session id must match the host's, so a command for another session is refused.
        assertTrue(Page.error(command("another-session", "next")).startsWith("This presentation disconnected."));
        ShadowBluetoothDevice.reset();
        host = new PresentationHost(computer, 3);
        connect();
        // reboot is not a supported action.
        assertTrue(Page.error(command(host.sessionId, "reboot")).startsWith("Unsupported presentation command."));

        ShadowBluetoothDevice.reset();
        // This host answers status requests with a different requestId, so the plugin gets a reply
        // that does not match its request.
        new PresentationHost(computer, 3) {
            @Override
            JSONObject answer(JSONObject request) throws Exception {
                JSONObject reply = super.answer(request);
                return "status".equals(request.getString("type")) ? reply.put("requestId", "another-request") : reply;
            }
        };
        connect();
        // A reply with a mismatched requestId is treated as invalid, and the user is told to
        // reconnect.
        assertEquals("Invalid Windows response. Reconnect before continuing.", Page.error(call("status", null)));
    }
}
