/*
 * Drives a logged-in game through the page's jsToNative commands and the bridge's static calls,
 * then checks the requests the platform recorded and the callbacks the game got. Most tests start
 * from loggedIn, which plays splash, privacy and login, then wraps the SDK callback with
 * recordCallbacks so that payResults can pick the onPayFinished calls out of the callbacks list.
 * send builds each command as {cmd, body} JSON. awaitOne blocks until a path has its first request
 * and returns that one, so later requests on the same path are read through server.requests.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaPay;
import com.cymetia.CymeTiaWebView;
import com.google.gson.JsonObject;
import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_CrashHandler;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrderManager;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleReporter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.PlatformServer;

public class PayReportTest extends GameTestBase {

    /**
     * Filled by recordCallbacks in loggedIn; it stays null in tests that only call startToGame, so
     * payResults can only be used after loggedIn.
     */
    private List<Object[]> callbacks;

    @Test
    public void jsPayPlacesTheOrderAndOpensThePaySheetWhoseResultReachesTheGame() throws Exception {
        MainActivity main = loggedIn();
        send(main, "js_pay", payBody("6.00", true));

        JsonObject order = awaitOne("/api/sdk/recharge_create").body;
        // The eight order fields are joined with '|' so one assertion checks them all; ext_info
        // carries the extParams string unchanged, here {"cp":7}.
        assertEquals("p60|60钻石|6.00|s1|一区|r1|阿龙|{\"cp\":7}", String.join("|", order.get("product_id").getAsString(),
                order.get("product_name").getAsString(), order.get("amount").getAsString(),
                order.get("server_id").getAsString(), order.get("server_name").getAsString(),
                order.get("role_id").getAsString(), order.get("role_name").getAsString(),
                order.get("ext_info").getAsString()));

        CymeTiaWebView.SdkJSBridge sheet = awaitPage("/sdk-h5/pay");
        // The pay sheet's URL carries the order as query parameters, among them the order number
        // and the token that pagePost below sends as a Bearer header.
        Uri url = Uri.parse(pageUrl());
        assertEquals("60钻石", url.getQueryParameter("product_name"));
        assertEquals("6.00", url.getQueryParameter("amount"));
        JsonObject verify = pagePost("/api/sdk/recharge_verify",
                "{\"order_no\":\"" + url.getQueryParameter("order_no") + "\"}", url.getQueryParameter("token"));
        // The page's own verify call, made with the sheet's token for an order no one paid, gets
        // code 1404 back; the test pins that code as it stands.
        assertEquals(1404, verify.get("code").getAsInt());

        // The dialog is taken before onPayResult, so the check at the end sees this same sheet
        // closed and not some later dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        sheet.onPayResult("{\"code\":0}");
        assertTrue(host.waitFor(() -> !payResults().isEmpty()));
        // The first argument of the game's onPayFinished is the code from the page's result JSON,
        // 0 here.
        assertEquals(0, payResults().get(0)[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aBodyMissingAKeyPlacesNoOrderAndARefusedOrderOpensNoSheet() throws Exception {
        MainActivity main = loggedIn();
        // Without extParams the body lacks a key, so this send places no order; only the second
        // send, priced "0", reaches recharge_create.
        send(main, "js_pay", payBody("6.00", false));
        send(main, "js_pay", payBody("0", true));

        assertTrue(host.waitFor(() -> !payResults().isEmpty()));
        // The third onPayFinished argument is a CymeTiaPay, and its payResult value 3 is pinned as
        // the SDK sets it.
        assertEquals(3, ((CymeTiaPay) payResults().get(0)[2]).payResult);
        assertEquals(1, server.requests("/api/sdk/recharge_create").size());
        assertEquals("0", server.requests("/api/sdk/recharge_create").get(0).body.get("amount").getAsString());
        // An empty pageUrl means no dialog is showing, so the refused order opened no pay sheet.
        assertEquals("", pageUrl());
    }

    @Test
    public void jsReportPushesTheRoleWithTheUploadTypeOfItsSubmitType() throws Exception {
        MainActivity main = loggedIn();
        // roleLevel is sent as 10 + type, so each pushed request maps back to its submit type as
        // level minus 10, whatever order the requests arrive in.
        for (int type = 1; type <= 5; type++) {
            send(main, "js_report", "{\"submitType\":" + type + ",\"gender\":2,\"serverID\":\"s1\",\"serverName\":\"一区\","
                    + "\"roleID\":\"r1\",\"roleName\":\"阿龙\",\"roleLevel\":\"" + (10 + type) + "\",\"vipLevel\":\"" + type
                    + "\",\"power\":\"" + (1000 * type) + "\",\"job_name\":\"法师\"}");
        }

        assertTrue(host.waitFor(() -> server.requests("/api/sdk/push_character").size() == 5));
        // Indexed by type minus 1: type 5 maps back to "create" like type 1, and, for example,
        // level 14 gives type 4, which expects "offline".
        String[] expected = {"create", "online", "levelUp", "offline", "create"};
        for (PlatformServer.Request r : server.requests("/api/sdk/push_character")) {
            int type = r.body.get("level").getAsInt() - 10;
            assertEquals(expected[type - 1], r.body.get("upload_type").getAsString());
            assertEquals(String.valueOf(type), r.body.get("vip_level").getAsString());
            assertEquals(String.valueOf(1000 * type), r.body.get("combat_power").getAsString());
        }
    }

    @Test
    public void jsLogoutEndsTheSessionAndTheNextOnloadLogsInAgain() throws Exception {
        MainActivity main = loggedIn();
        // The session token is read from the login message the game page got last, before logout
        // ends the session.
        String token = lastToJs(main).getAsJsonObject("body").get("token").getAsString();
        assertTrue(host.waitFor(() -> floatButton(main) != null));

        send(main, "js_logout", null);
        awaitOne("/api/sdk/logout");
        // For the old token, check_token now answers with code 1101.
        assertEquals(1101, pagePost("/api/sdk/check_token", "{}", token).get("code").getAsInt());
        assertNull(floatButton(main));
        // Logout tells the game page js_reload; the next js_onload then opens the login page again
        // because no session is left.
        assertEquals("js_reload", lastToJs(main).get("cmd").getAsString());

        send(main, "js_onload", null);
        awaitPage("/sdk-h5/login");
    }

    @Test
    public void backKeyAndJsExitAskFirstThenLogOutToTheLoginPage() throws Exception {
        MainActivity main = loggedIn();
        assertTrue(host.waitFor(() -> floatButton(main) != null));
        // The count of messages sent so far lets the cancel path show that it sent nothing more to
        // the page.
        int sent = main.nativeAndroid.getSentMessages("nativeToJs").size();

        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", shadowOf(ask).getTitle().toString());
        assertEquals("取消", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Cancel is the negative button, and it must leave the login, the float button and the
        // activity as they were.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertFalse(ask.isShowing());
        assertTrue(CymeTia.getInstance().isLoggedIn());
        assertNotNull(floatButton(main));
        assertEquals(sent, main.nativeAndroid.getSentMessages("nativeToJs").size());
        assertFalse(main.isFinishing());

        // js_exit asks as well; its positive button logs out, removes the float button, sends
        // js_reload and shows the login page.
        send(main, "js_exit", null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitPage("/sdk-h5/login");
        assertFalse(CymeTia.getInstance().isLoggedIn());
        assertNull(floatButton(main));
        assertEquals("js_reload", lastToJs(main).get("cmd").getAsString());
    }

    @Test
    public void anUncaughtExceptionIsReportedAndThePreviousHandlerStillRuns() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Field installed = SdkHemaSecureBridge_CrashHandler.class.getDeclaredField("sInstalled");
        installed.setAccessible(true);
        // The default handler and the crash handler's static sInstalled flag are saved here and
        // restored in finally, so no handler or flag carries over into later tests.
        boolean wasInstalled = installed.getBoolean(null);
        List<Throwable> previous = new ArrayList<>();
        try {
            // Clearing sInstalled lets startToGame install the crash handler again on top of the
            // handler set next, which the test expects it to still call.
            installed.setBoolean(null, false);
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
            startToGame();

            // The exception is thrown on its own thread so it reaches the default handler; join
            // waits until that thread, and its handlers, are done.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();

            JsonObject report = awaitOne("/api/sdk/role/report").body;
            assertEquals("crash", report.get("event_type").getAsString());
            // The crash is reported with event_type "crash", and the message "boom" travels inside
            // server_name.
            assertTrue(report.get("server_name").getAsString().contains("boom"));
            assertEquals("boom", previous.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            installed.setBoolean(null, wasInstalled);
        }
    }

    @Test
    public void bridgeCallsReachThePlatformAndThePayCallback() throws Exception {
        MainActivity main = loggedIn();
        // A price of 9.999 goes out rounded to two decimals as "10.00", and the null ext goes out
        // as "{}".
        SdkHemaSecureBridge_PayOrderManager.createOrder(main, "p1", "月卡", 9.999, null, null);
        // The "upgrade" event is pushed with upload_type "levelUp", and the int level 35 as the
        // string "35".
        SdkHemaSecureBridge_RoleReporter.report(main, "r9", "阿龙", 35, "s2", "二区", "upgrade",
                null, null, "3", "900", null, null, "female", null);

        JsonObject order = awaitOne("/api/sdk/recharge_create").body;
        assertEquals("10.00", order.get("amount").getAsString());
        assertEquals("p1", order.get("product_id").getAsString());
        assertEquals("{}", order.get("ext_info").getAsString());
        JsonObject role = awaitOne("/api/sdk/push_character").body;
        assertEquals("levelUp", role.get("upload_type").getAsString());
        assertEquals("35", role.get("level").getAsString());
        assertEquals("r9", role.get("role_id").getAsString());

        List<String> returned = new ArrayList<>();
        SdkHemaSecureBridge_PayOrderManager.setPayCallback(returned::add);
        // Only successful finishes reach the pay callback: the failure with NO1 is dropped, NO2
        // passes, and a null order number arrives as "".
        SdkHemaSecureBridge_PayOrderManager.onChannelPayFinished(false, "NO1", "失败");
        SdkHemaSecureBridge_PayOrderManager.onChannelPayFinished(true, "NO2", null);
        SdkHemaSecureBridge_PayOrderManager.onChannelPayFinished(true, null, null);
        // The callback is set through a static call, so it is cleared here to keep it from
        // reaching later tests.
        SdkHemaSecureBridge_PayOrderManager.setPayCallback(null);
        assertEquals(List.of("NO2", ""), returned);
    }

    @Test
    public void aChannelPaySuccessReachesTheOrdersCallback() throws Exception {
        MainActivity main = startToGame();
        List<String> paid = new ArrayList<>();
        // Here the order's own SdkPayCallback is given, and a channel success must run it.
        SdkHemaSecureBridge_PayOrderManager.createOrder(main, "p1", "月卡", 6, null,
                (SdkHemaSecureProxy.SdkPayCallback) () -> paid.add("paid"));
        SdkHemaSecureBridge_PayOrderManager.onChannelPayFinished(true, "NO1", null);
        assertEquals(List.of("paid"), paid);
    }

    @Test
    public void aBridgeOrderOnACommaLocaleSendsThePriceWithAPoint() throws Exception {
        MainActivity main = startToGame();
        Locale before = Locale.getDefault();
        try {
            // Under the German locale, a locale-sensitive format writes 6,00, yet the order must
            // still go out as "6.00"; the locale is process-wide and so is restored in finally.
            Locale.setDefault(Locale.GERMANY);
            SdkHemaSecureBridge_PayOrderManager.createOrder(main, "p1", "月卡", 6, null, null);
        } finally {
            Locale.setDefault(before);
        }
        assertEquals("6.00", awaitOne("/api/sdk/recharge_create").body.get("amount").getAsString());
    }

    private MainActivity loggedIn() throws Exception {
        MainActivity main = startToGame();
        loginToGame(main);
        // Recording starts only after login, so the list holds no calls made during startup or
        // login.
        callbacks = recordCallbacks();
        return main;
    }

    /** The arguments of each onPayFinished that reached the game. */
    private List<Object[]> payResults() {
        // Each entry drops the method name at index 0, so [0] of a result is the callback's first
        // argument.
        List<Object[]> pays = new ArrayList<>();
        for (Object[] call : callbacks) {
            if (call[0].equals("onPayFinished")) pays.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return pays;
    }

    private static void send(MainActivity main, String cmd, String body) {
        // body goes in raw and must already be JSON; a null body leaves the key out, as the
        // logout, exit and onload commands here send it.
        main.nativeAndroid.callFromPage("jsToNative",
                "{\"cmd\":\"" + cmd + "\"" + (body == null ? "" : ",\"body\":" + body) + "}");
    }

    private static String payBody(String price, boolean withExt) {
        // withExt false leaves extParams out entirely, which is the missing key in the second
        // test; extParams is itself a JSON string with escaped quotes.
        return "{\"productId\":\"p60\",\"productName\":\"60钻石\",\"productPrice\":\"" + price + "\",\"serverId\":\"s1\","
                + "\"serverName\":\"一区\",\"roleId\":\"r1\",\"roleName\":\"阿龙\""
                + (withExt ? ",\"extParams\":\"{\\\"cp\\\":7}\"}" : "}");
    }

    private PlatformServer.Request awaitOne(String path) {
        // Fails with the path as the message if nothing arrives within waitFor's limit; when
        // several requests arrived, only the first is returned.
        assertTrue(path, host.waitFor(() -> !server.requests(path).isEmpty()));
        return server.requests(path).get(0);
    }
}
