/*
 * Exercises the SyteRixBiometrics plugin against Robolectric's biometric and keyguard shadows.
 * secureDevice sets up a usable device, and isAvailable is checked for each reason it reports.
 * authenticate is driven through the shadow prompt for a success after one failed try, a cancel
 * and a lockout error. The shadow prompt is reset between prompt sessions within one test.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyteRixBiometricsPluginTest {
    private static final String PLUGIN = "SyteRixBiometrics";
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh
     * activity and bridge.
     */
    private final Page page = new Page();
    /**
     * Lets tests set what the biometric manager reports without real hardware.
     */
    private final ShadowBiometricManager biometrics = Shadow.extract(page.activity.getSystemService(BiometricManager.class));

    /** A device with a screen lock and an enrolled biometric. */
    private void secureDevice() {
        shadowOf(page.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        biometrics.setCanAuthenticate(true);
    }

    /**
     * The prompt appears asynchronously, so this polls, pumping the looper, until the shadow holds
     * a current prompt or 10 s pass. It returns the callback id without waiting for a reply,
     * because the result only comes once the test acts on the prompt.
     */
    private String authenticate() throws Exception {
        String callbackId = page.call(PLUGIN, "authenticate", new JSONObject().put("title", "Sign in").put("subtitle", "Teacher account"));
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < end) {
            page.pump();
            Thread.sleep(5);
        }
        return callbackId;
    }

    private String reason() throws Exception {
        JSONObject data = page.await(PLUGIN, "isAvailable", null).getJSONObject("data");
        // Only for states where biometrics must be unavailable; any available result fails here.
        assertFalse(data.getBoolean("available"));
        return data.getString("reason");
    }

    @Test
    public void isAvailableOnASecureDeviceWithABiometric() throws Exception {
        secureDevice();
        JSONObject data = page.await(PLUGIN, "isAvailable", null).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("", data.getString("reason"));
    }

    @Test
    public void tellsWhyBiometricsAreNotAvailable() throws Exception {
        // A fresh Page has no secure screen lock, so the screen-lock message comes first.
        assertEquals("Set up a screen lock and fingerprint or face unlock first.", reason());
        shadowOf(page.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // Each step changes one shadow setting and keeps the earlier ones, walking the reasons for
        // no hardware, hardware temporarily unavailable and nothing enrolled in turn.
        biometrics.setCanAuthenticate(false);
        assertEquals("Biometric hardware was not found.", reason());
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
        assertEquals("Biometric hardware is temporarily unavailable.", reason());
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("Add a fingerprint or face unlock in your phone settings first.", reason());
    }

    @Test
    public void authenticatesThroughThePrompt() throws Exception {
        secureDevice();
        // The listener is registered before the prompt so the failure event is collected under its
        // own callback id.
        String listener = page.call(PLUGIN, "addListener", new JSONObject().put("eventName", "biometricFailed"));
        String callbackId = authenticate();
        assertEquals("Sign in", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        assertEquals("Teacher account", ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
        // One failed try must reach the listener but leave the authenticate call pending, so a
        // later success can still settle it.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        page.pump();
        assertEquals(1, page.replies(listener).size());
        // replies is used because reply would wait the full 10 s and then throw.
        assertTrue(page.replies(callbackId).isEmpty());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        page.pump();
        // reply removes the result from the script list, so it can be read only once.
        assertTrue(page.reply(callbackId).getJSONObject("data").getBoolean("authenticated"));
    }

    @Test
    public void rejectsOnCancelErrorOrAnUnavailableDevice() throws Exception {
        // Without a secure device, authenticate is rejected at once with the same message
        // isAvailable gives.
        assertEquals("Set up a screen lock and fingerprint or face unlock first.",
            Page.error(page.await(PLUGIN, "authenticate", null)));
        secureDevice();

        String cancelled = authenticate();
        // The negative button's listener is read by reflection from the prompt's
        // mNegativeButtonInfo field and clicked as the system would.
        Object cancel = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(cancel, "listener")).onClick(null, DialogInterface.BUTTON_NEGATIVE);
        page.pump();
        assertEquals("Biometric login was cancelled.", Page.error(page.reply(cancelled)));
        // After reply has taken the rejection, nothing more is left for that id, so a cancel
        // settles the call only once.
        assertTrue(page.replies(cancelled).isEmpty());

        // Clears the cancelled prompt so the polling in authenticate waits for the next one
        // instead of returning at once.
        ShadowBiometricPrompt.reset();
        String failed = authenticate();
        // The error string given to the prompt is passed on unchanged as the rejection message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.");
        page.pump();
        assertEquals("Too many attempts.", Page.error(page.reply(failed)));
    }
}
