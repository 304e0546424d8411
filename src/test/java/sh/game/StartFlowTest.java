/*
 * Covers the start from launch to game view: splash, privacy page, SDK init and the game WebView,
 * plus a rejected privacy page, refused init and an unreachable platform. Time is driven with
 * host.advance against the splash's 3 s countdown, and the privacy page is answered through its
 * JavaScript bridge. Between launches, newProcess clears the SDK's static state while the
 * platform's recorded requests and what the app stored stay, which lets the agreed-once case be
 * seen.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cymetia.PrivacyActivity;
import com.cymetia.SplashActivity;
import com.google.gson.JsonObject;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PlatformServer;

public class StartFlowTest extends GameTestBase {

    @Test
    public void splashThenPrivacyAgreedThenInitOpensTheGameView() {
        MainActivity main = (MainActivity) host.launch();
        SplashActivity splash = awaitSplash();
        assertEquals(PlatformServer.BASE + "/static/splash_shu.png", splash.getIntent().getStringExtra("splash_url"));

        // At 2900 ms the splash is still on top; 200 ms more passes the 3 s mark, and the privacy
        // page follows.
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
        assertSame(main, host.top());
        assertTrue(onScreen(main, main.nativeAndroid.getRootFrameLayout()));
        // The game URL is gameUrl followed by a ?v= query.
        assertTrue(main.nativeAndroid.getGameUrl().startsWith(GameVars.gameUrl + "?v="));
    }

    @Test
    public void privacyRejectedKeepsTheLayoutAndAgreedOnceIsNotAskedAgain() throws Exception {
        MainActivity main = (MainActivity) host.launch();
        awaitSplash();
        host.advance(3000);
        // Recording starts after the splash, so only the reject's calls are seen: onProtocolEnd
        // false, then onInitFinished -1.
        List<Object[]> calls = recordCallbacks();
        privacyBridge((PrivacyActivity) host.top()).onPrivacyReject();
        host.advance(500);
        assertEquals(Arrays.asList("onProtocolEnd false", "onInitFinished -1"), named(calls));
        assertTrue(server.requests("/api/sdk/init").isEmpty());
        assertNull(main.nativeAndroid);
        assertTrue(onScreen(main, main.findViewById(R.id.txt_version)));

        // startToGame agrees once. After newProcess, the next launch skips the privacy page, and
        // init has been called twice in all, once for each agreed start.
        startToGame();
        newProcess();
        MainActivity next = (MainActivity) host.launch();
        awaitSplash();
        host.advance(3000);
        assertFalse(host.top() instanceof PrivacyActivity);
        assertTrue(host.waitFor(() -> next.nativeAndroid != null));
        assertEquals(2, server.requests("/api/sdk/init").size());
    }

    @Test
    public void aStalledSplashImageStillEndsTheSplash() {
        // stallFiles keeps the splash image from arriving, so the countdown alone must move on to
        // the privacy page.
        server.stallFiles = true;
        host.launch();
        awaitSplash();
        host.advance(3000);
        assertTrue(host.top() instanceof PrivacyActivity);
    }

    @Test
    public void refusedInitAndUnreachablePlatformOpenNoGame() throws Exception {
        // Registering the app again with another key makes the platform refuse init, which shows
        // as onInitFinished 1002.
        server.registerApp("YOUR_APP_ID", "another key");
        MainActivity main = (MainActivity) host.launch();
        awaitSplash();
        host.advance(3000);
        List<Object[]> calls = recordCallbacks();
        privacyBridge((PrivacyActivity) host.top()).onPrivacyAgree();
        assertTrue(host.waitFor(() -> named(calls).contains("onInitFinished 1002")));
        assertNull(main.nativeAndroid);

        // With the platform stopped, a new process stays on MainActivity after 1 s and opens no
        // game view.
        PlatformServer.stop();
        newProcess();
        MainActivity unreachable = (MainActivity) host.launch();
        host.advance(1000);
        assertSame(unreachable, host.top());
        assertNull(unreachable.nativeAndroid);
    }

    @Test
    public void channelAndGuildSettingsReachInitAndInitsIdsAboveZeroWin() throws Exception {
        // guildId 56, set on the platform's app, replaces init's 12 in the login URL, while
        // channel 7 and promote org 34 come from init.
        app.guildId = 56;
        MainActivity main = startToGame();
        JsonObject init = server.requests("/api/sdk/init").get(0).body;
        assertEquals(7, init.get("channel_id").getAsInt());
        assertEquals(12, init.get("guild_id").getAsInt());
        assertEquals(34, init.get("promote_org_id").getAsInt());

        main.nativeAndroid.callFromPage("jsToNative", "{\"cmd\":\"js_onload\"}");
        awaitPage("/sdk-h5/login");
        assertTrue(pageUrl(), pageUrl().contains("channel_id=7&guild_id=56&promote_org_id=34&"));
    }

    @Test
    public void theBridgeSplashCountsDownWhenItsImageNeverArrives() throws Exception {
        // The bound socket never accepts, so the image request hangs; the countdown must still be
        // scheduled, and waitFor gets a larger limit of 15.
        try (ServerSocket silent = new ServerSocket(0)) {
            Robolectric.buildActivity(SdkHemaSecureBridge_SplashActivity.class, new Intent()
                    .putExtra("splash_url", "http://127.0.0.1:" + silent.getLocalPort() + "/splash.png")).setup();
            assertTrue(host.waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0, 15));
        }
    }

    /** Each call as its method name and first argument. */
    private static List<String> named(List<Object[]> calls) {
        // For example, {"onInitFinished", -1} becomes "onInitFinished -1", and a call without
        // arguments keeps just its name.
        List<String> names = new ArrayList<>();
        for (Object[] call : calls) names.add(call[0] + (call.length > 1 ? " " + call[1] : ""));
        return names;
    }
}
