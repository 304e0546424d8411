package sh.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaCallback;
import com.cymetia.CymeTiaWebView;
import com.cymetia.PrivacyActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        newProcess();
        server = PlatformServer.start();
        server.setFileRoot(cdn.getRoot());
        app = server.registerApp("YOUR_APP_ID", "YOUR_APP_KEY");
        GameVars.versionUrl = PlatformServer.BASE + "/version.json";
        GameVars.gameUrl = PlatformServer.BASE + "/game/index.html";
        GameVars.zipUrl = PlatformServer.BASE + "/zips/";
    }

    /** What a new start of the app finds: no SDK instance yet, and Android's part anew. */
    protected void newProcess() throws Exception {
        Field instance = CymeTia.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CymeTia.sCachedLogoBitmap = null;
        for (String name : new String[]{"currentDialog", "bottomSheetDialog", "bottomSheetTitleBar"}) {
            Field field = CymeTiaWebView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        host = new AndroidHost();
    }

    /** Launches the app and plays the splash and the privacy page (agreed) up to the game view. */
    protected MainActivity startToGame() {
        MainActivity main = (MainActivity) host.launch();
        awaitSplash();
        host.advance(3000);
        if (host.top() instanceof PrivacyActivity) {
            privacyBridge((PrivacyActivity) host.top()).onPrivacyAgree();
        }
        assertTrue(host.waitFor(() -> main.nativeAndroid != null));
        return main;
    }

    /**
     * Logs in from the game page's js_onload through the login and sub-account pages, as a user
     * whose phone is bound and who is real-named; gives back the account.
     */
    protected PlatformServer.Account loginToGame(MainActivity main) throws Exception {
        PlatformServer.Account account = server.registerAccount("alice", "secret1", "13800000001");
        account.realname = true;
        main.nativeAndroid.callFromPage("jsToNative", "{\"cmd\":\"js_onload\"}");
        CymeTiaWebView.SdkJSBridge login = awaitPage("/sdk-h5/login");
        JsonObject user = pagePost("/api/sdk/login_password",
                "{\"app_id\":\"YOUR_APP_ID\",\"account\":\"alice\",\"password\":\"secret1\"}", null);
        login.onLoginSuccess(user.get("data").toString());
        CymeTiaWebView.SdkJSBridge sub = awaitPage("/sdk-h5/sub-account");
        sub.onSubSelected(server.createSubAccount(user.getAsJsonObject("data").get("token").getAsString()).toString());
        assertTrue(host.waitFor(() -> !main.nativeAndroid.getSentMessages("nativeToJs").isEmpty()));
        return account;
    }

    /** Waits for the SDK's dialog whose WebView loaded that page; gives back its CymeTiaBridge. */
    protected CymeTiaWebView.SdkJSBridge awaitPage(String page) {
        assertTrue(page, host.waitFor(() -> pageUrl().contains(page)));
        return (CymeTiaWebView.SdkJSBridge) shadowOf(pageWebView()).getJavascriptInterface("CymeTiaBridge");
    }

    /** The page that the latest dialog's WebView loaded, or "" with no such dialog showing. */
    protected static String pageUrl() {
        WebView webView = pageWebView();
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    protected static WebView pageWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return find(dialog.getWindow().getDecorView(), WebView.class);
    }

    /** A call that a page makes to the platform itself; gives back the reply {code, msg, data}. */
    protected static JsonObject pagePost(String path, String json, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(PlatformServer.BASE + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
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

    /** The SDK's float button, a panel window of the activity, or null when none is shown. */
    protected static View floatButton(MainActivity main) {
        ShadowWindowManagerImpl wm = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) return view;
        }
        return null;
    }

    /** What the game page got last on "nativeToJs", as JSON; null before anything was sent. */
    protected static JsonObject lastToJs(MainActivity main) {
        List<String> sent = main.nativeAndroid.getSentMessages("nativeToJs");
        return sent.isEmpty() ? null : new Gson().fromJson(sent.get(sent.size() - 1), JsonObject.class);
    }

    /** Records each SDK callback as {method name, its arguments...}, still handing it on to the game. */
    protected static List<Object[]> recordCallbacks() {
        List<Object[]> calls = new ArrayList<>();
        CymeTiaCallback game = CymeTia.getInstance().getCallback();
        CymeTia.getInstance().setCallback((CymeTiaCallback) Proxy.newProxyInstance(
                CymeTiaCallback.class.getClassLoader(), new Class<?>[]{CymeTiaCallback.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) call.addAll(Arrays.asList(args));
                    calls.add(call.toArray());
                    return method.invoke(game, args);
                }));
        return calls;
    }

    protected static boolean onScreen(Activity activity, View view) {
        return view.getRootView() == activity.getWindow().getDecorView();
    }
}
