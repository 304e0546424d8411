package sh.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cymetia.CymeTia;
import com.cymetia.PrivacyActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.AndroidHost;
import stubs.PlatformServer;

/** Starts each test from its own state: a new SDK instance, an emptied stand-in, the app's launch. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();

    protected PlatformServer server;
    protected PlatformServer.App app;
    protected AndroidHost host;

    @Before
    public void setUpState() throws Exception {
        Field instance = CymeTia.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CymeTia.sCachedLogoBitmap = null;
        server = PlatformServer.start();
        server.setFileRoot(cdn.getRoot());
        app = server.registerApp("YOUR_APP_ID", "YOUR_APP_KEY");
        GameVars.versionUrl = PlatformServer.BASE + "/version.json";
        GameVars.gameUrl = PlatformServer.BASE + "/game/index.html";
        GameVars.zipUrl = PlatformServer.BASE + "/zips/";
        host = new AndroidHost();
    }

    /** Launches the app and plays the splash and the privacy page (agreed) up to the game view. */
    protected MainActivity startToGame() {
        MainActivity main = (MainActivity) host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof PrivacyActivity || main.nativeAndroid != null
                || host.top() != main && !(host.top() instanceof com.cymetia.SplashActivity)));
        if (host.top() instanceof com.cymetia.SplashActivity) {
            host.advance(3000);
        }
        if (host.top() instanceof PrivacyActivity) {
            privacyBridge((PrivacyActivity) host.top()).onPrivacyAgree();
        }
        assertTrue(host.waitFor(() -> main.nativeAndroid != null));
        return main;
    }

    /** Waits until the splash started by config has its 3 s countdown scheduled. */
    protected com.cymetia.SplashActivity awaitSplash() {
        assertTrue(host.waitFor(() -> host.top() instanceof com.cymetia.SplashActivity
                && shadowOf(host.top().getMainLooper()).getNextScheduledTaskTime().toMillis() > 0));
        return (com.cymetia.SplashActivity) host.top();
    }

    protected PrivacyActivity.SdkPrivacyBridge privacyBridge(PrivacyActivity activity) {
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull(webView);
        return (PrivacyActivity.SdkPrivacyBridge) shadowOf(webView).getJavascriptInterface("SDKBridge");
    }

    /** The first view of that type below root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static boolean onScreen(Activity activity, View view) {
        return view.getRootView() == activity.getWindow().getDecorView();
    }
}
