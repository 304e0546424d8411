/*
 * Runs an update check and incremental resource patching before launching the Egret native game
 * view, and reports progress to subclasses through mHandler. initialize() copies the runtime dex
 * out of the assets, configures and starts the native player, reads the stored resource version,
 * then fetches a remote version list on a background thread. Each version listed after the local
 * one is downloaded as a zip into a temporary folder, unzipped, copied into the main game folder,
 * and saved as the new local version, one after another. Worker threads and the UI thread pass
 * work back and forth through runOnUiThread and handler messages, and they share localVersion,
 * versionList, versionIndex and dir.
 */
package sh.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
    public static String TAG = "BaseActivity";

    /**
     * Root folder for downloaded game resources. initialize() replaces this default with
     * Utils.getAPP_gameDir, and both the native config and the patch folders are built from it.
     */
    private static String preloadPath = "/sdcard/egretGame/";
    private List<String> mPermissionList = new ArrayList<>();
    private final int mRequestCode = 100;

    /**
     * Made without a Looper argument, so it is bound to the thread that builds the activity, and
     * checkUIMsg runs there. The codes sent in this class are 1 (version check started), 2
     * (download progress), 3 (next patch starting), 4 (update finished), 5 (zip downloaded) and 6
     * (download, unzip or copy failed).
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            checkUIMsg(message);
        }
    };
    public EgretNativeAndroid nativeAndroid;

    protected String localVersion;
    protected String remoteVersion;
    /**
     * Versions still to apply, taken from the remote list after the local version and in the same
     * order; the last one equals remoteVersion.
     */
    private List<String> versionList;
    /**
     * Temporary folder of the patch being applied. It is deleted after a successful copy or when
     * unzipping fails.
     */
    private String dir;
    /**
     * True when the local version is absent from the remote list, which means patches cannot bring
     * this package up to date.
     */
    private boolean changeApk = false;
    /**
     * Index into versionList of the patch being downloaded. It is advanced only after a patch has
     * been copied and saved.
     */
    private int versionIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
    }

    /**
     * onCreate does not call this, so it must be invoked separately. preloadPath is set first
     * because the native config and getLocalVersion both depend on it, and the external interfaces
     * are registered before the player is initialized.
     */
    public void initialize() {
        preloadPath = Utils.getAPP_gameDir(this);
        prepareRuntimeDex();

        nativeAndroid = new EgretNativeAndroid(this);

        // Returning here, or after a failed initialize below, skips the version check, so no
        // handler message is ever sent.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        nativeAndroid.config.showFPS = false; // 是否在屏幕左上角显示 FPS, 默认显示
        nativeAndroid.config.fpsLogTime = -1; // 是否周期性输出 FPS 到 log, -1 表示不输出, 默认不输出
        nativeAndroid.config.disableNativeRender = false; // 是否禁用原生渲染功能，
        nativeAndroid.config.clearCache = false; // 启动时是否清理已下载的 h5 资源包缓存, 默认不清理
        nativeAndroid.config.loadingTimeout = 0; // 加载 h5 html 页面超时时间（单位:毫秒）, 默认无超时
        nativeAndroid.config.immersiveMode = true; // 是否开启沉浸模式
        nativeAndroid.config.useCutout = true; // 全面屏是否满屏显示
        nativeAndroid.config.preloadPath = preloadPath;

        /**
         * Set external interface to get message from JavaScript.
         * 设置被 JavaScript 调用的 Native 方法.
         */
        setExternalInterfaces();
        /**
         * load game_index
         * 初始化游戏内容并开启游戏.
         */
        long currentTimeMillis = System.currentTimeMillis();
        // The timestamp query makes every request URL distinct, so a cached page is not reused.
        if (!nativeAndroid.initialize(GameVars.gameUrl + "?v" + "=" + currentTimeMillis)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // Read before the thread starts because https() looks up localVersion in the remote list.
        localVersion = getLocalVersion();
        new Thread(this::https).start();

    }

    private void prepareRuntimeDex() {
        // Any earlier copy is made writable and deleted, and a fresh one is copied from the assets
        // and then marked read-only.
        File runtimeDexFile = new File(getFilesDir(), "runtime-dex.jar");
        try {
            if (runtimeDexFile.exists()) {
                runtimeDexFile.setWritable(true);
                runtimeDexFile.delete();
            }
            File tempRuntimeDexFile = new File(getFilesDir(), "runtime-dex.jar_temp");
            if (tempRuntimeDexFile.exists()) {
                tempRuntimeDexFile.delete();
            }
            try (InputStream source = getAssets().open("runtime-dex.jar"); FileOutputStream target = new FileOutputStream(runtimeDexFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = source.read(buffer)) > 0) {
                    target.write(buffer, 0, len);
                }
            }
            runtimeDexFile.setReadOnly();
            Log.i(TAG, "runtime-dex.jar prepared read-only: " + runtimeDexFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "prepareRuntimeDex failed", e);
        }
    }


    /**
     * Code 4 tells the subclass that updating has ended, whether patches were applied or the check
     * failed.
     */
    protected void onUpdateCompleted() {
        Message message = new Message();
        message.what = 4;
        mHandler.sendMessage(message);
    }

    /**
     * Empty hook that subclasses override to react to the message codes on the handler's thread.
     */
    protected void checkUIMsg(Message message) {
    }

    /**
     * Keeps the screen on and shows the native player's root layout. Nothing in this class calls
     * it, so the subclass decides when the game appears.
     */
    protected void enterGame() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(nativeAndroid.getRootFrameLayout());

    }

    protected void setExternalInterfaces() {
        // Echoes every message from JavaScript back through "sendToJS", prefixed the same way as
        // the log line.
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });

    }

    /**
     * 获取当前本地保存的版本号
     */
    private String getLocalVersion() {
        // The "ddcq" preferences hold "isFirst" and "version". On first launch the version is
        // seeded with DEFAULT_VERSION.
        SharedPreferences preferences = getSharedPreferences("ddcq", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String version;
        if (preferences.getBoolean("isFirst", true)) {
            editor.putBoolean("isFirst", false);
            version = GameVars.DEFAULT_VERSION;
            editor.putString("version", GameVars.DEFAULT_VERSION);
            editor.apply();
        }
        else {
            version = preferences.getString("version", GameVars.DEFAULT_VERSION);
        }
        Log.e(TAG, "包版本:" + version + " 包默认版本" + GameVars.DEFAULT_VERSION);
        //检查apk版本是否是最新apk版本
        boolean isLatest = Utils.compareVersion(version, GameVars.DEFAULT_VERSION);
        //大版本更新,apk版本升级
        if (!isLatest) {
            // When compareVersion returns false for the stored version, the stored version is
            // reset to the package default and the downloaded resources are deleted so that
            // patching starts again from this package.
            version = GameVars.DEFAULT_VERSION;
            editor.putString("version", version);
            editor.apply();
            if (!Utils.deleteDirectory(preloadPath)) {
                Log.e(TAG, "delete file failed");
            }
        }
        return version;
    }

    /**
     * Runs on a worker thread. A non-200 response or any URL, I/O or JSON error sends code 4, so
     * the game starts with its current resources.
     */
    private void https() {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
            URL url = new URL(GameVars.versionUrl + "?v" + "=" + currentTimeMillis);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                byte[] bytes = new byte[1024 * 512];
                int len;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((len = is.read(bytes)) > -1) {
                    baos.write(bytes, 0, len);
                }
                is.close();
                // The body is expected to be a JSON object whose "version" array holds version
                // strings. A non-string element makes the cast below throw ClassCastException,
                // which is not caught here.
                JSONObject jsonObject = new JSONObject(baos.toString());
                JSONArray jsonArray = jsonObject.getJSONArray("version");
                List<String> versionList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String version = (String) jsonArray.get(i);
                    versionList.add(version);
                }
                // For example, with the list [a, b, c, d] and local version b, the index is 1, the
                // pending list is [c, d] and remoteVersion is d. If the local version is missing,
                // the index is -1 and the pending list is the whole list, but changeApk is set, so
                // no patch is applied.
                changeApk = versionList.indexOf(localVersion) == -1;
                int index = versionList.indexOf(localVersion);
                this.versionList = versionList.subList(index + 1, versionList.size());
                if (this.versionList.size() != 0) {
                    remoteVersion = this.versionList.get(this.versionList.size() - 1);
                }
                else {
                    // Nothing is listed after the local version, so goToNext treats resources as
                    // current and sends code 4.
                    remoteVersion = localVersion;
                }
                goToNext();
            }
            else {
                onUpdateCompleted();
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            onUpdateCompleted();
        }
        catch (IOException e) {
            e.printStackTrace();
            onUpdateCompleted();
        }
        catch (JSONException e) {
            e.printStackTrace();
            onUpdateCompleted();
        }
    }

    /**
     * Called from the https() worker thread, and it moves its decisions onto the UI thread. When
     * changeApk is true only a toast is shown and no handler message follows.
     */
    private void goToNext() {
        //apk需要更新
        if (changeApk) {
            runOnUiThread(() -> Toast.makeText(BaseActivity.this, "更新内容较多，建议重新下载最新包", Toast.LENGTH_LONG).show());
        }
        //apk不需要更新
        else {
            runOnUiThread(() -> {
                //资源需要更新
                if (!localVersion.equals(remoteVersion)) {
                    // The first patch is versionList[0], since versionIndex starts at 0.
                    preloadGame(versionList.get(versionIndex));
                }
                //资源不需要更新
                else {
                    onUpdateCompleted();
                }
            });
        }
    }

    /**
     * 预加载游戏资源
     *
     * @param version
     */
    private void preloadGame(String version) {
        // A folder per version under the game folder, for example preloadPath + the game folder +
        // "c/" for version c. Its contents are later merged into the parent game folder.
        dir = preloadPath + Utils.getFileDirByUrl(GameVars.gameUrl) + version + "/";
        File file = new File(dir);
        // The folder is wiped first, so the append-mode zip write below starts from an empty file.
        Utils.deleteDirectory(dir); // 清除数据释放空间
        if (!file.exists()) {
            file.mkdirs();
        }

        // Patch archives are named change_<version>.zip under zipUrl, with the same timestamp
        // query used elsewhere.
        String fileURL = GameVars.zipUrl + "change_" + version + ".zip" + "?v" + "=" + System.currentTimeMillis();
        /** 开启新线程下载zip文件 */
        Log.i(TAG, "当前下载" + version);
        downloadGameRes(fileURL, dir);
    }

    /**
     * 下载游戏后台文件
     *
     * @param fileURL 文件URL
     */
    private void downloadGameRes(final String fileURL, final String directory) {
        final String tempZipFileName = directory + "game.zip";
        Log.e(TAG, "tempZipFileName = " + tempZipFileName);
        /** 开启新线程下载zip文件 */
        final File file = new File(tempZipFileName);

        // The download, the unzip and the copy all run on this new thread. Only the final
        // bookkeeping in unzip goes back to the UI thread.
        new Thread(() -> {
            HttpURLConnection httpURLConnection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL myUrl = new URL(fileURL);
                httpURLConnection = (HttpURLConnection) myUrl.openConnection();
                /** 获取zip文件的大小 */
                int contentLength = httpURLConnection.getContentLength();
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = httpURLConnection.getInputStream();
                    fos = new FileOutputStream(file, true);
                    byte[] buf = new byte[1024 * 4]; // 缓冲区大小4K
                    long total = 0;
                    int length;
                    while ((length = is.read(buf)) != -1) {
                        fos.write(buf, 0, length);
                        total += length;
                        Bundle bundle = new Bundle();
                        // The total is cast to int for the bundle, so the "total" and
                        // "contentLength" keys let the subclass compute a percentage.
                        bundle.putInt("total", (int) total);
                        bundle.putInt("contentLength", contentLength);
                        Message message = new Message();
                        message.what = 2;
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                // On failure code 6 is sent and the thread ends, so no further patches are tried.
                message.what = 6;
                mHandler.sendMessage(message);
                return;
            }
            finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Code 5 is sent once the streams are closed, and unzipping continues on this same
            // thread.
            Message message = new Message();
            message.what = 5;
            mHandler.sendMessage(message);
            //unzip
            unzip(file);
        }).start();
    }

    /**
     * 解压缩zip文件
     *
     * @param zipFile zip文件
     */
    private void unzip(final File zipFile) {
        final String targetDir = zipFile.getParent() + "/"; // 获取zipFile目录
        Log.e(TAG, "targetDir = " + targetDir);
        try (FileInputStream fis = new FileInputStream(zipFile.getAbsolutePath());
             ZipInputStream zip = new ZipInputStream(new BufferedInputStream(fis))) {
            // Each entry's canonical path must equal this folder or lie under it, so a name such
            // as "../x" is rejected with an IOException before anything is written.
            String canonicalTargetDir = new File(targetDir).getCanonicalPath();
            ZipEntry ze;
            while ((ze = zip.getNextEntry()) != null) {
                try {
                    byte[] buffer = new byte[4096];
                    String name = ze.getName();
                    File zipentry = new File(targetDir + name);
                    String entryPath = zipentry.getCanonicalPath();
                    if (!entryPath.equals(canonicalTargetDir) && !entryPath.startsWith(canonicalTargetDir + File.separator)) {
                        throw new IOException("Zip entry outside target directory: " + name);
                    }
                    // Names ending in "/" are directory entries, so only folders are created for
                    // them.
                    if (name.endsWith("/")) {
                        zipentry.mkdirs();
                    }
                    else {
                        File parent = new File(zipentry.getParent());
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        try (FileOutputStream outFile = new FileOutputStream(zipentry);
                             BufferedOutputStream bos = new BufferedOutputStream(outFile, 4096)) {
                            int count;
                            // zip.read returns -1 at the end of the current entry, so this loop
                            // copies exactly one entry.
                            while ((count = zip.read(buffer, 0, 4096)) != -1) {
                                bos.write(buffer, 0, count);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Any failure on an entry discards the whole temporary patch folder and sends
                    // code 6, and later entries are not read.
                    Utils.deleteDirectory(dir);
                    Message message = new Message();
                    message.what = 6;
                    mHandler.sendMessage(message);
                    e.printStackTrace();
                    return;
                }
            }
        }
        catch (Exception e) {
            Utils.deleteDirectory(dir);
            Message message = new Message();
            message.what = 6;
            mHandler.sendMessage(message);
            e.printStackTrace();
            return;
        }
        // The archive is deleted before its contents are copied into the main game folder.
        zipFile.delete();

        //将临时文件夹里面的内容复制到主文件夹里面
        if (Utils.copyFolder(dir, preloadPath + Utils.getFileDirByUrl(GameVars.gameUrl))) {
            //删除临时下载文件
            Utils.deleteDirectory(dir);
        }
        else {
            // If the copy fails, the temporary folder is kept, code 6 is sent, and the stored
            // version stays unchanged.
            Message message = new Message();
            message.what = 6;
            mHandler.sendMessage(message);
            return;
        }

        // The version is saved and versionIndex advanced on the UI thread, the same thread
        // goToNext used to start the first patch.
        runOnUiThread(() -> {

            localVersion = versionList.get(versionIndex);
            //替换sp中保存的版本号
            SharedPreferences preferences = getSharedPreferences("ddcq", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("version", localVersion);
            editor.apply();
            Log.i(TAG, "new version: " + localVersion);
            // For example, after applying c from [c, d], versionIndex becomes 1 and d is fetched
            // next. After d, localVersion equals remoteVersion and code 4 is sent.
            versionIndex++;
            //一个版本更新完毕，判断是否需要继续更新
            if (!localVersion.equals(remoteVersion)) {
                //发送一个更新当中的消息
                Message message = new Message();
                // Code 3 marks that one patch has finished and the next is starting.
                message.what = 3;
                mHandler.sendMessage(message);
                preloadGame(versionList.get(versionIndex));
            }
            else {
                //发送一个更新完毕的消息去进入游戏
                onUpdateCompleted();
            }
        });
    }

}
