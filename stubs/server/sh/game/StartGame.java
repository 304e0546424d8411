/*
 * The program's start on this machine, where Robolectric stands in for Android: it starts the
 * platform and CDN stand-in, launches the app's launcher activity from the manifest, plays
 * Android's part (AndroidHost) and prints what the app shows and logs, and the requests that the
 * stand-in got, until the app waits for a person. Run by the README's start command, not by the tests.
 */
package sh.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import com.cymetia.PrivacyActivity;
import stubs.AndroidHost;
import stubs.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

    private static final Set<String> APP_TAGS = Set.of("CymeTia", "BaseActivity", "jsToNative",
            "CrashHandler", "SdkHemaSecureBridge_Pay", "SdkHemaSecureBridge_Role");

    private PlatformServer server;
    private int requestsShown;
    private int logsShown;

    @Test
    public void start() throws Exception {
        server = PlatformServer.start();
        server.registerApp("YOUR_APP_ID", "YOUR_APP_KEY");
        server.setFileRoot(Files.createTempDirectory("cdn").toFile());
        GameVars.versionUrl = PlatformServer.BASE + "/version.json";
        GameVars.gameUrl = PlatformServer.BASE + "/game/index.html";
        GameVars.zipUrl = PlatformServer.BASE + "/zips/";
        say("platform and CDN stand-in on " + PlatformServer.BASE);

        AndroidHost host = new AndroidHost();
        host.onScreen = this::say;
        Activity main = host.launch();
        showScreen(host.top());
        for (int second = 0; second < 30 && !(host.top() instanceof PrivacyActivity); second++) {
            host.advance(1000);
            showScreen(host.top());
        }
        if (host.top() instanceof PrivacyActivity) {
            say("waiting for a person: the privacy page asks to agree or reject");
        } else if (host.top() == main) {
            say("the app stayed on " + main.getClass().getName());
        }
    }

    private void showScreen(Activity top) {
        for (PlatformServer.Request r : server.allRequests().subList(requestsShown, server.allRequests().size())) {
            say("stand-in got " + r.path + " " + r.body);
        }
        requestsShown = server.allRequests().size();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            if (APP_TAGS.contains(item.tag)) say("log " + item.tag + ": " + item.msg);
        }
        logsShown = logs.size();
        if (top == null) return;
        StringBuilder screen = new StringBuilder();
        describe(top.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) describe(dialog.getWindow().getDecorView(), screen);
        say("screen " + top.getClass().getSimpleName() + ":" + screen);
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof WebView) {
            out.append(" [page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    private void say(String line) {
        System.out.println("[start] " + line);
    }
}
