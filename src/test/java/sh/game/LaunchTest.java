/*
 * Checks a bare launch with no splash or login played: the application object is SYApplication,
 * and the version, tip and bar views sit in the main window but stay invisible.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends GameTestBase {

    @Test
    public void launcherStartsMainActivityWithItsLayoutHidden() {
        MainActivity main = (MainActivity) host.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof SYApplication);
        for (int id : new int[]{R.id.txt_version, R.id.txt_tip, R.id.iv_bar}) {
            View view = main.findViewById(id);
            assertTrue(onScreen(main, view));
            assertEquals(View.INVISIBLE, view.getVisibility());
        }
    }
}
