package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cymetia.PrivacyActivity;
import com.cymetia.SplashActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

public class StartFlowTest extends GameTestBase {

    @Test
    public void splashThenPrivacyAgreedThenInitOpensTheGameView() {
        MainActivity main = (MainActivity) host.launch();
        SplashActivity splash = awaitSplash();
        assertEquals(PlatformServer_BASE() + "/static/splash_shu.png", splash.getIntent().getStringExtra("splash_url"));

        host.advance(2900);
        assertSame(splash, host.top());
        host.advance(200);
        assertTrue(host.top() instanceof PrivacyActivity);

        privacyBridge((PrivacyActivity) host.top()).onPrivacyAgree();
        assertTrue(host.waitFor(() -> main.nativeAndroid != null));

        JsonObject init = server.requests("/api/sdk/init").get(0).body;
        assertEquals("YOUR_APP_ID", init.get("app_id").getAsString());
        assertEquals("YOUR_APP_KEY", init.get("app_key").getAsString());
        assertEquals(android.os.Build.MODEL, init.get("device_model").getAsString());
        assertSame(String.valueOf(host.top()), main, host.top());
        assertTrue(onScreen(main, main.nativeAndroid.getRootFrameLayout()));
        assertTrue(main.nativeAndroid.getGameUrl().startsWith(GameVars.gameUrl + "?v="));
    }

    private static String PlatformServer_BASE() {
        return stubs.PlatformServer.BASE;
    }
}
