/*
 * Shows a draggable round button over the host activity that docks to a screen edge. A tap slides
 * it fully into view and opens a dialog whose WebView shows a three-tab user center. show() must
 * run first because it creates floatBtn and floatParams, which the slide, drag and logo code then
 * change and push through updateViewLayout. The logo downloads on a worker thread and is applied
 * on the main thread. Closing the dialog by any route slides the button back to half-hidden.
 */
package com.valbebex.core.hema.protect;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaPay;

import java.io.InputStream;
import java.net.URL;

/**
 * 悬浮球
 */
public class SdkHemaSecureBridge_FloatWindow {

    /**
     * ctx is the same object as activity and is used for resources and for building the button
     * views.
     */
    private final Activity activity;
    private final SdkHemaSecureBridge_Config config;
    private final WindowManager wm;
    private final Context ctx;

    /**
     * Null means the button is not on screen: show() returns early while it is set, and hide() or
     * a failed show() clears it so show() can add it again.
     */
    private FrameLayout floatBtn;
    /**
     * x below zero places part of the button off the left edge, which FLAG_LAYOUT_NO_LIMITS
     * allows.
     */
    private WindowManager.LayoutParams floatParams;

    // 边缘吸附 + 展开/折叠
    private int screenWidth, screenHeight;
    /**
     * Button size in pixels, fixed in show() and used for both the window size and the dock
     * offsets.
     */
    private int btnSize;
    /**
     * True only when the button sits fully visible at x=0; onFloatClick uses it to choose between
     * opening and collapsing.
     */
    private boolean isExpanded = false;

    /**
     * Only the latest menu dialog is kept, so showMenu can dismiss it before building a new one.
     */
    private Dialog sheetDialog;

    // 触摸拖拽
    private float downX, downY, startX, startY;
    /**
     * Set once a move passes 10px from the press point; the click listener reads it so that ending
     * a drag does not also open the menu.
     */
    private boolean isDragging;

    /**
     * No views are created here; nothing appears until show() is called.
     */
    public SdkHemaSecureBridge_FloatWindow(Activity activity, SdkHemaSecureBridge_Config config) {
        this.activity = activity;
        this.config = config;
        this.wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        this.ctx = activity;
    }

    public void show() {
        try {
            // A null config or missing floatButton block still shows a default button; only an
            // explicit enabled=false stops it.
            SdkHemaSecureBridge_Config.FloatConfig fb = config != null ? config.floatButton : null;
            if (fb != null && !fb.enabled) return;
            if (floatBtn != null) return;// 已显示

            // For example, size 48 at density 2.0 gives 96px, while a missing or zero size gives
            // 56dp, which is 112px at that density.
            btnSize = fb != null && fb.size > 0 ? dp2px(fb.size) : dp2px(56);

            // Screen size is read once here and reused later by the menu sizing and the drag snap.
            screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;

            floatBtn = new FrameLayout(ctx);
            floatBtn.setLayoutParams(new FrameLayout.LayoutParams(btnSize, btnSize));

            // 圆形背景
            GradientDrawable circleBg = new GradientDrawable();
            circleBg.setShape(GradientDrawable.OVAL);
            circleBg.setColor(Color.TRANSPARENT);
            floatBtn.setBackground(circleBg);
            // Clipping to the oval outline makes the square logo image show as a circle.
            floatBtn.setClipToOutline(true);

            // 创建悬浮窗参数
            floatParams = new WindowManager.LayoutParams(
                    btnSize, btnSize,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            floatParams.gravity = Gravity.TOP | Gravity.LEFT;
            // 初始贴左边，露出一半
            floatParams.x = -(btnSize / 2);
            // On a 2400px-tall screen with a 112px button, y = 800 - 112 = 688.
            floatParams.y = screenHeight / 3 - btnSize;

            floatBtn.setOnTouchListener(new FloatTouchListener());
            floatBtn.setOnClickListener(v -> {
                if (!isDragging) onFloatClick();
            });

            wm.addView(floatBtn, floatParams);

            // Called after addView because the download thread posts the bitmap only while
            // floatBtn is set.
            loadLogo();

        } catch (Exception e) {
            Log.e("SdkHemaSecureBridge_Init", "悬浮球显示失败: " + e.getMessage());
            floatBtn = null;
        }
    }

    // ==================== 点击处理 ====================

    private void onFloatClick() {
        // slideOut always targets x=0, so a button docked on the right moves to the left edge
        // before the menu opens.
        if (isExpanded) slideIn(); else { slideOut(); showMenu(); }
    }

    private void slideOut() {
        // 滑动到屏幕左边缘，完整露出
        isExpanded = true;
        // Animates over 120ms from the current x to 0, pushing the new position to the window
        // manager on every frame.
        ValueAnimator anim = ValueAnimator.ofInt(floatParams.x, 0);
        anim.setDuration(120);
        anim.addUpdateListener(va -> {
            floatParams.x = (int) va.getAnimatedValue();
            wm.updateViewLayout(floatBtn, floatParams);
        });
        anim.start();
    }

    private void slideIn() {
        // 回到左边缘，露出一半
        isExpanded = false;
        // Animates back to the half-hidden left position, the same x that show() starts from.
        ValueAnimator anim = ValueAnimator.ofInt(floatParams.x, -(btnSize / 2));
        anim.setDuration(120);
        anim.addUpdateListener(va -> {
            floatParams.x = (int) va.getAnimatedValue();
            wm.updateViewLayout(floatBtn, floatParams);
        });
        anim.start();
    }

    /**
     * A removeView failure is ignored so floatBtn is still cleared and a later show() can add the
     * button again.
     */
    public void hide() {
        if (floatBtn != null) {
            try { wm.removeView(floatBtn); } catch (Exception ignored) {}
            floatBtn = null;
        }
    }

    // ==================== Logo 加载 ====================

    private void loadLogo() {
        // A cached bitmap is used when present; otherwise the first non-empty source wins, in the
        // order SDK platform logo, config platformLogo, config gameLogo, then the button icon.
        Bitmap cached = CymeTia.sCachedLogoBitmap;
        if (cached != null) { setLogoBitmap(cached); return; }
        String logoUrl = null;
        CymeTia sdk = CymeTia.getInstance();
        if (sdk.getPlatformLogo() != null && !sdk.getPlatformLogo().isEmpty()) logoUrl = sdk.getPlatformLogo();
        if (logoUrl == null && config != null && config.platformLogo != null && !config.platformLogo.isEmpty()) logoUrl = config.platformLogo;
        if (logoUrl == null && config != null && config.gameLogo != null && !config.gameLogo.isEmpty()) logoUrl = config.gameLogo;
        SdkHemaSecureBridge_Config.FloatConfig fb = config != null ? config.floatButton : null;
        if (logoUrl == null && fb != null && fb.icon != null && !fb.icon.isEmpty()) logoUrl = fb.icon;
        if (logoUrl == null) return;
        // A relative path is joined to the SDK base URL with exactly one slash, so "img/logo.png"
        // and "/img/logo.png" both become base + "/img/logo.png"; without a base the URL stays
        // relative and the download fails and is logged.
        if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
            String base = sdk.getBaseUrl();
            if (base != null && !base.isEmpty()) logoUrl = base + (logoUrl.startsWith("/") ? "" : "/") + logoUrl;
        }
        Log.d("SdkHemaSecureBridge_Init", "加载logo: " + logoUrl);
        String finalUrl = logoUrl;
        // The download runs off the main thread, and the result is posted back because views may
        // be changed only on the UI thread; if the button is gone by then, setLogoBitmap's catch
        // absorbs the failure.
        new Thread(() -> {
            try {
                URL url = new URL(finalUrl);
                InputStream is = url.openStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                if (bmp != null && floatBtn != null)
                    new Handler(Looper.getMainLooper()).post(() -> setLogoBitmap(bmp));
            } catch (Exception e) { Log.d("SdkHemaSecureBridge_Init", "加载logo失败: " + e.getMessage()); }
        }).start();
    }

    /**
     * Each call adds another ImageView filling the button; CENTER_CROP fills the circle without
     * leaving empty bands.
     */
    private void setLogoBitmap(Bitmap bmp) {
        try {
            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            floatBtn.addView(iv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            iv.setImageBitmap(bmp);
        } catch (Exception ignored) {}
    }

    /**
     * Rounds half up; for example 15dp at density 2.625 is 39.375 + 0.5, which truncates to 39px.
     */
    private int dp2px(int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ==================== 菜单面板 ====================

    private void showMenu() {
        if (sheetDialog != null && sheetDialog.isShowing()) sheetDialog.dismiss();

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        sheetDialog = dialog;

        Window win = dialog.getWindow();
        if (win != null) {
            // In landscape the panel is a full-height sheet on the left half of the screen; in
            // portrait it is a bottom sheet 72% tall, for example 1728px on a 2400px screen.
            boolean isLandscape = activity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            wlp.copyFrom(win.getAttributes());
            if (isLandscape) {
                wlp.width = (int) (screenWidth * 0.5);
                wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.gravity = Gravity.LEFT;
            } else {
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.height = (int) (screenHeight * 0.72);
                wlp.gravity = Gravity.BOTTOM;
            }
            if (isLandscape) wlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            win.setAttributes(wlp);
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setDimAmount(0.35f);
        }

        // Every way of closing the dialog (X button, back key or the JS bridge) ends here, so the
        // button always collapses with it.
        dialog.setOnDismissListener(d -> slideIn());

        // ===== Root =====
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable topBg = new GradientDrawable();
        topBg.setColor(Color.WHITE);
        // The radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded.
        topBg.setCornerRadii(new float[]{dp2px(16), dp2px(16), dp2px(16), dp2px(16), 0, 0, 0, 0});
        root.setBackground(topBg);

        // ===== Title Bar =====
        FrameLayout titleBar = new FrameLayout(activity);
        titleBar.setPadding(dp2px(16), dp2px(14), dp2px(8), dp2px(14));
        TextView tvTitle = new TextView(activity);
        tvTitle.setText("用户中心");
        tvTitle.setTextSize(15);
        tvTitle.setTextColor(Color.argb(255, 59, 130, 246));
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER; tvTitle.setLayoutParams(tlp);
        titleBar.addView(tvTitle);

        TextView btnClose = new TextView(activity);
        btnClose.setText("X");
        btnClose.setTextSize(18);
        btnClose.setTextColor(Color.argb(255, 150, 150, 150));
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setPadding(dp2px(8), dp2px(2), dp2px(8), dp2px(2));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.END | Gravity.CENTER_VERTICAL; btnClose.setLayoutParams(clp);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        titleBar.addView(btnClose);
        root.addView(titleBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ===== WebView =====
        WebView webView = new WebView(activity);
        // Zero height with weight 1 makes the WebView take all the space left between the title
        // bar and the tab bar.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        WebSettings ws = webView.getSettings();
        // JavaScript must be on for the bridge below to be reachable from the page; file access
        // stays off.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        // 拦截支付/放行
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Payment-app schemes are opened as external intents, and true is returned even
                // when no app handles them, so the WebView never tries to load such a URL itself;
                // any other URL returns false and loads in place.
                if (url != null && (url.startsWith("weixin://") || url.startsWith("alipay://")
                        || url.startsWith("alipays://") || url.startsWith("weixin:"))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // JS 桥接
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openRecharge() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isH5Origin(webView.getUrl())) return;
                    dialog.dismiss();
                    CymeTia sdk = CymeTia.getInstance();
                    CymeTiaPay pay = new CymeTiaPay();
                    // The recharge uses the fixed product and role values set here, whatever the
                    // page passes.
                    pay.productId = "coin_60"; pay.productName = "60平台币"; pay.productPrice = "6.00";
                    pay.serverId = "1"; pay.serverName = "一区"; pay.roleId = "1001"; pay.roleName = "玩家";
                    sdk.createRecharge(pay);
                });
            }
            @JavascriptInterface
            public void close() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isH5Origin(webView.getUrl())) return;
                    dialog.dismiss();
                    // The dialog is dismissed first, so the button collapses before the logout and
                    // relogin starts.
                    CymeTia.getInstance().onLogoutAndRelogin();
                });
            }
        }, "CymeTiaBridge");

        // ===== Tab Bar =====
        LinearLayout tabBar = new LinearLayout(activity);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setGravity(Gravity.CENTER);
        tabBar.setPadding(0, dp2px(8), 0, dp2px(8));
        tabBar.setBackgroundColor(Color.argb(255, 250, 250, 250));

        String[] tabNames = {"我的", "客服", "福利"};
        // The tab URLs line up with tabNames by index and are built once per menu, so the token
        // they carry is the one current when the menu opened.
        String[] tabUrls = {buildH5Url("/sdk-h5/settings"), buildH5Url("/sdk-h5/service"), buildH5Url("/sdk-h5/welfare")};
        // A one-element array lets the tab lambdas update the selected index.
        final int[] selectedIdx = {0};

        for (int i = 0; i < tabNames.length; i++) {
            final int idx = i;
            TextView tab = new TextView(activity);
            tab.setText(tabNames[i]);
            tab.setTextSize(13);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(10));
            tab.setTextColor(idx == 0 ? Color.argb(255, 59, 130, 246) : Color.argb(255, 130, 130, 130));
            tab.setOnClickListener(v -> {
                selectedIdx[0] = idx;
                // Recoloring assumes tabBar holds only these TextViews, in tab order.
                for (int j = 0; j < tabBar.getChildCount(); j++) {
                    TextView t = (TextView) tabBar.getChildAt(j);
                    t.setTextColor(j == idx ? Color.argb(255, 59, 130, 246) : Color.argb(255, 130, 130, 130));
                }
                webView.loadUrl(tabUrls[idx]);
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(tabBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.show();
        // The first page loads after show(), starting on index 0, the first tab.
        webView.loadUrl(tabUrls[selectedIdx[0]]);
    }

    private boolean isH5Origin(String url) {
        if (url == null) return false;
        CymeTia sdk = CymeTia.getInstance();
        String h5Base = config != null && config.h5Base != null ? config.h5Base : sdk.getBaseUrl();
        if (h5Base == null) return false;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(h5Base);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    /**
     * Produces h5Base + path + "?app_id=" + appId, and adds "&token=" + token only when a token is
     * present.
     */
    private String buildH5Url(String path) {
        CymeTia sdk = CymeTia.getInstance();
        String h5Base = config != null && config.h5Base != null ? config.h5Base : sdk.getBaseUrl();
        StringBuilder sb = new StringBuilder(h5Base + path);
        sb.append("?app_id=").append(sdk.getAppId());
        String token = sdk.getToken();
        if (token != null && !token.isEmpty()) sb.append("&token=").append(token);
        return sb.toString();
    }

    // ==================== 触摸拖拽 ====================

    private class FloatTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = floatParams.x;
                    startY = floatParams.y;
                    isDragging = false;
                    return false;

                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - downX;
                    float dy = e.getRawY() - downY;
                    // Raw screen coordinates are used, so the finger's offset from the press point
                    // is added to the button's start position; moves within 10px still count as a
                    // tap.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        isDragging = true;
                        floatParams.x = (int) (startX + dx);
                        floatParams.y = (int) (startY + dy);
                        wm.updateViewLayout(floatBtn, floatParams);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        // 拖拽结束：吸附到最近边缘，保持 Y 不变
                        int targetX = (floatParams.x > screenWidth / 2 - btnSize / 2)
                                ? screenWidth - btnSize - dp2px(4)   // 右边
                                : -(btnSize / 2);   // 左边，露出一半
                        // The left target is -(btnSize/2), so this is true only if the right
                        // target works out to 0; after a drag, the next tap normally takes the
                        // slide-out-and-open-menu path.
                        isExpanded = (targetX == 0);

                        ValueAnimator anim = ValueAnimator.ofInt(floatParams.x, targetX);
                        anim.setDuration(150);
                        anim.addUpdateListener(va -> {
                            floatParams.x = (int) va.getAnimatedValue();
                            wm.updateViewLayout(floatBtn, floatParams);
                        });
                        anim.start();
                    }
                    return isDragging;
            }
            return false;
        }
    }
}
