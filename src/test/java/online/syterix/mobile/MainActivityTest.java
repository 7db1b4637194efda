/*
 * Starts MainActivity under Robolectric through Page and checks its startup state and back
 * handling. All five plugins must be registered with the bridge and light mode forced. A system
 * back press must become a script run in the WebView instead of closing the activity.
 */
package online.syterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFivePluginsInLightMode() {
        Page page = new Page();
        assertNotNull(page.webView);
        // getPlugin gives null for a name that is not registered, and the name is the assertion
        // message, so a failure shows which plugin is missing.
        for (String name : new String[] { "SyteRixBiometrics", "SyteRixPdf", "SyteRixPresentationBluetooth", "SyteRixDataBluetooth", "SyteRixQuizBee" })
            assertNotNull(name, page.activity.getBridge().getPlugin(name));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backRunsTheInPageNavigationAndKeepsTheActivity() {
        Page page = new Page();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // The back handler's work reaches the WebView through the main looper, so pump must run
        // before the script list is read.
        page.pump();
        // The newest script is taken because scripts run during startup are still in the list.
        String script = page.scripts.get(page.scripts.size() - 1);
        assertTrue(script.contains("key:'Escape'"));
        assertTrue(script.contains("window.history.back()"));
        assertTrue(script.contains("window.location.href='/dashboard'"));
        // The script carries an Escape key event, a history back and a jump to /dashboard, and the
        // activity itself stays open.
        assertFalse(page.activity.isFinishing());
    }
}
