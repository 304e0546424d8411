/*
 * Shows web pages in two kinds of WebView dialogs: a centred popup built by show and an
 * edge-anchored panel built by showBottomSheet. Each kind has its own static slot, so only the
 * latest dialog of each kind is tracked. Both builders set up the WebView the same way. They keep
 * same-origin links inside it, hand other links and the weixin/alipay schemes to the system as
 * ACTION_VIEW intents, and register an SdkJSBridge under the name CymeTiaBridge. Page script calls
 * that bridge, which runs its UI work on the main looper, closes dialogs through dismiss or
 * dismissBottomSheet, and passes results to the CymeTia singleton and its callback.
 */
package com.cymetia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymetia.internal.ImageSaver;

public class CymeTiaWebView {

    /**
     * The centred popup that dismiss closes. show overwrites it, and onPopupReady compares its own
     * dialog against it before choosing how to close.
     */
    private static android.app.Dialog currentDialog;
    /**
     * The panel that dismissBottomSheet closes. showBottomSheet assigns it before building the
     * content, so a close request can reach it while it is being set up.
     */
    private static android.app.Dialog bottomSheetDialog;
    /** bottomSheet 的标题栏容器,供 SdkJSBridge.setTitleVisible 控制显隐 */
    private static android.widget.FrameLayout bottomSheetTitleBar;

    /** 关闭居中弹窗 */
    public static void dismiss() {
        // The null check makes this a no-op when no popup is tracked, which lets closeWebView call
        // both close methods blindly. The slot is cleared even if the dialog was already hidden,
        // so a second call does nothing.
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = null;
        }
    }

    /** 关闭底部面板 */
    public static void dismissBottomSheet() {
        if (bottomSheetDialog != null) {
            if (bottomSheetDialog.isShowing()) {
                bottomSheetDialog.dismiss();
            }
            bottomSheetDialog = null;
        }
    }

    /** 同源（协议、主机、端口一致）的页面才留在带 Bridge 的 WebView 内 */
    static boolean isSameOrigin(String url, String pageUrl) {
        // Only scheme and authority are compared, case-insensitively; path, query and fragment are
        // ignored. The authority includes any explicit port, so a host with ":443" added does not
        // match the same host without it. A relative link has a null scheme and counts as a
        // different origin.
        android.net.Uri a = android.net.Uri.parse(url), b = android.net.Uri.parse(pageUrl);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getAuthority() != null && a.getAuthority().equalsIgnoreCase(b.getAuthority());
    }

    /**
     * Dismisses any showing popup, sizes the window from the screen, then builds a rounded white
     * column: an optional title, then the WebView. The page is loaded only after the dialog is
     * shown.
     */
    public static void show(Context context, String url, String title) {
        // Dismissing the old dialog fires its listener, which destroys its WebView; the static
        // slot is then overwritten with the new dialog.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        android.app.Dialog dialog = new android.app.Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar);
        currentDialog = dialog;
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int sw = dm.widthPixels, sh = dm.heightPixels;
            boolean isLandscape = context.getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

            android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
            // Copying the current attributes keeps what the translucent theme set, so only size,
            // gravity and the dim flag change.
            lp.copyFrom(window.getAttributes());
            if (isLandscape) {
                // Worked example: landscape 2400x1080 gives 1440x918 px; portrait 1080x2400 gives
                // 950x1560 px, because the int cast truncates 950.4.
                lp.width = (int)(sw * 0.60);
                lp.height = (int)(sh * 0.85);
            } else {
                lp.width = (int)(sw * 0.88);
                lp.height = (int)(sh * 0.65);
            }
            lp.gravity = android.view.Gravity.CENTER;
            lp.flags |= android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setDimAmount(0.35f);
        }

        android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable rd = new android.graphics.drawable.GradientDrawable();
        rd.setColor(android.graphics.Color.WHITE);
        rd.setCornerRadius(dp(context, 16));
        layout.setBackground(rd);
        // Clipping to the outline of the rounded background keeps child views from drawing square
        // corners over it.
        layout.setClipToOutline(true);

        if (title != null && !title.isEmpty()) {
            android.widget.TextView tv = new android.widget.TextView(context);
            tv.setText(title);
            tv.setTextSize(15);
            tv.setTextColor(android.graphics.Color.argb(255, 59, 130, 246));
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
            layout.addView(tv, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        android.widget.FrameLayout webContainer = new android.widget.FrameLayout(context);
        webContainer.setBackgroundColor(android.graphics.Color.WHITE);
        webContainer.setClipToOutline(true);
        // Height 0 with weight 1 lets the web area take all height left below the optional title.
        layout.addView(webContainer, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        WebView webView = new WebView(context);
        android.widget.FrameLayout.LayoutParams wlp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        int margin = dp(context, 4);
        wlp.setMargins(margin, margin, margin, margin);
        webView.setLayoutParams(wlp);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // 禁止 file 协议访问
        ws.setAllowFileAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        // Together with wide viewport, the page is laid out at its own viewport width and zoomed
        // out to fit the dialog.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // 已登录时在 UA 中标记 SDK
        final String token = CymeTia.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            webView.getSettings().setUserAgentString(
                webView.getSettings().getUserAgentString() + " CymeTia/1.0");
        }
        // The override's parameter is also named url and shadows this one, so the page address is
        // copied here to serve as the origin reference.
        final String pageUrl = url;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false for a null URL leaves the load to the WebView itself.
                if (url == null) return false;
                // 微信/支付宝协议及其他站点 → 系统拉起
                if (url.startsWith("weixin://") || url.startsWith("alipay://")
                        || url.startsWith("alipays://") || url.startsWith("weixin:")
                        || !isSameOrigin(url, pageUrl)) {
                    // If no app handles the intent, startActivity throws and the error is
                    // swallowed. True is still returned, so the WebView never loads a foreign link
                    // itself.
                    try {
                        android.content.Intent intent = new android.content.Intent(
                                android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }
                // Same-origin links stay in this WebView, where the bridge is still registered.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        // 注册 JS Bridge
        SdkJSBridge bridge = new SdkJSBridge(dialog, webView);
        // Page script reaches this object as window.CymeTiaBridge; only methods marked
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(bridge, "CymeTiaBridge");

        webContainer.addView(webView);
        // Whoever closes the dialog, the WebView is destroyed through this listener, including
        // when a newer show call replaces the dialog.
        dialog.setOnDismissListener(d -> webView.destroy());
        dialog.setContentView(layout);
        // Not cancelable, so Back does not close it; only dismiss or a bridge call does.
        dialog.setCancelable(false);
        dialog.show();

        // With a null or empty url the dialog still opens, showing a blank page.
        if (url != null && !url.isEmpty()) webView.loadUrl(url);
    }

    /**
     * 底部面板式浮层
     *
     * 竖屏贴底、宽度铺满、高度 65%;横屏靠左、宽度 50%、高度铺满;上圆下直
     */
    public static void showBottomSheet(Context context, String url, String title) {
        // Same replace-then-rebuild pattern as show, but using the panel's own slot.
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }

        bottomSheetDialog = new android.app.Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar);
        android.app.Dialog dialog = bottomSheetDialog;
        android.view.Window window = dialog.getWindow();

        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenW = dm.widthPixels, screenH = dm.heightPixels;
        boolean isLandscape = context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

        if (window != null) {
            android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
            lp.copyFrom(window.getAttributes());
            // Worked example: portrait 1080x2400 gives full width by 1560 px at the bottom;
            // landscape 2400x1080 gives 1200 px wide at full height on the left.
            if (isLandscape) {
                lp.width = (int) (screenW * 0.5);
                lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = android.view.Gravity.LEFT;
            } else {
                lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = (int) (screenH * 0.65);
                lp.gravity = android.view.Gravity.BOTTOM;
            }
            // 横屏：允许窗口不受屏幕边界限制
            if (isLandscape) {
                lp.flags |= android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }
            lp.flags |= android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setDimAmount(0.35f);
            // 竖屏：使用半透明窗口动画
            if (!isLandscape) {
                // The animation is set only in portrait; landscape keeps the theme's default.
                window.setWindowAnimations(android.R.style.Animation_Translucent);
            }
        }

        android.widget.LinearLayout sheet = new android.widget.LinearLayout(context);
        sheet.setOrientation(android.widget.LinearLayout.VERTICAL);
        sheet.setBackgroundColor(android.graphics.Color.WHITE); // fallback（避免透明）
        android.graphics.drawable.GradientDrawable sheetBg = new android.graphics.drawable.GradientDrawable();
        sheetBg.setColor(android.graphics.Color.WHITE);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so the top corners are rounded and the bottom stays square.
        sheetBg.setCornerRadii(new float[]{
            dp(context, 16), dp(context, 16),
            dp(context, 16), dp(context, 16),
            0, 0, 0, 0});
        sheet.setBackground(sheetBg);

        // 标题栏（可由 H5 通过 setTitleVisible 隐藏）
        android.widget.FrameLayout titleBar = new android.widget.FrameLayout(context);
        titleBar.setPadding(dp(context, 16), dp(context, 14), dp(context, 8), dp(context, 14));

        android.widget.TextView tv = new android.widget.TextView(context);
        // Unlike show, the bar is always added, even with a null title, so its padding takes up
        // height until setTitleVisible hides it.
        tv.setText(title != null ? title : "");
        tv.setTextSize(15);
        tv.setTextColor(android.graphics.Color.argb(255, 59, 130, 246));
        android.widget.FrameLayout.LayoutParams tvLp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        tvLp.gravity = android.view.Gravity.CENTER;
        tv.setLayoutParams(tvLp);
        titleBar.addView(tv);
        // 暴露给 SdkJSBridge.setTitleVisible 控制显隐
        bottomSheetTitleBar = titleBar;

        sheet.addView(titleBar, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        WebView webView = new WebView(context);
        // Added straight into the column with weight 1 and no margin, so it fills all height below
        // the title bar.
        sheet.addView(webView, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Same settings as show, except that no user-agent suffix is added here.
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // 禁止 file 协议访问
        ws.setAllowFileAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        // 拦截 weixin:// / alipay:// 等协议及其他站点,交给系统拉起对应 app 或浏览器
        final String pageUrl = url;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                if (url.startsWith("weixin://") || url.startsWith("alipay://")
                        || url.startsWith("alipays://") || url.startsWith("weixin:")
                        || !isSameOrigin(url, pageUrl)) {
                    try {
                        android.content.Intent intent = new android.content.Intent(
                                android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(url));
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception ignored) {
                        // 本地无对应 app 时忽略
                    }
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        // 注册 JS Bridge
        SdkJSBridge bridge = new SdkJSBridge(dialog, webView);
        webView.addJavascriptInterface(bridge, "CymeTiaBridge");

        dialog.setOnDismissListener(d -> webView.destroy());
        dialog.setContentView(sheet);
        dialog.setCancelable(false);
        // Besides Back, taps on the dimmed area outside the panel also do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        if (url != null && !url.isEmpty()) webView.loadUrl(url);
    }

    /**
     * Multiplies by display density and truncates; for example, 14 dp at density 1.5 gives 21 px.
     */
    private static int dp(Context ctx, int dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density);
    }


    /**
     * JS ↔ Java 桥接
     *
     * JS → 调用:  window.CymeTiaBridge.methodName(args)
     * Java → 调:  webView.evaluateJavascript("window.onSaveImageResult(...)")
     */
    public static class SdkJSBridge {
        /**
         * The dialog this bridge's page lives in; only onPopupReady uses it, to close its own
         * dialog.
         */
        private final android.app.Dialog dialog;
        /**
         * The view that receives the save result script in saveImageToAlbum.
         */
        private final WebView webView;

        public SdkJSBridge(android.app.Dialog dialog, WebView webView) {
            this.dialog = dialog;
            this.webView = webView;
        }

        /** H5 请求关闭 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void closeWebView() {
            // Interface methods are not called on the UI thread, so dialog work is posted to the
            // main looper. This closes both kinds of dialog, whichever page made the call.
            new Handler(Looper.getMainLooper()).post(() -> {
                android.util.Log.d("CymeTia", "H5请求关闭WebView");
                dismissBottomSheet();
                dismiss();
            });
        }

        /** 手机绑定完成 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onBindPhoneDone() {
            // Only the centred popup is closed before the SDK is told.
            new Handler(Looper.getMainLooper()).post(() -> {
                android.util.Log.d("CymeTia", "手机绑定完成");
                dismiss();
                CymeTia.getInstance().onBindPhoneDone();
            });
        }

        /** 登录成功: 入参为 JSON 字符串 CymeTiaUser */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onLoginSuccess(String userJson) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // A null string parses to a null user; a user without a token does nothing and
                    // leaves the popup open. Malformed JSON throws and is only logged.
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    CymeTiaUser user = gson.fromJson(userJson, CymeTiaUser.class);
                    if (user != null && user.token != null) {
                        CymeTia sdk = CymeTia.getInstance();
                        // The order here is: set the API token, persist it with the account
                        // details, record the account id, report code 0 to the callback, then run
                        // the close and completion steps below.
                        sdk.getApiClient().setToken(user.token);
                        // H5 登录路径持久化 token
                        sdk.getTokenManager().saveToken(user.token, user.accountId, user.expireAt, user.playerName);

                        sdk.setAccountId(user.accountId);
                        CymeTiaCallback cb = sdk.getCallback();
                        if (cb != null) {
                            cb.onLoginFinished(0, "登录成功", user);
                        }
                        android.util.Log.d("CymeTia", "H5登录成功 accountId=" + user.accountId);
                        // 先关登录弹窗,再 onLoginComplete
                        dismiss();
                        sdk.onLoginComplete();
                    }
                } catch (Exception e) {
                    android.util.Log.e("CymeTia", "登录回调解析失败: " + e.getMessage());
                }
            });
        }

        /** 支付结果 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onPayResult(String resultJson) {
            new Handler(Looper.getMainLooper()).post(() -> {
                android.util.Log.d("CymeTia", "支付结果: " + resultJson);
                // The panel is closed before parsing, so it closes even if the result cannot be
                // read.
                dismissBottomSheet();
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    com.google.gson.JsonObject obj = gson.fromJson(resultJson, com.google.gson.JsonObject.class);
                    // A missing code is reported as -1. A null resultJson parses to null, so has
                    // throws, the catch logs it, and no callback is made.
                    int code = obj.has("code") ? obj.get("code").getAsInt() : -1;
                    CymeTiaCallback cb = CymeTia.getInstance().getCallback();
                    // The message text and null data are the same for every code; only the code
                    // tells callers the outcome.
                    if (cb != null) cb.onPayFinished(code, "支付完成", null);
                } catch (Exception e) {
                    android.util.Log.e("CymeTia", "解析支付结果失败: " + e.getMessage());
                }
            });
        }

        /** H5 报告公告弹窗是否有内容,没有则关闭弹窗 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onPopupReady(boolean hasContent) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!hasContent) {
                    android.util.Log.d("CymeTia", "公告弹窗：H5 确认没有内容 → 关闭（没配公告 / 公会或游戏对不上）");
                    // When this bridge's dialog is the tracked popup, dismiss also clears the
                    // slot; otherwise only this dialog is closed, and any other tracked popup
                    // stays. A true value does nothing.
                    if (currentDialog == dialog) dismiss(); else dialog.dismiss();
                }
            });
        }

        /** 实名认证完成 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onRealnameDone() {
            new Handler(Looper.getMainLooper()).post(() -> {
                android.util.Log.d("CymeTia", "实名认证完成");
                // Like onBindPhoneDone, only the centred popup is closed before the SDK is
                // notified.
                dismiss();
                CymeTia.getInstance().onRealnameDone();
            });
        }

        /** 小号选择完成 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onSubSelected(String subDataJson) {
            new Handler(Looper.getMainLooper()).post(() -> {
                android.util.Log.d("CymeTia", "小号选择完成 data=" + subDataJson);
                // A sub token is cached and made the API token only when sub_token is non-empty.
                // For example, {"sub_token":"","sub_account_id":"7"} caches nothing.
                boolean handled = false;
                try {
                    CymeTia sdk = CymeTia.getInstance();
                    if (subDataJson != null && !subDataJson.isEmpty()) {
                        com.google.gson.JsonObject jo = new com.google.gson.Gson()
                                .fromJson(subDataJson, com.google.gson.JsonObject.class);
                        String subToken = jo.has("sub_token") ? jo.get("sub_token").getAsString() : "";
                        String subAccountId = jo.has("sub_account_id") ? jo.get("sub_account_id").getAsString() : "";
                        String subName = jo.has("sub_name") ? jo.get("sub_name").getAsString() : "";
                        handled = !subToken.isEmpty();
                        if (handled) {
                            sdk.setSubToken(subToken);
                            sdk.getApiClient().setToken(subToken);
                            android.util.Log.d("CymeTia", "子token已缓存: subId=" + subAccountId
                                    + " subName=" + subName);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("CymeTia", "小号数据解析失败: " + e.getMessage());
                }
                // Whether or not parsing succeeded, the popup is closed and the flow is marked
                // complete.
                dismiss();
                CymeTia.getInstance().onFlowComplete();
            });
        }

        /** 保存图片到相册 — H5 通过 Data URL 传图 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void saveImageToAlbum(String dataUrl) {
            // 在后台线程保存,结果回到主线程通知 H5
            final android.content.Context ctx = webView.getContext();
            // The save runs on a new thread, off the main thread. Its boolean result is posted
            // back because evaluateJavascript has to run on the UI thread.
            new Thread(() -> {
                final boolean saveOk = ImageSaver.saveDataUrl(ctx, dataUrl);
                android.util.Log.d("CymeTia", "saveImageToAlbum ok=" + saveOk);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // The && guard skips the call if the page defines no onSaveImageResult; a
                        // true result runs
                        // "window.onSaveImageResult&&window.onSaveImageResult(true)".
                        webView.evaluateJavascript(
                            "window.onSaveImageResult&&window.onSaveImageResult(" + saveOk + ")",
                            null);
                    } catch (Exception ignored) {}
                });
            }).start();
        }

        /** 控制 bottomSheet 标题栏显隐 */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setTitleVisible(boolean visible) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Before any panel has been built the field is null and the call does nothing.
                // GONE removes the bar from layout, so the weighted WebView takes its height.
                if (bottomSheetTitleBar != null) {
                    bottomSheetTitleBar.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
                }
            });
        }
    }

}
