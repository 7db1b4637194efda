/*
 * Lets the Capacitor web layer ask whether biometric login can be used and why not, and show the
 * system biometric prompt, settling the call with success or a rejection message. Both calls go
 * through getAvailability, which checks the Android version and a secure lock screen, then uses
 * BiometricManager on Android 10+ or FingerprintManager on Android 9. The prompt is built and
 * shown on the UI thread, and a shared one-element flag keeps the Cancel button, error and success
 * callbacks from settling the same call twice.
 */
package online.syterix.mobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SyteRixBiometrics")
public class SyteRixBiometricsPlugin extends Plugin {
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        Availability availability = getAvailability();
        result.put("available", availability.available);
        result.put("reason", availability.reason);
        call.resolve(result);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        Availability availability = getAvailability();
        // An unavailable device gets a rejection carrying the same reason text isAvailable would
        // report, and no prompt is shown.
        if (!availability.available) { call.reject(availability.reason); return; }
        String title = call.getString("title", "SyteRix");
        String subtitle = call.getString("subtitle", "Use biometrics to continue");
        // The call stays pending after this method returns, until one of the prompt callbacks
        // below settles it.
        getActivity().runOnUiThread(() -> {
            CancellationSignal cancellationSignal = new CancellationSignal();
            // Ensures the call is settled only once across the prompt callbacks.
            boolean[] completed = new boolean[1];
            BiometricPrompt prompt = new BiometricPrompt.Builder(getActivity())
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton("Cancel", getActivity().getMainExecutor(), (dialog, which) -> {
                    cancellationSignal.cancel();
                    if (!completed[0]) {
                        completed[0] = true;
                        call.reject("Biometric login was cancelled.");
                    }
                })
                .build();
            // The callbacks run on the main executor, the same thread as the Cancel listener, so
            // the plain boolean flag needs no locking.
            prompt.authenticate(cancellationSignal, getActivity().getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (completed[0]) return;
                    completed[0] = true;
                    JSObject response = new JSObject();
                    response.put("authenticated", true);
                    call.resolve(response);
                }
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (!completed[0]) {
                        completed[0] = true;
                        call.reject(errString == null ? "Biometric login failed." : errString.toString());
                    }
                }
                @Override
                public void onAuthenticationFailed() { notifyListeners("biometricFailed", new JSObject()); }
            });
        });
    }

    private Availability getAvailability() {
        // BiometricPrompt exists from Android 9 (API 28), so older versions are reported
        // unavailable before anything else is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return new Availability(false, "Biometric login requires Android 9 or newer.");
        KeyguardManager keyguard = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Without a PIN, pattern or password the device is not secure, and biometric login is
        // refused even if sensors exist.
        if (keyguard == null || !keyguard.isDeviceSecure())
            return new Availability(false, "Set up a screen lock and fingerprint or face unlock first.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = (BiometricManager) getContext().getSystemService(Context.BIOMETRIC_SERVICE);
            if (manager == null) return new Availability(false, "Biometric hardware was not found.");
            // canAuthenticate() with no arguments is the Android 10 form; any status other than
            // success is turned into a message.
            int status = manager.canAuthenticate();
            return status == BiometricManager.BIOMETRIC_SUCCESS
                ? new Availability(true, "")
                : new Availability(false, getBiometricManagerReason(status));
        }
        // Android 9 has no BiometricManager, so availability falls back to the fingerprint feature
        // flag, detected hardware and enrolled fingerprints, in that order.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
            return new Availability(false, "Biometric hardware was not found.");
        FingerprintManager manager = getContext().getSystemService(FingerprintManager.class);
        if (manager == null || !manager.isHardwareDetected())
            return new Availability(false, "Biometric hardware was not found.");
        if (!manager.hasEnrolledFingerprints())
            return new Availability(false, "Add a fingerprint in your phone settings first.");
        return new Availability(true, "");
    }

    /**
     * Maps the three known BiometricManager error codes to user-facing text; any other status gets
     * the generic message.
     */
    private String getBiometricManagerReason(int status) {
        if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)
            return "Biometric hardware was not found.";
        if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)
            return "Biometric hardware is temporarily unavailable.";
        if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
            return "Add a fingerprint or face unlock in your phone settings first.";
        return "Biometric login is not available on this device.";
    }

    /**
     * Immutable pair of a flag and a message; the message is empty whenever available is true.
     */
    private static class Availability {
        final boolean available;
        final String reason;
        Availability(boolean available, String reason) { this.available = available; this.reason = reason; }
    }
}
