/*
 * Tests the SyteRixQuizBee plugin with QuizBeeHost playing the paired computer. pairedDevices is
 * checked for its ordering and computer flag, and join, status, answer, rename and leave are run
 * through a full session. The helpers openSettings, keepScreenOn and buzz act on the activity and
 * its window. Bad codes, team numbers, names, answers and a denied Nearby devices permission are
 * each rejected with a fixed message.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SyteRixQuizBeePluginTest {
    private static final String PLUGIN = "SyteRixQuizBee";
    private static final String COMPUTER = "00:11:22:33:44:55";
    /**
     * The same message answers both a code that is not six digits and a team number out of range.
     */
    private static final String CHOOSE = "Select a paired PC and team, and enter the six-digit code.";
    private final Page page = new Page();
    private final BluetoothDevice computer = page.pair(COMPUTER, "zeta PC");

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.await(PLUGIN, method, options);
    }

    private JSONObject join(String code, int team) throws Exception {
        return call("join", new JSONObject().put("address", COMPUTER).put("code", code).put("team", team));
    }

    private static void setClass(BluetoothDevice device, int major) {
        // The class is built from the major device class alone, which is what the listing uses to
        // flag computers.
        shadowOf(device).setBluetoothClass(new BluetoothClass(major));
    }

    @Test
    public void listsComputersFirstThenByName() throws Exception {
        // Two computers, one phone, and one device with neither class nor name.
        setClass(computer, BluetoothClass.Device.Major.COMPUTER);
        setClass(page.pair("00:00:00:00:00:02", "Beta PC"), BluetoothClass.Device.Major.COMPUTER);
        setClass(page.pair("00:00:00:00:00:03", "alpha phone"), BluetoothClass.Device.Major.PHONE);
        page.pair("66:77:88:99:AA:BB", null);
        JSONArray devices = call("pairedDevices", null).getJSONObject("data").getJSONArray("devices");
        // Computers first (Beta PC, then zeta PC), then the rest by the name shown, where the
        // unnamed device shows its address and "6" sorts before "a".
        String[] names = { "Beta PC", "zeta PC", "66:77:88:99:AA:BB", "alpha phone" };
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], devices.getJSONObject(i).getString("name"));
            // The computer flag is true only for the first two entries.
            assertEquals(i < 2, devices.getJSONObject(i).getBoolean("computer"));
        }
    }

    @Test
    public void joinsThenAnswersRenamesAndLeaves() throws Exception {
        QuizBeeHost host = new QuizBeeHost(computer, "123456", 4);
        // The joined team number is echoed back.
        assertEquals(2, join("123456", 2).getJSONObject("data").getInt("team"));
        assertEquals(1, call("status", null).getJSONObject("data").getInt("round"));
        // Choice 3 for round 1 is echoed back, and the host stores it keyed by round.
        assertEquals(3, call("answer", new JSONObject().put("round", 1).put("choice", 3)).getJSONObject("data").getInt("answer"));
        // The name is trimmed before it is sent and returned.
        assertEquals("Eagles", call("rename", new JSONObject().put("name", " Eagles ")).getJSONObject("data").getString("name"));
        assertEquals(Integer.valueOf(3), host.answers.get(1));
        assertEquals("Eagles", host.name);
        call("leave", null);
        // After leave, status is rejected with the disconnect message.
        assertEquals("Quiz Bee disconnected.", Page.error(call("status", null)));
    }

    @Test
    public void opensSettingsKeepsTheScreenOnAndBuzzes() throws Exception {
        call("openSettings", null);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
        call("keepScreenOn", new JSONObject().put("on", true));
        // The window change runs on the main looper after the call replies, so the looper is
        // pumped before the flags are read.
        page.pump();
        int flags = page.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("keepScreenOn", new JSONObject().put("on", false));
        page.pump();
        flags = page.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call("buzz", null);
        page.pump();
        // buzz performs a long-press haptic on the window's decor view.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(page.activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void rejectsBadJoinsAnswersAndNames() throws Exception {
        // Five digits fail the six-digit rule.
        assertEquals(CHOOSE, Page.error(join("12345", 1)));
        // Team 9 is out of range; both joins are rejected though no host exists yet.
        assertEquals(CHOOSE, Page.error(join("123456", 9)));
        String name = "Enter a team name of 1 to 24 characters.";
        // A single space trims to an empty name, and 25 characters is one over the 24 limit.
        assertEquals(name, Page.error(call("rename", new JSONObject().put("name", " "))));
        assertEquals(name, Page.error(call("rename", new JSONObject().put("name", "x".repeat(25)))));

        new QuizBeeHost(computer, "123456", 4);
        // The host was created with 123456, so 654321 is refused.
        assertEquals("Wrong Quiz Bee code.", Page.error(join("654321", 1)));
        ShadowBluetoothDevice.reset();
        new QuizBeeHost(computer, "123456", 4);
        join("123456", 1);
        // Choice 4 is refused, and status still reports round 1 afterwards.
        assertEquals("Invalid Quiz Bee answer.", Page.error(call("answer", new JSONObject().put("round", 1).put("choice", 4))));
        assertEquals(1, call("status", null).getJSONObject("data").getInt("round"));

        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With BLUETOOTH_CONNECT denied, join is rejected with the Nearby devices message.
        assertEquals("Allow Nearby devices access to join Quiz Bee.", Page.error(join("123456", 1)));
    }
}
