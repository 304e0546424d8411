/*
 * Robolectric tests that drive the account flow from start to end against a stub platform server.
 * The game page sends js_onload, native code checks a stored token or opens the login page, and H5
 * SDK pages (login, bind-phone, realname, sub-account, popup, settings) follow in turn. The final
 * js_login message delivers the sub-account token to the game. Because ApiClient answers
 * asynchronously, the helpers poll host.waitFor for log lines, sent messages or API replies. The
 * tests use server, host and app from GameTestBase.
 */
package sh.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaWebView;
import com.cymetia.PrivacyActivity;
import com.cymetia.internal.ApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.PlatformServer;

public class AccountFlowTest extends GameTestBase {

    /**
     * The message the game page sends once it has loaded; it starts the token check or opens the
     * login page.
     */
    private static final String ONLOAD = "{\"cmd\":\"js_onload\"}";
    /**
     * awaitLogin counts this log message to detect each completed login.
     */
    private static final String LOGGED_IN = "登录成功完成";

    @Test
    public void newUserBindsPhoneAndRealnameThenTheSubTokenReachesTheGame() throws Exception {
        MainActivity main = startToGame();
        // An account with an empty phone must pass through bind-phone and realname before it
        // reaches sub-account.
        PlatformServer.Account account = server.registerAccount("bob", "pw", "");
        main.nativeAndroid.callFromPage("jsToNative", ONLOAD);
        // js_onload puts a loading ImageView on screen, and the final js_login removes it.
        assertNotNull(find(main.getWindow().getDecorView(), ImageView.class));
        // signIn posts to the server directly, as the H5 login page would, and the raw data object
        // is then handed to the page bridge.
        JsonObject user = signIn("bob");
        String token = user.get("token").getAsString();

        awaitPage("/sdk-h5/login").onLoginSuccess(user.toString());
        CymeTiaWebView.SdkJSBridge bind = awaitPage("/sdk-h5/bind-phone");
        // After the token is stored and the login is logged exactly once, user_info is requested
        // with that token.
        assertEquals(token, CymeTia.getInstance().getToken());
        assertEquals(1, logs(LOGGED_IN));
        assertEquals(token, server.requests("/api/sdk/user_info").get(0).token);
        bind.onBindPhoneDone();
        awaitPage("/sdk-h5/realname").onRealnameDone();
        JsonObject sub = server.createSubAccount(token);
        awaitPage("/sdk-h5/sub-account").onSubSelected(sub.toString());

        // The game receives the sub token, not the account token, as body.token, and the account
        // id as uid.
        JsonObject body = awaitSent(main, "js_login").getAsJsonObject("body");
        assertEquals(sub.get("sub_token"), body.get("token"));
        assertEquals(account.accountId, body.get("uid").getAsString());
        assertNull(find(main.getWindow().getDecorView(), ImageView.class));
    }

    @Test
    public void maskedPhoneBindsFirstAndABoundPhoneGoesStraightToRealname() throws Exception {
        MainActivity main = startToGame();
        // A phone containing asterisks counts as unbound and leads to bind-phone; a full number
        // goes straight to realname.
        server.registerAccount("masked", "pw", "138****0001");
        server.registerAccount("phone", "pw", "13800000002");
        main.nativeAndroid.callFromPage("jsToNative", ONLOAD);
        CymeTiaWebView.SdkJSBridge login = awaitPage("/sdk-h5/login");

        login.onLoginSuccess(signIn("masked").toString());
        awaitPage("/sdk-h5/bind-phone");
        login.onLoginSuccess(signIn("phone").toString());
        awaitPage("/sdk-h5/realname");
    }

    @Test
    public void acceptedStoredTokenShowsWelcomeBackThenGoesOnAfterThreeSeconds() throws Exception {
        MainActivity main = startToGame();
        // Because the phone is bound and realname is true, nothing is left to complete, so after
        // the tip the flow goes straight to sub-account.
        server.registerAccount("named", "pw", "13800000001").realname = true;
        awaitLogin(() -> CymeTia.getInstance().loginPassword("named", "pw"));
        String token = CymeTia.getInstance().getToken();
        // awaitTip sends js_onload, which checks the stored token through check_token.
        Dialog tip = awaitTip(main);
        assertEquals(token, server.requests("/api/sdk/check_token").get(0).token);
        assertNotNull(text(tip, "欢迎回来"));

        // The welcome-back tip lasts 3000 ms: at 2900 ms it is still showing and user_info has not
        // been requested, and 100 ms later it closes.
        host.advance(2900);
        assertTrue(tip.isShowing());
        assertTrue(server.requests("/api/sdk/user_info").isEmpty());
        host.advance(100);
        assertFalse(tip.isShowing());
        awaitPage("/sdk-h5/sub-account").onSubSelected(server.createSubAccount(token).toString());
        awaitSent(main, "js_login");
    }

    @Test
    public void refusedTokenOrSwitchAccountOpensTheLoginPage() throws Exception {
        MainActivity main = startToGame();
        CymeTia sdk = CymeTia.getInstance();
        server.registerAccount("named", "pw", "13800000001");
        awaitLogin(() -> sdk.loginPassword("named", "pw"));
        // Logging out through the page API invalidates the token on the server, so check_token
        // refuses it and the login page opens.
        pagePost("/api/sdk/logout", "{}", sdk.getToken());
        main.nativeAndroid.callFromPage("jsToNative", ONLOAD);
        awaitPage("/sdk-h5/login").closeWebView();
        assertEquals(sdk.getToken(), server.requests("/api/sdk/check_token").get(0).token);
        assertTrue(host.waitFor(() -> pageWebView() == null));

        awaitLogin(() -> sdk.loginPassword("named", "pw"));
        Dialog tip = awaitTip(main);
        // Pressing 切换账号 closes the tip, clears the stored token and opens a login page with no
        // token= in its URL; user_info is still never requested after 3000 ms.
        text(tip, "切换账号").performClick();
        assertFalse(tip.isShowing());
        assertNull(sdk.getToken());
        awaitPage("/sdk-h5/login");
        assertFalse(pageUrl().contains("token="));
        host.advance(3000);
        assertFalse(host.waitFor(() -> !server.requests("/api/sdk/user_info").isEmpty(), 1));
    }

    @Test
    public void afterLoginTheNoticePopupAndTheFloatButtonsUserCentreWork() throws Exception {
        MainActivity main = startToGame();
        loginToGame(main);
        // The first round waits for the popup that opens by itself after login (&auto=1); the
        // second opens it through showGamePopupPage (&auto=0). onPopupReady(false) reports no
        // content, and the page closes.
        for (String auto : new String[]{"&auto=1", "&auto=0"}) {
            if (auto.endsWith("0")) CymeTia.getInstance().showGamePopupPage();
            host.advance(300);
            CymeTiaWebView.SdkJSBridge popup = awaitPage("/sdk-h5/game-popup");
            assertTrue(pageUrl().contains(auto));
            popup.onPopupReady(false);
            assertTrue(host.waitFor(() -> pageWebView() == null));
        }

        // The float button opens a settings sheet whose 客服 and 福利 entries switch the page URL to
        // service and welfare.
        floatButton(main).performClick();
        host.pump();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(pageUrl().contains("/sdk-h5/settings?"));
        text(sheet, "客服").performClick();
        assertTrue(pageUrl().contains("/sdk-h5/service?"));
        text(sheet, "福利").performClick();
        assertTrue(pageUrl().contains("/sdk-h5/welfare?"));
        WebView centre = pageWebView();
        // The user-centre WebView refuses mixed content, overrides URLs outside
        // PlatformServer.BASE and keeps loading platform URLs itself.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, centre.getSettings().getMixedContentMode());
        assertTrue(shadowOf(centre).getWebViewClient().shouldOverrideUrlLoading(centre, "http://example.com/"));
        assertFalse(shadowOf(centre).getWebViewClient().shouldOverrideUrlLoading(centre, PlatformServer.BASE + "/x"));
        // call invokes public no-argument methods on the object registered as CymeTiaBridge
        // through reflection.
        Object bridge = shadowOf(pageWebView()).getJavascriptInterface("CymeTiaBridge");
        call(bridge, "openRecharge");
        assertTrue(host.waitFor(() -> pageUrl().contains("/sdk-h5/recharge?")));

        // After close, the sheet and the float button are gone, a login page without a token
        // opens, and the game receives js_reload.
        call(bridge, "close");
        awaitPage("/sdk-h5/login");
        assertFalse(sheet.isShowing());
        assertFalse(pageUrl().contains("token="));
        assertNull(floatButton(main));
        awaitSent(main, "js_reload");
    }

    @Test
    public void disabledFloatButtonStaysHiddenAndAPopupWithContentStays() throws Exception {
        // With floatButton off, no float button appears; onPopupReady(true) keeps the popup open
        // after 100 ms.
        app.floatButton = false;
        MainActivity main = startToGame();
        loginToGame(main);
        host.advance(300);
        awaitPage("/sdk-h5/game-popup").onPopupReady(true);
        host.advance(100);
        assertTrue(pageUrl().contains("/sdk-h5/game-popup"));
        WebView popup = pageWebView();
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, PlatformServer.BASE + "/x"));
        // An external link from the popup is overridden and launched as an activity with that URL
        // as its data.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "http://example.com/"));
        assertEquals("http://example.com/", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
        assertNull(floatButton(main));
    }

    @Test
    public void bridgeSetsThePayTitleSavesImagesAndCloses() throws Exception {
        MainActivity main = startToGame();
        loginToGame(main);
        // The pay body uses single-quoted JSON, and the pay page still opens.
        main.nativeAndroid.callFromPage("jsToNative", "{'cmd':'js_pay','body':{'productId':'p1','productName':'元宝',"
                + "'productPrice':'6','serverId':'1','serverName':'s1','roleId':'r1','roleName':'n1','extParams':''}}");
        CymeTiaWebView.SdkJSBridge pay = awaitPage("/sdk-h5/pay");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ShadowWebView web = shadowOf(pageWebView());
        // The title bar is found as the parent of the 确认支付 text; setTitleVisible switches it
        // between GONE and VISIBLE once the looper has run.
        View titleBar = (View) text(sheet, "确认支付").getParent();
        pay.setTitleVisible(false);
        host.pump();
        assertEquals(View.GONE, titleBar.getVisibility());
        pay.setTitleVisible(true);
        host.pump();
        assertEquals(View.VISIBLE, titleBar.getVisibility());

        // Only the Data URL header is checked and the payload decoded, so a few bytes after a PNG
        // signature are enough.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // An output stream is registered for the URI the test expects insert to return, so the
        // saved bytes can be compared.
        shadowOf(main.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), album);
        pay.saveImageToAlbum("data:image/png;base64," + Base64.getEncoder().encodeToString(png));
        // The save result reaches the page as evaluated JavaScript whose call ends with (true) or
        // (false).
        assertTrue(host.waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).endsWith("(true)")));
        assertArrayEquals(png, album.toByteArray());
        // A text/plain Data URL fails the image check, so the result is (false).
        pay.saveImageToAlbum("data:text/plain;base64,AAAA");
        assertTrue(host.waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).endsWith("(false)")));

        pay.closeWebView();
        assertTrue(host.waitFor(() -> !sheet.isShowing()));
    }

    @Test
    public void publicAccountCallsAnswerRightAndWrong() throws Exception {
        startToGame();
        CymeTia sdk = CymeTia.getInstance();
        PlatformServer.Account account = server.registerAccount("carol", "pw", "13700000001");
        // Before login, user_info answers through onSuccess with code 1101, and api exposes that
        // code as the "code" property.
        assertEquals(1101, api(sdk::getUserInfo).get("code").getAsInt());

        // A wrong password leaves the token null, and the correct one sets it.
        awaitLogin(() -> sdk.loginPassword("carol", "wrong"));
        assertNull(sdk.getToken());
        awaitLogin(() -> sdk.loginPassword("carol", "pw"));
        String passwordToken = sdk.getToken();
        assertNotNull(passwordToken);

        // The unknown number gets no code recorded on the server. A wrong SMS code (the real code
        // + "9") keeps the old token, and the right code replaces it.
        sdk.sendSmsCode("13000000000", null);
        sdk.sendSmsCode("13700000001", "login");
        assertTrue(host.waitFor(() -> server.requests("/api/sdk/sms_code").size() == 2));
        assertNull(server.lastSmsCode("13000000000"));
        awaitLogin(() -> sdk.loginSms("13700000001", server.lastSmsCode("13700000001") + "9"));
        assertEquals(passwordToken, sdk.getToken());
        awaitLogin(() -> sdk.loginSms("13700000001", server.lastSmsCode("13700000001")));
        assertNotEquals(passwordToken, sdk.getToken());

        // The first id number is refused with 1302 and the account stays unverified; the second,
        // which differs only in its last character, is accepted with 0.
        assertEquals(1302, api(cb -> sdk.realnameAuth("张三", "110105194912310021", cb)).get("code").getAsInt());
        assertFalse(account.realname);
        assertEquals(0, api(cb -> sdk.realnameAuth("张三", "11010519491231002X", cb)).get("code").getAsInt());
        JsonObject info = api(sdk::getUserInfo);
        assertEquals(account.accountId, info.get("account_id").getAsString());
        assertEquals(1, info.get("is_realname").getAsInt());

        // showPrivacyPage starts PrivacyActivity.
        sdk.showPrivacyPage();
        host.pump();
        assertTrue(host.top() instanceof PrivacyActivity);
    }

    /**
     * Logs in through the page API with YOUR_APP_ID and the password "pw", and returns the reply's
     * data object, which holds the token.
     */
    private static JsonObject signIn(String account) throws Exception {
        return pagePost("/api/sdk/login_password", "{\"app_id\":\"YOUR_APP_ID\",\"account\":\"" + account
                + "\",\"password\":\"pw\"}", null).getAsJsonObject("data");
    }

    /**
     * Waits for the login started by js_onload, then 500 ms more for the tip dialog to show.
     */
    private Dialog awaitTip(MainActivity main) {
        awaitLogin(() -> main.nativeAndroid.callFromPage("jsToNative", ONLOAD));
        host.advance(500);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taking the count before the call keeps earlier logins in the same test from satisfying the
     * wait.
     */
    private void awaitLogin(Runnable call) {
        long before = logs(LOGGED_IN);
        call.run();
        assertTrue(host.waitFor(() -> logs(LOGGED_IN) > before));
    }

    private JsonObject awaitSent(MainActivity main, String cmd) {
        // Waits until the latest nativeToJs message has the given cmd; cmd is the assertion
        // message if the wait times out.
        assertTrue(cmd, host.waitFor(() -> lastToJs(main) != null && cmd.equals(lastToJs(main).get("cmd").getAsString())));
        return lastToJs(main);
    }

    /**
     * Turns an ApiClient callback into a reply made of data parsed as a JSON object plus code.
     * onFail never sets the reply, so a failed request makes the waitFor assertion fail.
     */
    private JsonObject api(Consumer<ApiClient.Callback> call) {
        AtomicReference<JsonObject> reply = new AtomicReference<>();
        call.accept(new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                JsonObject r = new Gson().fromJson(data, JsonObject.class);
                r.addProperty("code", code);
                reply.set(r);
            }
            @Override public void onFail(int code, String msg) { }
        });
        assertTrue(host.waitFor(() -> reply.get() != null));
        return reply.get();
    }

    private static TextView text(Dialog dialog, String prefix) {
        return text(dialog.getWindow().getDecorView(), prefix);
    }

    /**
     * A depth-first search returns the first TextView whose text starts with prefix, or null if
     * none does.
     */
    private static TextView text(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static void call(Object bridge, String name) throws Exception {
        Method method = bridge.getClass().getMethod(name);
        // setAccessible lets the method be called even when the bridge's class is not accessible
        // from this package.
        method.setAccessible(true);
        method.invoke(bridge);
    }

    /**
     * Counts log entries whose message is exactly msg, under any tag.
     */
    private static long logs(String msg) {
        return ShadowLog.getLogs().stream().filter(item -> msg.equals(item.msg)).count();
    }
}
