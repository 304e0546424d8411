/*
 * Robolectric tests of how MainActivity handles messages the game page sends through
 * nativeAndroid: js_onload, js_copy, info commands, malformed input and the sendToNative echo. A
 * failure is counted by scanning BaseActivity.TAG logs for "message failed to analyze" and taking
 * the difference before and after each message.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class GamePageTest extends GameTestBase {

    @Test
    public void jsOnloadShowsOneLoadingImageThatLoginRemovesAndACachedUidLogsInAgain() throws Exception {
        MainActivity main = startToGame();
        main.nativeAndroid.callFromPage("jsToNative", "{\"cmd\":\"js_onload\"}");
        // A second js_onload must not add a second loading image.
        main.nativeAndroid.callFromPage("jsToNative", "{\"cmd\":\"js_onload\"}");
        List<ImageView> images = loadingImages(main);
        assertEquals(1, images.size());
        assertTrue(onScreen(main, images.get(0)));

        loginToGame(main);
        assertFalse(onScreen(main, images.get(0)));
        assertTrue(loadingImages(main).isEmpty());
        JsonObject login = lastToJs(main);
        int sent = main.nativeAndroid.getSentMessages("nativeToJs").size();

        // After login, js_onload sends exactly one message, which repeats the previous js_login
        // body, and no loading image appears.
        main.nativeAndroid.callFromPage("jsToNative", "{\"cmd\":\"js_onload\"}");
        assertEquals(sent + 1, main.nativeAndroid.getSentMessages("nativeToJs").size());
        JsonObject again = lastToJs(main);
        assertEquals("js_login", again.get("cmd").getAsString());
        assertEquals(login.get("body"), again.get("body"));
        assertTrue(loadingImages(main).isEmpty());
    }

    @Test
    public void jsCopyPutsTheTextOnTheClipboardAndABodyWithoutTxtChangesNothing() {
        MainActivity main = startToGame();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);

        // js_copy copies body.txt and shows a toast; a body with the key "text" instead leaves
        // both the clipboard and the toast count unchanged.
        main.nativeAndroid.callFromPage("jsToNative", "{\"cmd\":\"js_copy\",\"body\":{\"txt\":\"GIFT-2024\"}}");
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        main.nativeAndroid.callFromPage("jsToNative", "{\"cmd\":\"js_copy\",\"body\":{\"text\":\"other\"}}");
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void infoCommandsNeedABodyAndBadMessagesAreOnlyLogged() {
        MainActivity main = startToGame();
        int requests = server.allRequests().size();
        int toasts = ShadowToast.shownToastCount();

        // Each info command succeeds with a body and logs one failure without one. A message
        // missing cmd, or one that is not JSON, logs one failure; an unknown cmd is logged under
        // jsToNative and is not counted as a failure.
        for (String cmd : new String[]{"js_gameInfo", "js_loginTime", "js_isSafe", "js_getGameImg"}) {
            assertEquals(0, failuresAfter(main, "{\"cmd\":\"" + cmd + "\",\"body\":{}}"));
            assertEquals(1, failuresAfter(main, "{\"cmd\":\"" + cmd + "\"}"));
        }
        assertEquals(1, failuresAfter(main, "{\"body\":{}}"));
        assertEquals(1, failuresAfter(main, "not json"));
        assertEquals(0, failuresAfter(main, "{\"cmd\":\"js_unknown\",\"body\":{}}"));
        assertTrue(ShadowLog.getLogsForTag("jsToNative").stream().anyMatch(l -> l.msg.contains("js_unknown")));

        // Even after 500 ms, none of these messages sends anything to the page, reaches the
        // server, shows a toast or a loading image, or opens a dialog.
        host.advance(500);
        assertTrue(main.nativeAndroid.getSentMessages("nativeToJs").isEmpty());
        assertEquals(requests, server.allRequests().size());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(loadingImages(main).isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sendToNativeEchoesTheMessageOnSendToJs() {
        MainActivity main = startToGame();
        main.nativeAndroid.callFromPage("sendToNative", "hello");
        // sendToNative answers on sendToJS with the text prefixed by "Get message: ".
        assertEquals(List.of("Get message: hello"), main.nativeAndroid.getSentMessages("sendToJS"));
    }

    private long failuresAfter(MainActivity main, String message) {
        long before = failures();
        main.nativeAndroid.callFromPage("jsToNative", message);
        return failures() - before;
    }

    private static long failures() {
        return ShadowLog.getLogsForTag(BaseActivity.TAG).stream()
                .filter(l -> l.msg.contains("message failed to analyze")).count();
    }

    /**
     * Loading images are the ImageViews that are direct children of the content view.
     */
    private static List<ImageView> loadingImages(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        List<ImageView> images = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) images.add((ImageView) content.getChildAt(i));
        }
        return images;
    }
}
