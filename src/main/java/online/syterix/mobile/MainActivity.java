/*
 * Hosts the app's web view through the Capacitor bridge, registering five native plugins, pinning
 * the app to light mode and sending the hardware back button into the page. Each back press runs a
 * script that fires Escape, then either reports a closed overlay, steps back in browser history,
 * or loads /dashboard from a page outside the listed root paths, in that order.
 */
package online.syterix.mobile;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge that loads these plugins.
        registerPlugin(SyteRixBiometricsPlugin.class);
        registerPlugin(SyteRixPdfPlugin.class);
        registerPlugin(SyteRixPresentationBluetoothPlugin.class);
        registerPlugin(SyteRixDataBluetoothPlugin.class);
        registerPlugin(SyteRixQuizBeePlugin.class);
        // Set before super.onCreate so the activity starts in light mode instead of switching
        // after creation.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because the bridge and its web view exist only from then; it
        // returns early if either is still null.
        keepWebViewColors();

        // An enabled callback stops the system from finishing the activity on back, so every press
        // is handled by the page script.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBackInsideApp();
            }
        });
    }

    private void keepWebViewColors() {
        if (bridge == null || bridge.getWebView() == null) return;
        // Applied only on API 29 to 32, the range this check lets through for
        // WebSettings.setForceDark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            bridge.getWebView().getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
        }
    }

    private void navigateBackInsideApp() {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        // The path is lowercased before matching. For example, on /reports with no overlay and a
        // history length of 1 the script loads /dashboard, while on /login it returns 'stay'.
        String script = "(function(){" +
            "var path=(window.location&&window.location.pathname||'/').toLowerCase();" +
            "var overlay=document.querySelector('[role=\"dialog\"],[data-radix-popper-content-wrapper],[data-vaul-drawer],[data-state=\"open\"][aria-modal=\"true\"]');" +
            "var esc=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',bubbles:true});document.dispatchEvent(esc);window.dispatchEvent(esc);" +
            "if(overlay){return 'closed-overlay';}" +
            "if(window.history&&window.history.length>1){window.history.back();return 'back';}" +
            "var rootPaths=['/','/dashboard','/student','/parent','/login','/teacher-login','/student-login','/parent-login'];" +
            "if(rootPaths.indexOf(path)<0){window.location.href='/dashboard';return 'dashboard';}" +
            "return 'stay';})()";
        // evaluateJavascript is posted to the web view's thread, and the null callback means the
        // returned label is ignored.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
