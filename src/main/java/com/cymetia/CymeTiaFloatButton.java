/*
 * Shows a round floating button over the activity through WindowManager, starting half hidden past
 * the left edge. Dragging moves it, and on release it snaps to the nearer side. A tap slides it
 * fully into view and opens a dialog: a bottom sheet in portrait, or the left half of the screen
 * in landscape. The dialog holds a WebView that shows three platform H5 tabs, with page URLs built
 * by buildH5Url. show() must run first, because it creates floatBtn and floatParams, which
 * slideIn, slideOut and the touch listener then move through updateViewLayout. hide() detaches the
 * button. The logo is downloaded on a background thread and attached on the main thread.
 */
package com.cymetia;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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

import java.io.InputStream;
import java.net.URL;

/**
 * 悬浮按钮 — 拖拽 + 贴边 + 点击弹出用户中心
 */
public class CymeTiaFloatButton {

    private final Activity activity;
    private final CymeTiaConfig config;
    private final WindowManager wm;
    private final Context ctx;

    /**
     * Null whenever the button is not attached: it starts null, hide() nulls it, and a failed
     * show() resets it, so show() and slideIn use it as the "is shown" test.
     */
    private FrameLayout floatBtn;
    /**
     * Window position in pixels from the top-left corner; every drag and animation frame writes x
     * or y here and then calls updateViewLayout.
     */
    private WindowManager.LayoutParams floatParams;
    /**
     * True after slideOut and false after slideIn; onFloatClick uses it to decide whether a tap
     * opens the sheet or docks the button.
     */
    private boolean isExpanded = false;
    private int btnSize;
    /**
     * Measured once in show(), so the snap point and the sheet sizes use the dimensions from that
     * moment.
     */
    private int screenWidth, screenHeight;
    /**
     * The most recent sheet, kept so that opening a new one dismisses a sheet that is still
     * showing.
     */
    private Dialog sheetDialog;

    // 拖拽
    private float downX, downY;
    /**
     * Window position at ACTION_DOWN; during a drag the finger's raw delta is added to these, so
     * the button keeps its offset under the finger.
     */
    private float startX, startY;
    /**
     * Set once the finger moves more than 10 px from where it went down; it keeps a drag from also
     * firing onFloatClick.
     */
    private boolean isDragging = false;

    /**
     * Only stores its arguments; nothing is added to the window until show().
     */
    public CymeTiaFloatButton(Activity activity, CymeTiaConfig config) {
        this.activity = activity;
        this.config = config;
        this.wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        this.ctx = activity;
    }

    /**
     * Joins the base (config.h5Base when set, else the SDK base URL) with the path, then appends
     * app_id and _orient, plus token only when it is non-empty. For example, path
     * "/sdk-h5/settings" with no token gives base +
     * "/sdk-h5/settings?app_id=<id>&_orient=<orientation>". An empty path gives the bare base plus
     * query, which the sheet uses as its same-origin reference.
     */
    private String buildH5Url(String path) {
        CymeTia sdk = CymeTia.getInstance();
        String base = (config != null && config.h5Base != null) ? config.h5Base : sdk.getBaseUrl();
        StringBuilder sb = new StringBuilder(base + path);
        sb.append("?app_id=").append(sdk.getAppId());
        sb.append("&_orient=").append(sdk.getOrientation());
        String token = sdk.getToken();
        if (token != null && !token.isEmpty()) {
            sb.append("&token=").append(token);
        }
        return sb.toString();
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 4 dp at density 2.625 is
     * 10.5 + 0.5 = 11 px.
     */
    private int dp2px(int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns early if the config disables the button or it is already shown, so repeat calls
     * never add a second view. Any exception is logged and floatBtn is reset to null, so a later
     * call can retry.
     */
    public void show() {
        try {
            // 检查配置
            CymeTiaConfig.CymeTiaFloatConfig floatConfig = config != null ? config.floatButton : null;
            // Only an explicit enabled=false stops it; a null config or floatButton still shows
            // the button with defaults.
            if (floatConfig != null && !floatConfig.enabled) {
                return;
            }

            if (floatBtn != null) return;

            // Sizes of zero or below, and a missing config, fall back to 56 dp.
            int sizeDp = (floatConfig != null && floatConfig.size > 0) ? floatConfig.size : 56;
            btnSize = dp2px(sizeDp);
            screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;

            floatBtn = new FrameLayout(ctx);
            floatBtn.setLayoutParams(new FrameLayout.LayoutParams(btnSize, btnSize));

            // 圆形透明背景
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.TRANSPARENT);
            floatBtn.setBackground(circle);
            // Together with the oval background, clipping keeps the logo image inside a circle.
            floatBtn.setClipToOutline(true);

            // LayoutParams
            floatParams = new WindowManager.LayoutParams(
                    btnSize, btnSize,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    android.graphics.PixelFormat.TRANSLUCENT);
            // With TOP|LEFT, x and y are offsets from the top-left corner; FLAG_LAYOUT_NO_LIMITS
            // lets a negative x push the button partly off screen.
            floatParams.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;

            // Starts docked, with half its width hidden. For example, with btnSize 154 and
            // screenHeight 2400, x = -77 and y = 800 - 154 = 646.
            int off = btnSize / 2;
            floatParams.x = -off;
            floatParams.y = screenHeight / 3 - btnSize;

            // 触摸拖拽
            floatBtn.setOnTouchListener(new FloatTouchListener());
            // The touch listener passes DOWN and a non-drag UP to the view, so taps still become
            // clicks; the isDragging test stops a drag from counting as one.
            floatBtn.setOnClickListener(v -> { if (!isDragging) onFloatClick(); });

            wm.addView(floatBtn, floatParams);
            // Runs after attaching. It adds the cached logo at once, or fetches one in the
            // background.
            loadLogo();

        } catch (Exception e) {
            Log.e("CymeTia", "悬浮球显示失败: " + e.getMessage());
            floatBtn = null;
        }
    }

    /**
     * removeView failures are ignored, so floatBtn always ends null and show() can be called
     * again.
     */
    public void hide() {
        if (floatBtn != null) {
            try { wm.removeView(floatBtn); } catch (Exception ignored) {}
            floatBtn = null;
        }
    }

    /**
     * Uses the cached bitmap if present. Otherwise it takes the first non-empty value of the SDK
     * platform logo, config.platformLogo, config.gameLogo, then config.floatButton.icon. With
     * none, the button stays a transparent circle.
     */
    private void loadLogo() {
        if (CymeTia.sCachedLogoBitmap != null) {
            setLogoBitmap(CymeTia.sCachedLogoBitmap);
            return;
        }
        CymeTia sdk = CymeTia.getInstance();
        String logoUrl = null;
        if (sdk.getPlatformLogo() != null && !sdk.getPlatformLogo().isEmpty()) logoUrl = sdk.getPlatformLogo();
        if (logoUrl == null && config != null && config.platformLogo != null && !config.platformLogo.isEmpty())
            logoUrl = config.platformLogo;
        if (logoUrl == null && config != null && config.gameLogo != null && !config.gameLogo.isEmpty())
            logoUrl = config.gameLogo;
        if (logoUrl == null && config != null && config.floatButton != null
                && config.floatButton.icon != null && !config.floatButton.icon.isEmpty())
            logoUrl = config.floatButton.icon;

        if (logoUrl == null) return;

        // A relative path gets the SDK base URL in front, adding "/" when needed, so "img/a.png"
        // becomes base + "/img/a.png". If the base is empty, the path stays relative, new URL
        // throws, and only a log line results.
        if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
            String base = sdk.getBaseUrl();
            if (base != null && !base.isEmpty()) {
                logoUrl = base + (logoUrl.startsWith("/") ? "" : "/") + logoUrl;
            }
        }

        final String url = logoUrl;
        Log.d("CymeTia", "加载logo: " + url);
        // The download runs off the main thread; the decoded bitmap is posted back, since views
        // may only be changed on the main thread.
        new Thread(() -> {
            try {
                InputStream is = new URL(url).openStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                // Nothing is posted if decoding gave null or the button was hidden meanwhile.
                if (bmp != null && floatBtn != null) {
                    new Handler(Looper.getMainLooper()).post(() -> setLogoBitmap(bmp));
                }
            } catch (Exception e) {
                Log.d("CymeTia", "加载logo失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Adds an ImageView that fills the button, and CENTER_CROP covers the circle. Exceptions are
     * swallowed, including floatBtn having become null through hide() before a posted call runs.
     */
    private void setLogoBitmap(Bitmap bmp) {
        try {
            ImageView img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            floatBtn.addView(img, lp);
            img.setImageBitmap(bmp);
        } catch (Exception ignored) {}
    }

    // ========== 点击 → 展开菜单 ==========

    private void onFloatClick() {
        // When expanded, a tap docks the button. Otherwise it slides the button fully out and
        // opens the sheet; the sheet's dismiss listener docks it again.
        if (isExpanded) { slideIn(); } else { slideOut(); showMenu(); }
    }

    private void showMenu() {
        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
        }

        // The translucent, no-title theme lets the custom background and dim show through.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        sheetDialog = dialog;

        Window window = dialog.getWindow();
        if (window != null) {
            boolean isLand = activity.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());

            // Landscape uses a half-width, full-height panel on the left; portrait uses a
            // full-width panel at the bottom. For example, screenHeight 2400 gives 1728 px.
            if (isLand) {
                lp.width = (int) (screenWidth * 0.5);
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = android.view.Gravity.LEFT;
            } else {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = (int) (screenHeight * 0.72);
                lp.gravity = android.view.Gravity.BOTTOM;
            }

            if (isLand) {
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Darkens what is behind the sheet to 35%.
            window.setDimAmount(0.35f);
        }

        // ===== 容器 =====
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        float r = dp2px(16);
        // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        container.setBackground(bg);

        // ===== 顶部：居中标题 + 右上角 X =====
        FrameLayout header = new FrameLayout(activity);
        header.setPadding(dp2px(16), dp2px(14), dp2px(8), dp2px(14));

        TextView title = new TextView(activity);
        title.setText("用户中心");
        title.setTextSize(15);
        title.setTextColor(Color.argb(255, 59, 130, 246));
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = android.view.Gravity.CENTER;
        title.setLayoutParams(titleLp);
        header.addView(title);

        TextView closeBtn = new TextView(activity);
        closeBtn.setText("X");
        closeBtn.setTextSize(18);
        closeBtn.setTextColor(Color.argb(255, 150, 150, 150));
        closeBtn.setGravity(android.view.Gravity.CENTER);
        closeBtn.setPadding(dp2px(8), dp2px(2), dp2px(8), dp2px(2));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        closeLp.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
        closeBtn.setLayoutParams(closeLp);
        // Dismissing here also runs the dismiss listener.
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);

        container.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // ===== 内容 WebView =====
        WebView contentWebView = new WebView(activity);
        // Every way of closing the sheet, including back and the X, returns the button to the
        // edge and releases the sheet's WebView.
        dialog.setOnDismissListener(d -> { slideIn(); contentWebView.destroy(); });
        // Height 0 with weight 1 gives the WebView all the space between the header and the tab
        // bar.
        LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        container.addView(contentWebView, wvParams);

        WebSettings ws = contentWebView.getSettings();
        // JavaScript and DOM storage are on for the H5 pages; file access is off and mixed content
        // is refused.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Payment app schemes and other sites are handed to the system instead of the
                // WebView. Returning true stops the WebView from loading them, and a missing app
                // is ignored. The platform's own pages load in place.
                if (url != null && (url.startsWith("weixin://") || url.startsWith("alipay://")
                        || url.startsWith("alipays://") || url.startsWith("weixin:")
                        || !CymeTiaWebView.isSameOrigin(url, buildH5Url("")))) {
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
        contentWebView.setWebChromeClient(new WebChromeClient());

        // JS Bridge
        contentWebView.addJavascriptInterface(new Object() {
            // Pages call this as CymeTiaBridge.openRecharge() on a non-UI thread, so the load is
            // posted to the main thread. The recharge page replaces the current page, and the tab
            // highlight stays as it was.
            @JavascriptInterface
            public void openRecharge() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    contentWebView.loadUrl(buildH5Url("/sdk-h5/recharge"));
                });
            }
            // Dismisses first, which docks the button and destroys the WebView, then asks the SDK
            // to log out and log in again.
            @JavascriptInterface
            public void close() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    dialog.dismiss();
                    CymeTia.getInstance().onLogoutAndRelogin();
                });
            }
        }, "CymeTiaBridge");

        // ===== 底部 Tab 栏 =====
        LinearLayout tabBar = new LinearLayout(activity);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setGravity(android.view.Gravity.CENTER);
        tabBar.setPadding(0, dp2px(8), 0, dp2px(8));
        tabBar.setBackgroundColor(Color.argb(255, 250, 250, 250));

        // Titles and URLs are parallel arrays matched by index. URLs are built when the sheet
        // opens, so they carry the token of that moment.
        String[] tabTitles = {"我的", "客服", "福利"};
        String[] tabUrls = {buildH5Url("/sdk-h5/settings"), buildH5Url("/sdk-h5/service"),
                buildH5Url("/sdk-h5/welfare")};
        // A one-element array lets the click lambdas write the selection; it starts at 0, so the
        // first tab loads first.
        int[] selected = {0};
        for (int i = 0; i < tabTitles.length; i++) {
            TextView tab = new TextView(activity);
            tab.setText(tabTitles[i]);
            tab.setTextSize(13);
            tab.setGravity(android.view.Gravity.CENTER);
            tab.setPadding(dp2px(20), dp2px(10), dp2px(20), dp2px(10));
            tab.setTextColor(i == 0 ? Color.argb(255, 59, 130, 246) : Color.argb(255, 130, 130, 130));
            final int index = i;
            // Recolors every child of tabBar; this relies on tabBar holding only these TextViews.
            tab.setOnClickListener(v -> {
                selected[0] = index;
                // 高亮当前 tab
                for (int j = 0; j < tabBar.getChildCount(); j++) {
                    ((TextView) tabBar.getChildAt(j)).setTextColor(
                            j == index ? Color.argb(255, 59, 130, 246) : Color.argb(255, 130, 130, 130));
                }
                contentWebView.loadUrl(tabUrls[index]);
            });
            // Zero width with weight 1 gives the three tabs equal thirds of the bar.
            tabBar.addView(tab, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        container.addView(tabBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(container);
        dialog.setCancelable(true);
        dialog.show();

        // Loads the selected tab after the dialog is shown.
        contentWebView.loadUrl(tabUrls[selected[0]]);
    }

    // ========== 贴边（使用动画） ==========

    private void slideIn() {
        // The sheet's dismiss listener runs after a close that already called hide().
        if (floatBtn == null) return;
        // Animates x from its current value to -btnSize/2 over 120 ms, writing each frame to the
        // window. A button that was snapped to the right edge moves back to the left dock.
        isExpanded = false;
        int targetX = -(btnSize / 2);
        ValueAnimator anim = ValueAnimator.ofInt(floatParams.x, targetX);
        anim.setDuration(120);
        anim.addUpdateListener(animation -> {
            floatParams.x = (int) animation.getAnimatedValue();
            wm.updateViewLayout(floatBtn, floatParams);
        });
        anim.start();
    }

    /**
     * Brings the button fully into view at x = 0. It is reached only by tapping the attached
     * button, so floatBtn is set.
     */
    private void slideOut() {
        isExpanded = true;
        int targetX = 0;
        ValueAnimator anim = ValueAnimator.ofInt(floatParams.x, targetX);
        anim.setDuration(120);
        anim.addUpdateListener(animation -> {
            floatParams.x = (int) animation.getAnimatedValue();
            wm.updateViewLayout(floatBtn, floatParams);
        });
        anim.start();
    }

    // ========== 触摸拖拽 ==========

    public class FloatTouchListener implements View.OnTouchListener {
        /**
         * Created only by show(), which attaches it to floatBtn.
         */
        private FloatTouchListener() {}

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Records the finger and window positions and clears the drag flag. Returning
                // false lets the view's own click handling see the gesture.
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = floatParams.x;
                    startY = floatParams.y;
                    isDragging = false;
                    return false;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Until the finger is more than 10 px away on either axis, nothing moves, so
                    // small jitter stays a tap.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        isDragging = true;
                        floatParams.x = (int) (startX + dx);
                        floatParams.y = (int) (startY + dy);
                        wm.updateViewLayout(floatBtn, floatParams);
                    }
                    // MOVE is always consumed, moved or not.
                    return true;

                // Snaps to the side the button is on. For example, with screenWidth 1080 and
                // btnSize 154, mid is 463. At x = 500 the target is 1080 - 154 - 11 = 915, fully
                // visible; at x = 300 the target is -77, half hidden.
                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        int currentX = floatParams.x;
                        int mid = screenWidth / 2 - btnSize / 2;
                        int targetX = currentX > mid
                                ? screenWidth - btnSize - dp2px(4)
                                : -(btnSize / 2);
                        isExpanded = (targetX == 0);
                        ValueAnimator anim = ValueAnimator.ofInt(floatParams.x, targetX);
                        anim.setDuration(150);
                        anim.addUpdateListener(a -> {
                            floatParams.x = (int) a.getAnimatedValue();
                            wm.updateViewLayout(floatBtn, floatParams);
                        });
                        anim.start();
                    }
                    // After a drag, UP is consumed so no click fires; after a tap it passes
                    // through, and the view performs the click.
                    return isDragging;
            }
            return false;
        }
    }
}
