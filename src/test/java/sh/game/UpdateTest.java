/*
 * Exercises the update check that runs once the game view opens. Each test writes version.json and
 * change_<version>.zip files into the cdn folder the platform serves, starts the game, and checks
 * the files unpacked into the preload folder, the version kept in the "ddcq" preferences and the
 * texts shown. startWatched hooks TextWatchers onto txt_version and txt_tip the first time
 * MainActivity is on top, so shown records every text in order; the watching flag keeps it to one
 * pair of watchers. The installed version is 3.9553.6, as the up-to-date case shows.
 */
package sh.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.PlatformServer;

public class UpdateTest extends GameTestBase {

    /**
     * Every text set on the two watched views, in order, repeats included.
     */
    private final List<String> shown = new ArrayList<>();
    private boolean watching;

    @Test
    public void twoNewerVersionsAreFetchedInOrderIntoThePreloadFolder() throws Exception {
        // With 3.9553.6 installed, .7 and .8 are newer, so both zips are fetched, .7 first, and
        // their version subfolders are gone afterwards.
        versions("3.9553.5", "3.9553.6", "3.9553.7", "3.9553.8");
        cdnFile("zips/change_3.9553.7.zip", zip("index.js", "v7", "res/", "", "res/a.txt", "a7"));
        cdnFile("zips/change_3.9553.8.zip", zip("index.js", "v8"));
        MainActivity main = startWatched();
        awaitUpdateEnd(main);

        assertEquals("v8", read(new File(preloadFolder(), "index.js")));
        // index.js from .8 overwrites .7's, while res/a.txt from .7 stays because .8 has no such
        // entry.
        assertEquals("a7", read(new File(preloadFolder(), "res/a.txt")));
        assertEquals("3.9553.8", storedVersion());
        assertFalse(new File(preloadFolder(), "3.9553.7").exists());
        assertFalse(new File(preloadFolder(), "3.9553.8").exists());
        // Each package shows its download progress, with two decimals, then the unpacking text,
        // and the version text moves on after each one.
        assertShownInOrder("当前版本:3.9553.6", "正在检测版本信息", "正在下载中(100.00%)", "正在解压资源包！",
                "当前版本:3.9553.7\n最新版本:3.9553.8", "正在下载中(100.00%)", "正在解压资源包！", "当前版本:3.9553.8");
        assertEquals(View.INVISIBLE, main.iv_bar.getVisibility());
        assertNull(main.iv_bar.getAnimation());
    }

    @Test
    public void upToDateDownloadsNothing() throws Exception {
        versions("3.9553.5", "3.9553.6");
        MainActivity main = startWatched();
        awaitUpdateEnd(main);

        assertFalse(preloadFolder().exists());
        assertEquals("3.9553.6", storedVersion());
        assertEquals("当前版本:3.9553.6", main.txt_version.getText().toString());
        assertFalse(String.valueOf(shown), shown.stream().anyMatch(s -> s.startsWith("正在下载中")));
    }

    @Test
    public void storedVersionOlderThanTheInstalledOneIsResetAndItsFilesDeleted() throws Exception {
        // A stored .5 is below the installed .6, so it is reset and old.js deleted before .7 is
        // fetched.
        storeVersion("3.9553.5");
        File old = new File(preloadFolder(), "old.js");
        Files.createDirectories(preloadFolder().toPath());
        Files.write(old.toPath(), "old".getBytes(UTF_8));
        versions("3.9553.5", "3.9553.6", "3.9553.7");
        cdnFile("zips/change_3.9553.7.zip", zip("index.js", "v7"));
        MainActivity main = startWatched();
        awaitUpdateEnd(main);

        assertFalse(old.exists());
        assertEquals("v7", read(new File(preloadFolder(), "index.js")));
        assertEquals("3.9553.7", storedVersion());
        assertShownInOrder("当前版本:3.9553.6", "正在检测版本信息", "当前版本:3.9553.7");
    }

    @Test
    public void storedVersionIsComparedNumberByNumber() throws Exception {
        // Compared number by number, 3.9553.10 is above 3.9553.9, whereas text order would put it
        // below; so the stored version and its file are kept, and nothing is fetched.
        storeVersion("3.9553.10");
        File kept = new File(preloadFolder(), "index.js");
        Files.createDirectories(preloadFolder().toPath());
        Files.write(kept.toPath(), "v10".getBytes(UTF_8));
        versions("3.9553.6", "3.9553.9", "3.9553.10");
        MainActivity main = startWatched();
        awaitUpdateEnd(main);

        assertEquals("v10", read(kept));
        assertEquals("3.9553.10", storedVersion());
        assertEquals("当前版本:3.9553.10", main.txt_version.getText().toString());
    }

    @Test
    public void installedVersionMissingFromTheListAsksForANewPackage() throws Exception {
        // The list has no 3.9553.6, so the check ends with a toast asking for the whole new
        // package, and nothing is fetched or stored.
        versions("3.9553.7", "3.9553.8");
        cdnFile("zips/change_3.9553.7.zip", zip("index.js", "v7"));
        cdnFile("zips/change_3.9553.8.zip", zip("index.js", "v8"));
        startToGame();

        assertTrue(host.waitFor(() -> "更新内容较多，建议重新下载最新包".equals(ShadowToast.getTextOfLatestToast())));
        host.advance(500);
        assertFalse(preloadFolder().exists());
        assertEquals("3.9553.6", storedVersion());
    }

    @Test
    public void zipCutShortFailsAndLeavesTheVersion() throws Exception {
        versions("3.9553.6", "3.9553.7");
        // noise gives 4000 random characters, so the compressed entry is large and cutting the
        // bytes in half cuts into the entry itself.
        byte[] whole = zip("index.js", noise(4000));
        cdnFile("zips/change_3.9553.7.zip", Arrays.copyOf(whole, whole.length / 2));
        MainActivity main = startToGame();

        awaitTip(main, "解压失败，请重启再试！");
        assertFalse(new File(preloadFolder(), "3.9553.7").exists());
        assertFalse(new File(preloadFolder(), "index.js").exists());
        assertEquals("3.9553.6", storedVersion());
    }

    @Test
    public void zipEntryOutsideTheVersionFolderIsRefused() throws Exception {
        versions("3.9553.6", "3.9553.7");
        // "../escaped.js" would land beside the version folder; the whole package is refused,
        // leaving neither that file nor the version folder behind.
        cdnFile("zips/change_3.9553.7.zip", zip("index.js", "v7", "../escaped.js", "x"));
        MainActivity main = startToGame();

        awaitTip(main, "解压失败，请重启再试！");
        assertFalse(new File(preloadFolder(), "escaped.js").exists());
        assertFalse(new File(preloadFolder(), "3.9553.7").exists());
        assertEquals("3.9553.6", storedVersion());
    }

    @Test
    public void versionCheckFailingEndsTheCheck() throws Exception {
        // No version.json is written, so the check fails; it must still end with the tip hidden
        // and the bar's animation gone.
        MainActivity main = startWatched();
        awaitUpdateEnd(main);
        assertNull(main.iv_bar.getAnimation());
        assertEquals("3.9553.6", storedVersion());
    }

    @Test
    public void zipDownloadFailingShowsTheFailureAndLeavesTheVersion() throws Exception {
        versions("3.9553.6", "3.9553.7");
        try (ServerSocket closed = new ServerSocket(0)) {
            // The port is taken, then freed when the socket closes, so the zip URL points where
            // nothing listens.
            GameVars.zipUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/zips/";
        }
        MainActivity main = startToGame();
        awaitTip(main, "解压失败，请重启再试！");
        assertEquals("3.9553.6", storedVersion());
    }

    @Test
    public void copyFailingShowsTheFailureAndLeavesTheVersion() throws Exception {
        Files.createDirectories(preloadFolder().toPath());
        // A plain file named res sits where the zip's res/ folder has to be copied, so the copy
        // fails.
        Files.write(new File(preloadFolder(), "res").toPath(), "x".getBytes(UTF_8));
        versions("3.9553.6", "3.9553.7");
        cdnFile("zips/change_3.9553.7.zip", zip("res/a.txt", "a7"));
        MainActivity main = startToGame();
        awaitTip(main, "解压失败，请重启再试！");
        assertEquals("3.9553.6", storedVersion());
    }

    private MainActivity startWatched() {
        // The watchers go on as soon as MainActivity is on top, before the update check can set
        // any text.
        host.onScreen = s -> {
            if (!watching && host.top() instanceof MainActivity) {
                watching = true;
                watch(((MainActivity) host.top()).txt_version);
                watch(((MainActivity) host.top()).txt_tip);
            }
        };
        return startToGame();
    }

    private void watch(TextView view) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void awaitUpdateEnd(MainActivity main) {
        // The update counts as ended once the checking text has been shown and the tip is hidden
        // again.
        assertTrue(String.valueOf(shown), host.waitFor(() ->
                shown.contains("正在检测版本信息") && main.txt_tip.getVisibility() == View.INVISIBLE));
    }

    private void awaitTip(MainActivity main, String tip) {
        assertTrue(host.waitFor(() -> tip.equals(main.txt_tip.getText().toString())));
    }

    private void assertShownInOrder(String... texts) {
        // Each text must be found after the previous match, and other texts may come between; at++
        // moves past the match, and reaching the end fails. For example, shown [a, x, b] with
        // texts a, b matches at 0, then at 2.
        int at = 0;
        for (String text : texts) {
            while (at < shown.size() && !shown.get(at).equals(text)) at++;
            if (at++ == shown.size()) fail(text + " not in order in " + shown);
        }
    }

    private static File preloadFolder() {
        // Unpacked files land under a folder named after the game URL's host and the platform's
        // port, then /game.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "egretGame/http/127.0.0.1#0A" + PlatformServer.PORT + "/game");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ddcq", 0);
    }

    private static void storeVersion(String version) {
        // commit writes both keys at once, before the launch reads them.
        prefs().edit().putBoolean("isFirst", false).putString("version", version).commit();
    }

    private static String storedVersion() {
        return prefs().getString("version", null);
    }

    private void versions(String... list) throws IOException {
        // For example, versions("a", "b") writes {"version":["a","b"]}.
        cdnFile("version.json", ("{\"version\":[\"" + String.join("\",\"", list) + "\"]}").getBytes(UTF_8));
    }

    private void cdnFile(String path, byte[] bytes) throws IOException {
        File file = new File(cdn.getRoot(), path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), bytes);
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come in name and text pairs, so their count must be even; a name ending in
            // "/" with empty text makes a folder entry.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String noise(int length) {
        // Seed 1 makes the noise the same on every run, using 90 characters counted up from '!'.
        Random random = new Random(1);
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append((char) ('!' + random.nextInt(90)));
        return text.toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }
}
