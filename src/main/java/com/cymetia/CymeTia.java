/*
 * Drives the SDK session of a host game through one lazily created singleton: reading packaging
 * config, fetching remote settings, splash and privacy screens, server-side init, login, an H5
 * post-login chain, role upload, recharge, announcements and logout. The required order is init,
 * then setCallback, then start; start fetches config, which opens the splash, and onSplashEnd
 * leads to privacy and then /api/sdk/init. After login, onLoginComplete runs phone binding,
 * real-name checks and role selection in turn, and public hooks such as onBindPhoneDone,
 * onRealnameDone and onFlowComplete advance each step. All steps share the ApiClient,
 * TokenManager, loaded config and the foreground Activity tracked through lifecycle callbacks.
 */
package com.cymetia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cymetia.internal.ApiClient;
import com.cymetia.internal.DeviceInfo;
import com.cymetia.internal.TokenManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK 主类，单例模式
 *
 * 启动流程（call start()）：
 *   1. 从引导地址获取配置 /api/sdk/config
 *   2. 展示开屏图
 *   3. 开屏结束 → onSplashEnd() → 隐私协议页
 *   4. 同意 → 上报 /api/sdk/init → 回调 onInitFinished()；拒绝 → 回调 onInitFinished(-1, ...)
 */
public class CymeTia {

    /**
     * Sent as sdk_version in the init, login and role upload request bodies.
     */
    public static final String VERSION = "1.0.0";
    public static final int VERSION_CODE = 1;

    // 默认引导地址（可在 assets/sdk_sec_bridge_channel.json 中配置，此处作为兜底值）
    private static final String DEFAULT_BOOTSTRAP_URL = "https://sdkadmin.example";
    // 默认渠道 ID（可在 assets/sdk_sec_bridge_channel.json 中配置，此处作为兜底值）
    private static final int DEFAULT_CHANNEL_ID = 0;

    /**
     * Created on first getInstance call; every piece of session state below lives on this single
     * object.
     */
    private static CymeTia instance;

    private Application app;
    /**
     * Application context; activities started from it need FLAG_ACTIVITY_NEW_TASK because it is
     * not an Activity.
     */
    private Context ctx;
    /**
     * Created in init against the bootstrap address, switched to serverUrl once config loads, and
     * carries the session token that login paths set and logout paths clear.
     */
    private ApiClient api;
    private TokenManager tokenMgr;
    private Gson gson = new Gson();

    // 引导服务器地址（兜底值）
    private String bootstrapUrl;
    // 真实游戏服务器地址（从 /api/sdk/config 获取）
    private String serverUrl;
    /**
     * appId goes into most request bodies and into every H5 URL; appKey is sent only in
     * /api/sdk/init.
     */
    private String appId, appKey;
    /**
     * Stays empty unless the signing block supplies a value; doInit sends it as hume_channel_id.
     */
    private String humeChannelId = "";
    /**
     * Comes from assets or the default of 0; sent with init, login, role upload and H5 URLs.
     */
    private int channelId;

    /**
     * start() does nothing while this is null; other paths check it for null before reporting.
     */
    private CymeTiaCallback callback;
    /**
     * Null until /api/sdk/init succeeds, so until then H5 pages fall back to serverUrl, game_id
     * becomes 0 (1 in role upload) and no float button is created.
     */
    private CymeTiaConfig config;

    /**
     * Set to true only after a successful init response and never reset.
     */
    private boolean initialized = false;

    /**
     * In-memory account ID that takes priority in getAccountId; cleared by every logout path.
     */
    private String currentAccountId;

    // ── 子角色令牌（外部注入）──
    private String flowSubToken;                     // 子角色令牌（应用层使用）

    // ── 当前前台 Activity（用于弹出 Activity 内页面）──
    private Activity currentActivity;

    // ── 平台标识 ──
    private String orientation = "";                    // landscape/portrait

    // ── 流程参数（/api/sdk/config 获取后供 SplashActivity 使用）──
    private String flowHengSplashUrl;                // 横版开屏图
    /**
     * These flow fields are filled by fetchConfig, with an empty string when the server omits a
     * key.
     */
    private String flowShuSplashUrl;                   // 竖版开屏图
    private String flowLogoUrl;                      // 欢迎页 Logo（游戏头像）
    private String flowGameName;                     // 欢迎页游戏名
    private String flowPlatformLogo;                 // 平台 Logo（悬浮按钮）

    // ── 悬浮按钮引用 ──
    private CymeTiaFloatButton mFloatButton;

    /** 公会配置（从 SigningBlock 或 assets 读取，init 接口可覆盖，读不到则为 0） **/
    private int promoteOrgId;
    /**
     * Starts at 0, is filled from the signing block or assets at init, and is overwritten by init
     * response values only when those are positive.
     */
    private int guildId;

    // APK 签名分块中的自定义分块 ID
    private static final long GUILD_BLOCK_ID = 1212501313L; // 公会配置分块 ID
    /**
     * Matched against each pair ID read as an unsigned 32-bit value; 2573624934 exceeds
     * Integer.MAX_VALUE, so it matches only because the scan masks the ID to a long.
     */
    private static final long HUME_CHANNEL_BLOCK_ID = 2573624934L; // 巨量渠道号分块 ID
    /**
     * Compared with the 16 bytes just before the ZIP central directory to confirm that a signing
     * block is present.
     */
    private static final byte[] APK_SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    private CymeTia() {}

    /**
     * Double-checked creation: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock keeps two racing threads from both constructing.
     */
    public static CymeTia getInstance() {
        if (instance == null) {
            synchronized (CymeTia.class) {
                if (instance == null) {
                    instance = new CymeTia();
                }
            }
        }
        return instance;
    }

    // ==================== 初始化 ====================

    /**
     * 从 assets/sdk_sec_bridge_channel.json 读取引导服务器地址和渠道 ID（读取失败使用默认值），
     * 再读取公会配置后初始化 SDK。
     */
    public void init(Application application, String appId, String appKey) {
        // Fallbacks used when the asset file is missing, unreadable or lacks a key.
        String bootstrapUrl = DEFAULT_BOOTSTRAP_URL;
        int channelId = DEFAULT_CHANNEL_ID;
        try {
            InputStream is = application.getAssets().open("sdk_sec_bridge_channel.json");
            // available() sizes the buffer and a single read fills it, so the whole small asset
            // file is expected in one read.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            // A missing key or a null value keeps its default; on an exception, any value already
            // assigned before it stays.
            JsonObject json = gson.fromJson(new String(buf, "UTF-8"), JsonObject.class);
            if (json.has("bootstrap_url") && !json.get("bootstrap_url").isJsonNull())
                bootstrapUrl = json.get("bootstrap_url").getAsString();
            if (json.has("channel_id") && !json.get("channel_id").isJsonNull())
                channelId = json.get("channel_id").getAsInt();
        } catch (Exception e) {
            android.util.Log.d("CymeTia", "sdk_sec_bridge_channel.json 读取失败，使用默认值: " + e.getMessage());
        }
        // 读取公会分包配置
        readGuildConfig(application);
        // The guild and signing-block values are read only on this path, so a caller using the
        // five-argument init directly keeps guildId, promoteOrgId at 0 and humeChannelId empty.
        init(application, bootstrapUrl, appId, appKey, channelId);
    }

    /**
     * 初始化 SDK
     * @param application Application 实例
     * @param bootstrapUrl 引导服务器地址
     * @param appId 应用 ID
     * @param appKey 应用密钥
     */
    public void init(Application application, String bootstrapUrl, String appId, String appKey, int chnId) {
        // Stores identity and creates the client and token store; no network call happens until
        // start().
        this.app = application;
        this.ctx = application.getApplicationContext();
        this.bootstrapUrl = bootstrapUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.channelId = chnId;
        // All first requests go to the bootstrap address; fetchConfig later repoints the client.
        this.api = new ApiClient(bootstrapUrl);
        this.tokenMgr = new TokenManager(ctx);

        // 注册 ActivityLifecycleCallbacks 跟踪当前前台 Activity（用于弹出页面）
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity act, Bundle b) {}
            // The most recently resumed Activity becomes the host for dialogs, WebViews and the
            // float button.
            @Override public void onActivityResumed(Activity act) { currentActivity = act; }
            @Override public void onActivityPaused(Activity act) {}
            @Override public void onActivityStarted(Activity act) {}
            @Override public void onActivityStopped(Activity act) {}
            @Override public void onActivitySaveInstanceState(Activity act, Bundle b) {}
            @Override public void onActivityDestroyed(Activity act) {
                // Cleared only when the destroyed Activity is the tracked one, so destroying an
                // older Activity never drops a newer foreground one.
                if (currentActivity == act) currentActivity = null;
            }
        });
    }

    /**
     * 设置游戏回调
     */
    public void setCallback(CymeTiaCallback callback) {
        // Must be called before start(), which otherwise returns without doing anything.
        this.callback = callback;
    }

    /**
     * 启动 SDK 流程（走完整 Flow）
     *
     * 流程：获取配置 → 开屏图 → onSplashEnd → 隐私协议页
     *       → 同意后 init → onInitFinished
     *
     * 游戏侧使用：初始化时调用，需先设置回调
     */
    public void start() {
        // Without a callback the flow is skipped silently, with no error reported.
        if (callback == null) {
            return;
        }
        // 第一步：从引导地址获取配置（server_url 等）
        fetchConfig();
    }

    // ==================== 获取配置 ====================

    /**
     * 从引导服务器获取配置，成功后展示开屏图。
     * 包含 server_url（真实服务器地址）、game_name、game_logo 等配置信息。
     * API: POST /api/sdk/config
     * 失败回调 onInitFinished(code, message)。
     */
    private void fetchConfig() {
        // Only app_id is sent; the response picks the real server and the display assets.
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        api.post("/api/sdk/config", body, false, new ApiClient.Callback() {

            @Override
            public void onSuccess(int code, String msg, String data) {
                // code 0 means success; any other code is handed to onInitFinished unchanged.
                if (code == 0) {
                    try {
                        JsonObject obj = gson.fromJson(data, JsonObject.class);
                        // A missing or null server_url keeps the bootstrap address as the working
                        // server.
                        serverUrl = obj.has("server_url") && !obj.get("server_url").isJsonNull() ? obj.get("server_url").getAsString() : bootstrapUrl;
                        flowGameName = obj.has("game_name") && !obj.get("game_name").isJsonNull() ? obj.get("game_name").getAsString() : "";
                        flowLogoUrl = obj.has("game_logo") && !obj.get("game_logo").isJsonNull() ? obj.get("game_logo").getAsString() : "";
                        flowShuSplashUrl = obj.has("shu_splash_url") && !obj.get("shu_splash_url").isJsonNull() ? obj.get("shu_splash_url").getAsString() : "";
                        flowHengSplashUrl = obj.has("heng_splash_url") && !obj.get("heng_splash_url").isJsonNull() ? obj.get("heng_splash_url").getAsString() : "";
                        // preloadFloatLogo, called just below, resolves a relative logo path
                        // through getBaseUrl, which already returns the serverUrl assigned above.
                        flowPlatformLogo = obj.has("platform_logo") && !obj.get("platform_logo").isJsonNull() ? obj.get("platform_logo").getAsString() : "";
                        // 从config接口获取屏幕方向
                        if (obj.has("orientation") && !obj.get("orientation").isJsonNull()) {
                            // Only overwritten when present, so an earlier value or the empty
                            // default otherwise remains.
                            orientation = obj.get("orientation").getAsString();
                        }
                        // 预加载 logo 图片
                        preloadFloatLogo();
                        // 更新 ApiClient 的 baseUrl 为真实服务器地址
                        api.setBaseUrl(serverUrl);
                        android.util.Log.d("CymeTia", "配置获取成功 server_url=" + serverUrl);
                        // 配置获取成功 → 进入开屏图（隐私协议在开屏结束后弹出）
                        showSplash();
                    } catch (Exception e) {
                        // Any parse error, including non-object data, ends init with code -1.
                        if (callback != null) {
                            callback.onInitFinished(-1, "配置解析失败");
                        }
                    }
                } else {
                    // Server-side rejection passes the server code and message straight to the
                    // game.
                    if (callback != null) {
                        callback.onInitFinished(code, msg);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // Transport failure also ends init through onInitFinished with the client's code.
                if (callback != null) {
                    callback.onInitFinished(code, msg);
                }
            }
        });
    }

    // ==================== 初始化 ====================

    private void doInit() {
        // Reports device, package, channel and guild data; built only after privacy consent in
        // showPrivacy or onPrivacyResult.
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("app_key", appKey);
        body.put("platform", "android");
        body.put("sdk_version", VERSION);
        body.put("device_model", DeviceInfo.getDeviceModel());
        body.put("os_version", DeviceInfo.getOsVersion());
        body.put("device_id", DeviceInfo.getDeviceId(ctx));
        body.put("package_name", ctx.getPackageName());
        body.put("channel_id", channelId); // 游戏渠道 ID
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);
        // Falls back to an empty string so the field is always present in the body.
        body.put("hume_channel_id", humeChannelId != null ? humeChannelId : "");

        api.post("/api/sdk/init", body, false, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    // 解析服务器下发的公会参数（guild_id / promote_org_id，大于 0 时覆盖）
                    try {
                        // A value of 0 or less leaves the current one; for example, a response
                        // with guild_id 0 keeps a guild ID of 7 read from the signing block.
                        JsonObject obj = gson.fromJson(data, JsonObject.class);
                        if (obj.has("guild_id") && !obj.get("guild_id").isJsonNull()) {
                            int guildIdInt = obj.get("guild_id").getAsInt();
                            if (guildIdInt > 0) guildId = guildIdInt;
                        }
                        if (obj.has("promote_org_id") && !obj.get("promote_org_id").isJsonNull()) {
                            int orgId = obj.get("promote_org_id").getAsInt();
                            if (orgId > 0) promoteOrgId = orgId;
                        }
                    } catch (Exception e) {
                        // 忽略解析异常，guildId 保持当前值
                    }

                    // The same data is parsed again into the typed config that H5 pages, payment
                    // and the float button read.
                    config = gson.fromJson(data, CymeTiaConfig.class);
                    // 横竖屏方向：优先使用服务器下发的 orientation 值
                    if (config != null && config.orientation != null && !config.orientation.isEmpty()) {
                        orientation = config.orientation;
                    }
                    // Marks the SDK ready before the game hears of success, so isInitialized is
                    // true inside the callback.
                    initialized = true;
                    // init 成功后回调 init 完成
                    if (callback != null) {
                        callback.onInitFinished(0, msg);
                    }
                } else {
                    if (callback != null) {
                        callback.onInitFinished(code, msg);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (callback != null) {
                    callback.onInitFinished(code, msg);
                }
            }
        });
    }

    // ==================== 引导页流程方法 ====================

    /**
     * 预加载平台 Logo 图片（异步线程下载，不阻塞主线程）。
     *
     * 流程：从服务器获取的 platform_logo 地址下载图片，decodeStream 后缓存到内存，
     *      供 CymeTiaFloatButton 直接使用。失败时不做处理。
     */
    private void preloadFloatLogo() {
        // Without a logo address nothing is fetched and sCachedLogoBitmap stays as it was.
        if (flowPlatformLogo == null || flowPlatformLogo.isEmpty()) return;
        // 处理相对路径：非完整 URL 时用服务器地址补全
        String logoUrl = flowPlatformLogo;
        if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
            String baseUrl = getBaseUrl();
            if (baseUrl != null && !baseUrl.isEmpty()) {
                // Inserts a slash only when needed: base B with path img/a.png gives B/img/a.png,
                // and with /img/a.png also gives B/img/a.png.
                logoUrl = baseUrl + (logoUrl.startsWith("/") ? "" : "/") + logoUrl;
            }
        }
        final String finalLogoUrl = logoUrl;
        // Download runs on its own thread because Android forbids network I/O on the main thread.
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(finalLogoUrl);
                java.io.InputStream is = url.openStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (bmp != null) {
                    // Failed decodes return null and leave any earlier cached bitmap in place.
                    sCachedLogoBitmap = bmp;
                }
            } catch (Exception e) {
                // 预加载失败不阻塞主流程
            }
        }).start();
    }

    /** Logo 内存缓存（供 CymeTiaFloatButton 直接使用，不重新下载） */
    public static volatile Bitmap sCachedLogoBitmap;

    /**
     * 读取公会配置，支持两个来源：
     *   1. APK v2 Signing Block 自定义分块（优先）
     *   2. assets/sdk_sec_bridge_guild.json（兜底）
     * 均读不到则保留默认值 promoteOrgId=0, guildId=0。
     * 之后再从 Signing Block 读取巨量渠道号。
     */
    private void readGuildConfig(Application app) {
        // The signing block is tried first; the assets file is read only when no usable guild
        // block is found.
        if (readGuildFromSigningBlock(app)) {
            android.util.Log.d("CymeTia", "公会配置来源: Signing Block");
        } else if (readGuildFromAssets(app)) {
            // 兜底：从 assets 读取
            android.util.Log.d("CymeTia", "公会配置来源: assets");
        } else {
            android.util.Log.d("CymeTia", "无公会分包配置，使用默认值");
        }
        // Runs regardless of which guild source succeeded, and its result is not checked.
        readHumeChannelFromSigningBlock(app);
    }

    /** 从 assets 读取公会配置（兜底方案） */
    private boolean readGuildFromAssets(Application app) {
        try {
            // A missing file or malformed JSON returns false so that the default values remain.
            InputStream is = app.getAssets().open("sdk_sec_bridge_guild.json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            JsonObject obj = gson.fromJson(new String(buf, "UTF-8"), JsonObject.class);
            if (obj.has("promote_org_id") && !obj.get("promote_org_id").isJsonNull())
                promoteOrgId = obj.get("promote_org_id").getAsInt();
            if (obj.has("guild_id") && !obj.get("guild_id").isJsonNull())
                guildId = obj.get("guild_id").getAsInt();
            android.util.Log.d("CymeTia", "公会配置(assets): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
            // Reports success even when neither key was present, as long as the JSON parsed.
            return true;
        } catch (Exception e) {
            android.util.Log.d("CymeTia", "No guild config in assets: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns false when the guild block is absent or its value is not valid JSON.
     */
    private boolean readGuildFromSigningBlock(Application app) {
        // 复用统一的 Signing Block 扫描
        Map<Long, byte[]> pairs = readSigningBlockPairs(app);
        // Looks up the guild pair among all ID/value pairs found in the APK.
        byte[] value = pairs.get(GUILD_BLOCK_ID);
        if (value == null) return false;
        try {
            String json = new String(value, "UTF-8");
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            if (obj.has("promote_org_id") && !obj.get("promote_org_id").isJsonNull())
                promoteOrgId = obj.get("promote_org_id").getAsInt();
            if (obj.has("guild_id") && !obj.get("guild_id").isJsonNull())
                guildId = obj.get("guild_id").getAsInt();
            android.util.Log.d("CymeTia", "公会配置(SigningBlock): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
            // Reports success once the JSON parses, even when neither key was present.
            return true;
        } catch (Exception e) {
            android.util.Log.d("CymeTia", "公会配置解析失败: " + e.getMessage());
            return false;
        }
    }

    /** 从 APKv2 Signing Block 读取巨量渠道号 */
    private boolean readHumeChannelFromSigningBlock(Application app) {
        // Performs its own full scan of the APK file, separate from the guild read.
        Map<Long, byte[]> pairs = readSigningBlockPairs(app);
        byte[] value = pairs.get(HUME_CHANNEL_BLOCK_ID);
        if (value == null) return false;
        try {
            String json = new String(value, "UTF-8");
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            if (obj.has("hume_channel_id") && !obj.get("hume_channel_id").isJsonNull())
                humeChannelId = obj.get("hume_channel_id").getAsString();
            // Guarantees a non-null value for the init request body.
            if (humeChannelId == null) humeChannelId = "";
            android.util.Log.d("CymeTia", "巨量渠道号(SigningBlock): humeChannelId=" + humeChannelId);
            // True only when a non-empty channel value was found; readGuildConfig does not use the
            // result.
            return !humeChannelId.isEmpty();
        } catch (Exception e) {
            android.util.Log.d("CymeTia", "巨量渠道号解析失败: " + e.getMessage());
            return false;
        }
    }

    /** 扫描 Signing Block 所有自定义分块，返回 ID→值 的 Map */
    private Map<Long, byte[]> readSigningBlockPairs(Application app) {
        // Returned empty when there is no EOCD record, no magic or an I/O error, so callers see
        // every block ID as absent.
        Map<Long, byte[]> result = new java.util.HashMap<>();
        try {
            android.content.pm.PackageManager pm = app.getPackageManager();
            // sourceDir is the path of the installed base APK on disk.
            String apkPath = pm.getApplicationInfo(app.getPackageName(), 0).sourceDir;
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(apkPath, "r");
            // Locates the ZIP end-of-central-directory record by scanning back from the end of the
            // file.
            long eocdOff = findEocd(raf, raf.length());
            if (eocdOff < 0) { raf.close(); return result; }
            // Offset 16 in the EOCD record holds the 32-bit start offset of the central directory.
            raf.seek(eocdOff + 16);
            long cdStart = readU32LE(raf);
            // The signing block ends right before the central directory with its 16-byte magic.
            raf.seek(cdStart - 16);
            byte[] magic = new byte[16];
            raf.readFully(magic);
            if (!java.util.Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) { raf.close(); return result; }
            // The 8 bytes before the magic hold the block size that is repeated at the block's
            // start.
            raf.seek(cdStart - 24);
            long sigBlockSize = readU64LE(raf);
            // Steps back the size from the trailing size field to pick a starting point for
            // reading the block bytes.
            long blockStart = (cdStart - 24) - sigBlockSize;
            raf.seek(blockStart);
            // Number of bytes from that starting point up to the magic.
            int remaining = (int)((cdStart - 16) - blockStart);
            byte[] block = new byte[remaining];
            raf.readFully(block);
            int pos = 0;
            // 未找到分块长度字段时从分块起始位置解析
            long pairsStart = blockStart;
            // Slides one byte at a time looking for the first little-endian 64-bit word equal to
            // the block size, which is treated as the leading size field.
            while (pos + 8 <= remaining) {
                long sp = ((long)(block[pos]&0xFF))
                        | ((long)(block[pos+1]&0xFF)<<8)
                        | ((long)(block[pos+2]&0xFF)<<16)
                        | ((long)(block[pos+3]&0xFF)<<24)
                        | ((long)(block[pos+4]&0xFF)<<32)
                        | ((long)(block[pos+5]&0xFF)<<40)
                        | ((long)(block[pos+6]&0xFF)<<48)
                        | ((long)(block[pos+7]&0xFF)<<56);
                // A match fixes where the pairs begin; with no match the scan keeps blockStart.
                if (sp == sigBlockSize) {
                    pairsStart = blockStart + pos;
                    break;
                }
                pos++;
            }
            // Skips the 8-byte size field to reach the first ID/value pair.
            raf.seek(pairsStart + 8);
            // Stops once the pointer reaches 28 bytes before the central directory, short of the
            // trailing size field and magic.
            while (raf.getFilePointer() < cdStart - 28) {
                long ps = readU64LE(raf);
                int pi = readU32LE(raf);
                // A pair's 64-bit length covers its 4-byte ID plus the value, so a length of 20
                // means a 16-byte value.
                int pl = (int)(ps - 4);
                // Negative or over 64 KiB values end the scan, so later pairs are not read.
                if (pl < 0 || pl > 65536) break;
                byte[] pv = new byte[pl];
                raf.readFully(pv);
                // Masking turns the signed int into its unsigned value; an ID read as -1721342362
                // is stored as 2573624934.
                result.put(pi & 0xFFFFFFFFL, pv);
            }
            raf.close();
        } catch (Exception e) {
            android.util.Log.d("CymeTia", "SigningBlock scan: " + e.getMessage());
        }
        return result;
    }

    private static long findEocd(java.io.RandomAccessFile raf, long fileSize) throws java.io.IOException {
        // 65557 is the 22-byte minimum EOCD record plus the largest 65535-byte ZIP comment; files
        // shorter than that are read from offset 0.
        long searchStart = Math.max(0, fileSize - 65557);
        raf.seek(searchStart);
        byte[] buf = new byte[(int)(fileSize - searchStart)];
        raf.readFully(buf);
        // Starts 22 bytes from the end, the last place a full record can begin, and searches
        // backward so the last signature wins.
        for (int i = buf.length - 22; i >= 0; i--) {
            if (buf[i] == 0x50 && buf[i+1] == 0x4B && buf[i+2] == 0x05 && buf[i+3] == 0x06)
                return searchStart + i;
        }
        return -1;
    }
    /**
     * Little-endian: bytes 10 00 00 00 give 16. Values of 2^31 or more come out negative as an
     * int.
     */
    private static int readU32LE(java.io.RandomAccessFile f) throws java.io.IOException {
        return (f.readByte() & 0xFF) | ((f.readByte() & 0xFF) << 8)
                | ((f.readByte() & 0xFF) << 16) | ((f.readByte() & 0xFF) << 24);
    }
    /**
     * Assembles 8 little-endian bytes into a long, the lowest-order byte first.
     */
    private static long readU64LE(java.io.RandomAccessFile f) throws java.io.IOException {
        return ((long)(f.readByte() & 0xFF))
                | ((long)(f.readByte() & 0xFF) << 8)
                | ((long)(f.readByte() & 0xFF) << 16)
                | ((long)(f.readByte() & 0xFF) << 24)
                | ((long)(f.readByte() & 0xFF) << 32)
                | ((long)(f.readByte() & 0xFF) << 40)
                | ((long)(f.readByte() & 0xFF) << 48)
                | ((long)(f.readByte() & 0xFF) << 56);
    }

    // ── 隐私协议（开屏结束后弹出） ──

    /** 开屏结束后调用，进入隐私协议 */
    public void onSplashEnd() {
        // Public hook that continues the startup flow once the splash finishes.
        showPrivacy();
    }

    /** 展示隐私协议页（开屏结束后调用） */
    private void showPrivacy() {
        // A consent saved earlier skips the privacy page; the game still gets onProtocolEnd(true)
        // before init starts.
        if (tokenMgr.hasAgreedPrivacy()) {
            // 已同意过隐私协议，直接进入初始化
            if (callback != null) callback.onProtocolEnd(true);
            doInit();
            return;
        }
        // 启动全屏 Activity 展示隐私协议
        Intent intent = new Intent(ctx, PrivacyActivity.class);
        // Needed because ctx is the application context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** 隐私协议页同意/拒绝回调 */
    public void onPrivacyResult(boolean agreed) {
        // The game hears the choice first, then either init proceeds or startup ends.
        if (callback != null) callback.onProtocolEnd(agreed);
        if (agreed) {
            // Saves consent so later launches skip the privacy page.
            tokenMgr.setPrivacyAgreed();
            doInit();
        } else {
            // Refusal ends startup with code -1 and no server init.
            if (callback != null) callback.onInitFinished(-1, "用户拒绝隐私协议");
        }
    }

    // ── 登录 ──

    /** 登录（有本地 Token 时先校验，否则打开 H5 登录页） */
    public void login() {
        doLogin();
    }

    private void doLogin() {
        // Decides between silent token validation and the H5 login page.
        String token = tokenMgr.getToken();
        android.util.Log.d("CymeTia", "doLogin token=" + (token != null ? "present" : "null"));

        if (token != null && !token.isEmpty()) {
            // 有本地 Token → 调用 check_token 验证有效性
            api.setToken(token);
            Map<String, Object> body = new HashMap<>();
            body.put("app_id", appId);
            api.post("/api/sdk/check_token", body, new ApiClient.Callback() {
                @Override
                public void onSuccess(int code, String msg, String data) {
                    // Any non-zero code counts as an invalid token and opens the login page.
                    if (code == 0) {
                        // Token 有效 → 自动登录成功 → 回调给游戏，展示自动登录提示
                        CymeTiaUser user = new CymeTiaUser();
                        // The user is rebuilt from stored values, because the check_token response
                        // data is not read.
                        user.accountId = tokenMgr.getAccountId();
                        currentAccountId = user.accountId;
                        user.playerName = tokenMgr.getPlayerName();
                        user.token = tokenMgr.getToken();
                        user.expireAt = tokenMgr.getExpireAt();
                        if (callback != null) {
                            // The game is told of login success before the auto-login tip appears;
                            // the phone and real-name chain waits for onAutoLoginConfirmed.
                            callback.onLoginFinished(0, msg, user);
                        }
                        // 展示自动登录提示
                        showAutoLoginPage(user.playerName);
                    } else {
                        // Token 无效 → 跳转 H5 登录页
                        openLoginPage();
                    }
                }

                // A network failure during the check is treated like an invalid token.
                @Override
                public void onFail(int code, String msg) {
                    // 请求失败 → 跳转 H5 登录页
                    openLoginPage();
                }
            });
        } else {
            // 无 Token → 直接跳转 H5 登录页
            openLoginPage();
        }
    }

    // ── 开屏图 ──

    /** 展示开屏图（按横竖屏选择开屏图地址） */
    private void showSplash() {
        String splashUrl;
        // Orientation is decided once here and passed to the splash screen.
        boolean isLandscape = isLandscapeOrientation();
        // Each branch prefers its own image and falls back to the other; when both are empty, an
        // empty URL is passed.
        if (isLandscape) {
            // 横屏优先用 heng，降级到 shu
            splashUrl = (flowHengSplashUrl != null && !flowHengSplashUrl.isEmpty())
                    ? flowHengSplashUrl : flowShuSplashUrl;
        } else {
            // 竖屏优先用 shu，降级到 heng
            splashUrl = (flowShuSplashUrl != null && !flowShuSplashUrl.isEmpty())
                    ? flowShuSplashUrl : flowHengSplashUrl;
        }
        // Extras carry the chosen image, orientation and the welcome logo and name from config.
        Intent intent = new Intent(ctx, SplashActivity.class);
        intent.putExtra("splash_url", splashUrl);
        intent.putExtra("is_landscape", isLandscape);
        intent.putExtra("logo_url", flowLogoUrl);
        intent.putExtra("game_name", flowGameName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** 判断当前为横屏模式 */
    private boolean isLandscapeOrientation() {
        // An explicit server value wins over the live screen configuration.
        if ("landscape".equals(orientation)) return true;
        if ("portrait".equals(orientation)) return false;
        // orientation 为空时按当前 Activity 屏幕方向判断
        if (currentActivity != null) {
            // With no server value, the tracked Activity's current configuration decides.
            return currentActivity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        }
        // No server value and no Activity defaults to portrait.
        return false;
    }

    /** 获取当前方向标识（landscape/portrait） */
    public String getOrientation() {
        // Always yields one of the two labels, never the empty raw value.
        return isLandscapeOrientation() ? "landscape" : "portrait";
    }

    /** 获取平台 Logo URL（悬浮按钮使用） */
    public String getPlatformLogo() {
        // May be null before config loads and empty when the server sent none.
        return flowPlatformLogo;
    }

    // ── H5 页面入口 ──

    /** 退出登录后打开 H5 账号登录页 */
    private void showLoginPage() {
        // Builds the same login URL as openLoginPage; it is used after logout.
        String h5Base = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(h5Base + "/sdk-h5/login", appId), "账号登录");
    }

    /** 打开 H5 账号登录页 */
    private void openLoginPage() {
        // Uses the config's H5 base when set, otherwise the server address.
        String h5Base = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(h5Base + "/sdk-h5/login", appId), "账号登录");
    }

    /** 登录完成后检查手机绑定状态 */
    private void checkPhoneBind() {
        // Calls /api/sdk/user_info with the current session token and branches on the returned
        // phone field.
        getUserInfo(new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                try {
                    JsonObject obj = gson.fromJson(data, JsonObject.class);
                    // A missing phone key counts as empty.
                    String phone = obj.has("phone") ? obj.get("phone").getAsString() : "";
                    // 手机号为空或含 **** → 绑定手机（WebView）
                    // 否则 → 实名认证 → 角色选择
                    if (phone.isEmpty() || phone.contains("****")) {
                        // An empty phone or one containing **** opens the bind-phone page;
                        // onBindPhoneDone resumes the chain.
                        String h5Base = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                        openWebView(buildH5Url(h5Base + "/sdk-h5/bind-phone", appId), "绑定手机");
                    } else {
                        // A usable phone moves straight to the real-name check.
                        showRealname();
                    }
                } catch (Exception e) {
                    // Unparseable data skips phone binding rather than blocking the flow.
                    showRealname();
                }
            }
            @Override public void onFail(int code, String msg) {
                // A request failure also skips binding and continues with the real-name check.
                showRealname();
            }
        });
    }

    /** 绑定手机完成后调用：继续实名认证 → 角色选择 */
    public void onBindPhoneDone() {
        // Resumes the post-login chain at the real-name check.
        showRealname();
    }

    /** 打开 H5 支付页（充值订单创建成功后调用） */
    private void openPayPage(CymeTiaPay pay) {
        try {
            // A non-null but empty h5Base is kept here, unlike in showGamePopup.
            String h5Base = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
            String url = buildH5Url(h5Base + "/sdk-h5/pay", appId);
            // 追加支付参数（URL 编码）
            StringBuilder sb = new StringBuilder(url);
            // Values are URL-encoded and null fields become empty strings.
            sb.append("&order_no=").append(java.net.URLEncoder.encode(
                    pay.orderNo != null ? pay.orderNo : "", "UTF-8"));
            sb.append("&product_name=").append(java.net.URLEncoder.encode(
                    pay.productName != null ? pay.productName : "", "UTF-8"));
            // A missing price is sent as 0.
            sb.append("&amount=").append(java.net.URLEncoder.encode(
                    pay.productPrice != null ? pay.productPrice : "0", "UTF-8"));
            // The game ID comes from config, or 0 before init has succeeded.
            sb.append("&game_id=").append(config != null ? config.gameId : 0);
            android.util.Log.d("CymeTia", "openPayPage order_no=" + pay.orderNo);
            // Prefers the live foreground Activity, falling back to the application context.
            Context c = (currentActivity != null && !currentActivity.isFinishing())
                    ? currentActivity : ctx;
            // 使用游戏配置中的平台名称作为支付页标题
            String payTitle = (config != null && config.platformName != null && !config.platformName.isEmpty())
                    ? config.platformName : "确认支付";
            // Payment opens as a bottom sheet rather than a full WebView page.
            CymeTiaWebView.showBottomSheet(c, sb.toString(), payTitle);
        } catch (Exception e) {
            android.util.Log.e("CymeTia", "openPayPage error: " + e.getMessage());
        }
    }

    /** 实名认证完成后调用：下一步角色选择 */
    public void onRealnameDone() {
        // Real-name step is done; moves on to role selection.
        showSubAccount();
    }

    /** 检查实名状态：已实名 → 角色选择，否则打开实名认证页 */
    private void showRealname() {
        getUserInfo(new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                // Stays false when data is missing or fails to parse, which opens the real-name
                // page.
                boolean isRealnamed = false;
                try {
                    JsonObject obj = gson.fromJson(data, JsonObject.class);
                    // Only an is_realname value of 1 counts as verified.
                    isRealnamed = obj.has("is_realname") ? obj.get("is_realname").getAsInt() == 1 : false;
                } catch (Exception e) {}
                if (isRealnamed) {
                    showSubAccount();
                } else {
                    // Unverified users get the H5 real-name page, and onRealnameDone continues
                    // afterward.
                    String h5Base = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                    openWebView(buildH5Url(h5Base + "/sdk-h5/realname", appId), "实名认证");
                }
            }
            @Override public void onFail(int code, String msg) {
                // A failed user_info request skips real-name checks and goes to role selection.
                showSubAccount();
            }
        });
    }

    /** 打开 H5 角色选择页 */
    private void showSubAccount() {
        // Last H5 step; onFlowComplete is the public hook that ends the flow.
        String h5Base = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        openWebView(buildH5Url(h5Base + "/sdk-h5/sub-account", appId), "选择角色");
    }

    /** 进入游戏，完结所有流程 */
    public void onFlowComplete() {
        // The greeting uses the stored player name.
        Toast.makeText(ctx, "欢迎回来，" + getPlayerName(), Toast.LENGTH_SHORT).show();
        // 创建悬浮按钮（游戏进入后显示）
        if (mFloatButton == null && currentActivity != null && config != null) {
            // View creation is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // State is checked again inside the runnable because the Activity or button may
                // change before it runs.
                if (mFloatButton == null && currentActivity != null && !currentActivity.isFinishing()) {
                    mFloatButton = new CymeTiaFloatButton(currentActivity, config);
                    mFloatButton.show();
                }
            });
        }
        // The game is told the flow finished, then the announcement popup is requested.
        if (callback != null) callback.onFlowComplete();
        // 全流程完成后自动展示公告弹窗
        showGamePopup();
    }

    /**
     * 角色上报
     * @param role 角色信息（含 roleId / roleLevel / fightingCapacity / uploadType 等）
     */
    public void onUpRole(CymeTiaRole role) {
        Map<String, Object> body = new HashMap<>();
        // game_id：优先用 config 值，兜底值为 1
        int effectiveGameId = (config != null && config.gameId > 0) ? config.gameId : 1;
        // game_id uses config's value when positive, otherwise 1.
        android.util.Log.d("CymeTia", "onUpRole type=" + role.uploadType + " gameId=" + effectiveGameId + " roleName=" + role.roleName);
        body.put("game_id", effectiveGameId);
        body.put("server_id", role.serverId);
        body.put("server_name", role.serverName);
        body.put("role_id", role.roleId);
        body.put("role_name", role.roleName);
        body.put("level", role.roleLevel);
        body.put("combat_power", role.fightingCapacity);
        body.put("vip_level", role.roleVip);
        body.put("device_model", DeviceInfo.getDeviceModel());
        body.put("os_version", DeviceInfo.getOsVersion());
        body.put("device_id", DeviceInfo.getDeviceId(ctx));
        body.put("sdk_version", VERSION);
        body.put("channel_id", channelId);
        body.put("login_ip", DeviceInfo.getLocalIp());
        // Device identifiers are gathered by DeviceInfo; role upload sends them with the guild
        // fields below.
        body.put("device_mac", DeviceInfo.getMac(ctx));
        body.put("device_adid", DeviceInfo.getAdid(ctx));
        body.put("device_imei", DeviceInfo.getImei(ctx));
        body.put("device_oaid", DeviceInfo.getOaid(ctx));
        // 公会配置
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);

        // 透传 upload_type 给服务器（枚举名）
        body.put("upload_type", role.uploadType.name());
        // Success and failure both report through onUpRoleFinished with whatever code arrived.
        api.post("/api/sdk/push_character", body, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }
        });
    }


    /**
     * 创建充值订单（/api/sdk/recharge_create），成功后打开 H5 支付页。
     * 失败时 payResult 置为 3 并回调 onPayFinished。
     */
    public void createRecharge(CymeTiaPay pay) {
        // Order fields come from the game's payment object; the game ID is 0 before init succeeds.
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("game_id", config != null ? config.gameId : 0);
        body.put("server_id", pay.serverId);
        body.put("role_id", pay.roleId);
        body.put("role_name", pay.roleName);
        body.put("server_name", pay.serverName);
        body.put("product_id", pay.productId);
        body.put("product_name", pay.productName);
        body.put("amount", pay.productPrice);
        body.put("pay_method", "web");
        // A missing extInfo is sent as an empty JSON object string.
        body.put("ext_info", pay.extInfo != null ? pay.extInfo : "{}");
        body.put("platform", "android");
        body.put("login_ip", DeviceInfo.getLocalIp());
        body.put("device_mac", DeviceInfo.getMac(ctx));
        body.put("device_adid", DeviceInfo.getAdid(ctx));
        body.put("device_imei", DeviceInfo.getImei(ctx));
        body.put("device_oaid", DeviceInfo.getOaid(ctx));
        body.put("device_model", DeviceInfo.getDeviceModel());

        // A successful order creation hands off to the H5 payment page instead of reporting to the
        // game.
        api.post("/api/sdk/recharge_create", body, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    try {
                        JsonObject obj = gson.fromJson(data, JsonObject.class);
                        // A missing order_no becomes empty; on a parse error orderNo keeps its
                        // earlier value.
                        pay.orderNo = obj.has("order_no") ? obj.get("order_no").getAsString() : "";
                    } catch (Exception e) {}
                    // Runs even when parsing failed, so the page may open without an order number.
                    openPayPage(pay);
                } else {
                    if (callback != null) {
                        // payResult 3 marks a failed order.
                        pay.payResult = 3; // 创建订单失败视为支付失败
                        callback.onPayFinished(code, msg, pay);
                    }
                }
            }
            @Override public void onFail(int code, String msg) {
                // On transport failure payResult is set before the null check, unlike the
                // non-zero-code branch.
                pay.payResult = 3;
                if (callback != null) {
                    callback.onPayFinished(code, msg, pay);
                }
            }
        });
    }

    // ==================== 公告弹窗 ====================

    /** 展示公告弹窗（流程完成后自动触发） */
    private void showGamePopup() {
        // Automatic variant, sending auto=1 to the H5 page.
        showGamePopup(true);
    }

    /** 展示公告弹窗（游戏内手动触发） */
    public void showGamePopupPage() { showGamePopup(false); }

    /** 展示公告弹窗（auto=true 自动触发，false 游戏内手动触发） */
    private void showGamePopup(boolean auto) {
        // Without a live Activity the popup is silently skipped.
        Activity act = (currentActivity != null && !currentActivity.isFinishing()) ? currentActivity : null;
        if (act == null) return;
        try {
            // h5Base 为空时用 serverUrl
            String h5Base = (config != null && config.h5Base != null && !config.h5Base.isEmpty())
                    ? config.h5Base : serverUrl;
            // 0 before config exists.
            int gameId = config != null ? config.gameId : 0;
            // The auto flag goes into the URL so the page can tell the two triggers apart.
            String url = buildH5Url(h5Base + "/sdk-h5/game-popup", appId)
                    + "&game_id=" + gameId
                    + (auto ? "&auto=1" : "&auto=0");
            android.util.Log.d("CymeTia", "公告弹窗 game_id=" + gameId + " auto=" + auto);
            // 延迟 300ms 展示
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Shown 300 ms later on the main thread, in the Activity captured when the call
                // was made.
                CymeTiaWebView.show(act, url, "公告");
            }, 300);
        } catch (Exception e) {
            android.util.Log.e("CymeTia", "showGamePopup failed: " + e.getMessage());
        }
    }

    // ==================== 隐私协议 ====================

    /** 展示隐私协议页面 */
    public void showPrivacyPage() {
        // Does nothing before init has set the context.
        if (ctx == null) return;
        Intent intent = new Intent(ctx, PrivacyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * 打开 WebView 页面
     * @param url 页面地址
     * @param title 页面标题（配置了平台名称时使用平台名称）
     */
    public void openWebView(String url, String title) {
        // Pages open in the live Activity when possible, otherwise from the application context.
        Context c = (currentActivity != null && !currentActivity.isFinishing()) ? currentActivity : ctx;
        // 使用游戏配置中的平台名称作为页面标题
        String effectiveTitle = (config != null && config.platformName != null && !config.platformName.isEmpty()) ? config.platformName : title;
        android.util.Log.d("CymeTia", "openWebView title=" + effectiveTitle + " config.platformName=" + (config != null ? config.platformName : "null"));
        // A configured platform name replaces the caller's title for every page.
        CymeTiaWebView.show(c, url, effectiveTitle);
    }

    /** 构建 H5 页面完整 URL（在 path 后追加 app_id、channel_id、token、account_id 等通用参数） */
    private String buildH5Url(String path, String appId) {
        // Token and account ID are read at call time, so URLs built after logout omit them.
        String token = getToken();
        String accountId = getAccountId();
        StringBuilder sb = new StringBuilder();
        // The path always gets a ? here, so callers add further parameters with &.
        sb.append(path).append("?app_id=").append(appId);
        sb.append("&channel_id=").append(channelId);
        sb.append("&guild_id=").append(guildId);
        sb.append("&promote_org_id=").append(promoteOrgId);
        sb.append("&_orient=").append(getOrientation());
        // Token and account ID are appended only when non-empty and are not URL-encoded.
        if (token != null && !token.isEmpty()) {
            sb.append("&token=").append(token);
        }
        if (accountId != null && !accountId.isEmpty()) {
            sb.append("&account_id=").append(accountId);
        }
        return sb.toString();
    }

    // ==================== 账号相关 ====================

    /** 自动登录确认后调用，进入登录完成流程 */
    public void onAutoLoginConfirmed() {
        // Moves from the auto-login tip into the phone-bind and real-name chain.
        onLoginComplete();
    }

    /** 自动登录页取消/失败回调，清除 SDK token 并跳转 H5 登录页 */
    public void onAutoLoginCancelled() {
        // Clears both the client and stored token before showing the login page, so no stale
        // session is reused.
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        openLoginPage();
    }

    /**
     * 「退出游戏」→ 二次确认 → 清本地 token + 关闭浮窗 + 回调 onLogoutFinished + 跳转回登录页。
     * 无可用 Activity 时直接退出登录。
     */
    public void exit() {
        // Needs a live Activity for the confirmation dialog.
        Activity act = (currentActivity != null && !currentActivity.isFinishing()) ? currentActivity : null;
        if (act == null) {
            // 没有 Activity 上下文：直接走退出登录
            onLogoutAndRelogin();
            return;
        }
        // The dialog is built on the UI thread; confirming posts the local logout to the main
        // looper.
        act.runOnUiThread(() -> new android.app.AlertDialog.Builder(act)
            .setTitle("退出游戏")
            .setMessage("确定要退出游戏吗？")
            .setPositiveButton("确定退出", (d, w) -> {
                // 在主线程执行退出登录
                new Handler(Looper.getMainLooper()).post(this::onLogoutAndRelogin);
            })
            .setNegativeButton("取消", null)
            .show()
        );
    }

    /** 登录完成后调用 */
    public void onLoginComplete() {
        // 登录成功后，检查是否需要绑定手机
        checkPhoneBind();
    }

    /** 展示自动登录提示 */
    private void showAutoLoginPage(String playerName) {
        // The account ID is read now, before the delayed tip runs.
        String accountId = getAccountId();
        // 延迟 500ms 在当前 Activity 中展示
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Shown after 500 ms, and only if an Activity is still in the foreground.
        mainHandler.postDelayed(() -> {
            if (currentActivity != null && !currentActivity.isFinishing()) {
                AutoLoginTip.show(currentActivity, playerName, accountId);
            }
        }, 500);
    }

    /** 退出登录 → 跳转回登录页 */
    public void onLogoutAndRelogin() {
        // Local-only logout: no server call, unlike logout().
        if (mFloatButton != null) {
            mFloatButton.hide();
            mFloatButton = null;
        }
        // Clears the session before the game callback and before the login page opens.
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        // 通知游戏登出完成
        if (callback != null) callback.onLogoutFinished(0, "已退出");
        // 登出后跳转H5登录页
        showLoginPage();
    }

    /**
     * 登出：SDK 通知服务端 + 清除本地 Token + 隐藏悬浮按钮 + 回调游戏
     * 游戏侧使用，用于游戏自主发起退出
     */
    public void logout() {
        // The float button is removed before the server replies.
        if (mFloatButton != null) {
            mFloatButton.hide();
            mFloatButton = null;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        // Local state is cleared whether the server call succeeds or fails.
        api.post("/api/sdk/logout", body, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                if (callback != null) callback.onLogoutFinished(code, msg);
            }
            @Override public void onFail(int code, String msg) {
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                // The server's code is forwarded even on failure, after local state is already
                // gone.
                if (callback != null) callback.onLogoutFinished(code, msg);
            }
        });
    }

    // ==================== 账号管理 ====================

    /**
     * 手机号验证码登录
     */
    public void loginSms(String phone, String code) {
        // Sends the code with channel, guild and device data so the server can attribute the
        // login.
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("phone", phone);
        body.put("code", code);
        body.put("channel_id", channelId);
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);
        body.put("device_model", DeviceInfo.getDeviceModel());
        body.put("os_version", DeviceInfo.getOsVersion());
        body.put("device_id", DeviceInfo.getDeviceId(ctx));
        body.put("sdk_version", VERSION);

        // Success goes through handleLoginSuccess; any other result reports a null user.
        api.post("/api/sdk/login_sms", body, false, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    handleLoginSuccess(data, msg);
                } else {
                    if (callback != null) callback.onLoginFinished(code, msg, null);
                }
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onLoginFinished(code, msg, null);
            }
        });
    }

    /**
     * 账号密码登录
     */
    public void loginPassword(String account, String password) {
        // Same attribution fields as SMS login, with account and password instead.
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("account", account);
        body.put("password", password);
        body.put("channel_id", channelId);
        body.put("guild_id", guildId);
        body.put("promote_org_id", promoteOrgId);
        body.put("device_model", DeviceInfo.getDeviceModel());
        body.put("os_version", DeviceInfo.getOsVersion());
        body.put("device_id", DeviceInfo.getDeviceId(ctx));
        body.put("sdk_version", VERSION);

        // Shares handleLoginSuccess with SMS login.
        api.post("/api/sdk/login_password", body, false, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (code == 0) {
                    handleLoginSuccess(data, msg);
                } else {
                    if (callback != null) callback.onLoginFinished(code, msg, null);
                }
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onLoginFinished(code, msg, null);
            }
        });
    }

    /**
     * 处理登录成功响应
     */
    private void handleLoginSuccess(String data, String msg) {
        // The response data is mapped straight onto the user object.
        CymeTiaUser user = gson.fromJson(data, CymeTiaUser.class);
        // Session state is saved only when a token came back; otherwise nothing is stored.
        if (user != null && user.token != null) {
            api.setToken(user.token);
            tokenMgr.saveToken(user.token, user.accountId, user.expireAt, user.playerName);
            currentAccountId = user.accountId;
        }
        if (callback != null) {
            // Reports code 0 even when no user or token was parsed.
            callback.onLoginFinished(0, msg, user);
        }
    }

    /**
     * 实名认证
     */
    public void realnameAuth(String realName, String idCard, ApiClient.Callback cb) {
        // Results go to the caller's callback, not the game callback.
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("real_name", realName);
        body.put("id_card", idCard);

        api.post("/api/sdk/realname_auth", body, cb);
    }

    /**
     * 发送短信验证码
     */
    public void sendSmsCode(String phone, String scene) {
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("phone", phone);
        // A null scene is sent as login.
        body.put("scene", scene != null ? scene : "login");

        // The outcome is ignored; callers get no success or failure signal.
        api.post("/api/sdk/sms_code", body, false, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {}
            @Override public void onFail(int code, String msg) {}
        });
    }

    /** 获取用户信息 */
    public void getUserInfo(ApiClient.Callback cb) {
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        // game_id is 0 before init succeeds; the call runs with the client's current token.
        body.put("game_id", config != null ? config.gameId : 0);
        api.post("/api/sdk/user_info", body, cb);
    }

    /**
     * 验证充值到账（通知服务端验证支付）
     */
    public void verifyRecharge(String orderNo, String receipt, String transactionId, String payMethod) {
        Map<String, Object> body = new HashMap<>();
        body.put("app_id", appId);
        body.put("order_no", orderNo);
        body.put("receipt", receipt);
        body.put("transaction_id", transactionId);
        body.put("pay_method", payMethod);

        // Both outcomes report through onPayFinished with a null payment object.
        api.post("/api/sdk/recharge_verify", body, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String data) {
                if (callback != null) callback.onPayFinished(code, msg, null);
            }
            @Override public void onFail(int code, String msg) {
                if (callback != null) callback.onPayFinished(code, msg, null);
            }
        });
    }

    // ==================== Getters ====================

    public boolean isInitialized() { return initialized; }

    public TokenManager getTokenManager() { return tokenMgr; }

    // ── 子角色令牌 getter/setter ──
    /** 获取子角色令牌（未设置时返回登录 Token） */
    public String getSubToken() {
        // Falls back to the login token when no sub-token has been set or it is empty.
        return (flowSubToken != null && !flowSubToken.isEmpty()) ? flowSubToken : tokenMgr.getToken();
    }

    public void setSubToken(String token) { this.flowSubToken = token; }

    public String getToken() { return tokenMgr.getToken(); }
    public boolean isLoggedIn() { return tokenMgr.isLoggedIn(); }
    public String getPlayerName() { return tokenMgr.getPlayerName(); }
    /** 获取当前登录账号 ID */
    public String getAccountId() {
        // The in-memory value wins; otherwise the stored account ID is used.
        if (currentAccountId != null) return currentAccountId;
        return tokenMgr.getAccountId();
    }
    /** 设置当前登录账号 ID */
    public void setAccountId(String accountId) { this.currentAccountId = accountId; }
    public CymeTiaConfig getConfig() { return config; }
    public Context getContext() { return ctx; }
    /** 当前前台 Activity（用于弹出 Activity 内页面） */
    public Activity getCurrentActivity() { return currentActivity; }
    public Gson getGson() { return gson; }
    public String getAppId() { return appId; }
    public ApiClient getApiClient() { return api; }
    /**
     * May be null when setCallback has not been called.
     */
    public CymeTiaCallback getCallback() { return callback; }
    /** 获取服务器地址（未获取配置时返回引导地址） */
    public String getBaseUrl() { return serverUrl != null ? serverUrl : bootstrapUrl; }
}
