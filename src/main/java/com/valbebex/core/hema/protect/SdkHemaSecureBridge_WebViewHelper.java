/*
 * Builds two in-app web dialogs in code: a centered rounded popup and an edge-anchored sheet with
 * a title bar and a close button. Each hosts a WebView with JavaScript enabled and a bridge object
 * that the page reaches as "CymeTiaBridge". The static fields hold at most one popup and one
 * sheet, and opening either kind again first dismisses the earlier one of that kind. Page scripts
 * call bridge methods, which repost their work to the main looper, update the SDK singleton's
 * token and account state, fire the registered callback and close a dialog through the static
 * dismiss methods. Payment-app URL schemes are handed to the system instead of being loaded.
 */
package com.valbebex.core.hema.protect;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaCallback;
import com.cymetia.CymeTiaUser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 内置WebView登录弹窗
 */
public class SdkHemaSecureBridge_WebViewHelper {

    /**
     * Popup created by show(). It is cleared by dismiss(), which the login, phone-binding,
     * realname and sub-account bridge methods also call.
     */
    private static Dialog currentDialog;
    private static Dialog bottomSheetDialog;
    /**
     * Title bar of the sheet, kept so setTitleVisible can toggle it. dismissBottomSheet clears it
     * together with bottomSheetDialog.
     */
    private static FrameLayout bottomSheetTitleBar;

    /**
     * 在弹窗中打开H5页面
     * 自适应屏幕尺寸：横屏60%，竖屏88%
     */
    public static void show(Context ctx, String url, String title) {
        // Dismissing a visible popup fires its dismiss listener, which destroys that popup's
        // WebView, before the field is overwritten.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);

        Window win = currentDialog.getWindow();
        if (win != null) {
            // Example: a portrait 1080x2340 screen gives 950x1521 (1080*0.88=950.4 truncated,
            // 2340*0.65=1521). A landscape 2340x1080 screen gives 1404x918.
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
            boolean isLandscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            // copyFrom keeps the theme's window attributes and overrides only size and gravity.
            wlp.copyFrom(win.getAttributes());
            if (isLandscape) {
                wlp.width = (int) (screenWidth * 0.60);
                wlp.height = (int) (screenHeight * 0.85);
            } else {
                wlp.width = (int) (screenWidth * 0.88);
                wlp.height = (int) (screenHeight * 0.65);
            }
            wlp.gravity = android.view.Gravity.CENTER;
            win.setAttributes(wlp);
            // The transparent window background lets the root's rounded white shape show as the
            // visible card, and the 0.35 dim darkens the screen behind it.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setDimAmount(0.35f);
        }

        // 根容器：16dp圆角
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(Color.WHITE);
        rootBg.setCornerRadius(dp(ctx, 16));
        root.setBackground(rootBg);
        // Clipping to the outline keeps the title and WebView inside the 16dp rounded corners.
        root.setClipToOutline(true);

        // 标题栏
        if (title != null && !title.isEmpty()) {
            TextView tvTitle = new TextView(ctx);
            tvTitle.setText(title);
            tvTitle.setTextSize(15);
            tvTitle.setTextColor(Color.argb(255, 59, 130, 246));
            tvTitle.setGravity(android.view.Gravity.CENTER);
            tvTitle.setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14));
            root.addView(tvTitle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // WebView 容器：白色背景
        FrameLayout wrapper = new FrameLayout(ctx);
        wrapper.setBackgroundColor(Color.WHITE);
        wrapper.setClipToOutline(true);
        // Height 0 with weight 1 gives the wrapper all the height left below the optional title.
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(wrapper, wlp);

        // WebView：4dp外边距
        WebView webView = new WebView(ctx);
        FrameLayout.LayoutParams wvLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        int pad = dp(ctx, 4);
        // The 4dp margin leaves a thin white border from the wrapper around the page.
        wvLp.setMargins(pad, pad, pad, pad);
        webView.setLayoutParams(wvLp);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        // Compatibility mode lets a secure page load some insecure subresources under WebView's
        // own rules.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        // Overview mode together with a wide viewport scales the page to fit the view's width.
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);


        // 注入JS桥接：登录成功、手机绑定完成、实名认证完成、小号选择完成等
        webView.addJavascriptInterface(new SdkJSBridge(currentDialog), "CymeTiaBridge");

        // 已有 token 时在 User-Agent 末尾追加 SDK 标记
        String token = CymeTia.getInstance().getToken();
        // The suffix is added only when the SDK already holds a non-empty token when the popup
        // opens, so a page can read it from the User-Agent. The sheet never adds it.
        if (token != null && !token.isEmpty()) {
            String originalUA = ws.getUserAgentString();
            ws.setUserAgentString(originalUA + " SdkHemaSecureBridge_Init/1.0");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拦截第三方支付 scheme（微信、支付宝），交给系统处理
                if (url != null && (url.startsWith("weixin://") || url.startsWith("alipay://") 
                        || url.startsWith("alipays://") || url.startsWith("weixin:"))) {
                    // NEW_TASK lets startActivity work when the WebView's context is not an
                    // Activity. Any exception, such as no app handling the scheme, is swallowed,
                    // and true is returned either way so the WebView never tries to load the URL.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        // 未安装对应 App，忽略
                    }
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        wrapper.addView(webView);

        currentDialog.setContentView(root);
        // Back does not close the popup; it closes only through dismiss() or the bridge methods
        // that call it.
        currentDialog.setCancelable(false);
        // The WebView is destroyed on every dismissal, so it is unusable afterwards.
        currentDialog.setOnDismissListener(d -> webView.destroy());
        currentDialog.show();

        // The page loads after show(); a null or empty url leaves the WebView blank.
        if (url != null && !url.isEmpty()) webView.loadUrl(url);
    }

    /**
     * 在底部弹窗中打开H5页面
     * 竖屏：从底部弹出，宽度100%，高度65%
     * 横屏：从左侧弹出，宽度50%，高度100%
     * 有顶部标题栏（可显示/隐藏），右侧带关闭按钮
     */
    public static void showBottomSheet(Context ctx, String url, String title) {
        // The sheet has its own single-instance slot, separate from the popup, so both can be open
        // at once.
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
        bottomSheetDialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);

        Window win = bottomSheetDialog.getWindow();
        // Example: portrait 1080x2340 gives a full-width sheet 1521 tall at the bottom. Landscape
        // 2340x1080 gives a sheet 1170 wide and full height at the left edge.
        int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
        boolean isLandscape = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (win != null) {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            wlp.copyFrom(win.getAttributes());
            if (isLandscape) {
                wlp.width = (int) (screenWidth * 0.50);
                wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.gravity = android.view.Gravity.LEFT;
            } else {
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.height = (int) (screenHeight * 0.65);
                wlp.gravity = android.view.Gravity.BOTTOM;
            }
            if (isLandscape) {
                // In landscape the window may extend beyond the screen decorations' limits,
                // letting the full-height sheet reach the screen edges.
                wlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }
            win.setAttributes(wlp);
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setDimAmount(0.35f);
            if (!isLandscape) {
                // The translucent animation is set only for the portrait bottom sheet.
                win.setWindowAnimations(android.R.style.Animation_Translucent);
            }
        }

        // 根容器：上圆角，下直角
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        GradientDrawable topBg = new GradientDrawable();
        topBg.setColor(Color.WHITE);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded by 16dp. This drawable replaces the plain white background
        // set just before.
        topBg.setCornerRadii(new float[]{dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), 0, 0, 0, 0});
        root.setBackground(topBg);

        // 顶部标题栏
        FrameLayout titleBar = new FrameLayout(ctx);
        // The right padding is smaller because the close button carries its own 8dp horizontal
        // padding.
        titleBar.setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 8), dp(ctx, 14));

        // 标题文字（居中）
        TextView tvTitle = new TextView(ctx);
        // A null title shows empty text, but the bar is still added so the close button stays
        // reachable.
        tvTitle.setText(title != null ? title : "");
        tvTitle.setTextSize(15);
        tvTitle.setTextColor(Color.argb(255, 59, 130, 246));
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = android.view.Gravity.CENTER;
        tvTitle.setLayoutParams(tlp);
        titleBar.addView(tvTitle);
        // The whole bar is stored, so hiding it through setTitleVisible also hides the close
        // button.
        bottomSheetTitleBar = titleBar;

        // 右侧关闭按钮
        TextView btnClose = new TextView(ctx);
        btnClose.setText("✕");
        btnClose.setTextSize(18);
        btnClose.setTextColor(Color.argb(255, 150, 150, 150));
        btnClose.setGravity(android.view.Gravity.CENTER);
        btnClose.setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
        btnClose.setLayoutParams(clp);
        // Closing by tap goes through dismissBottomSheet, which also clears both static fields.
        btnClose.setOnClickListener(v -> dismissBottomSheet());
        titleBar.addView(btnClose);

        LinearLayout.LayoutParams tbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(titleBar, tbp);

        // WebView
        WebView webView = new WebView(ctx);
        LinearLayout.LayoutParams wvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(webView, wvLp);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);


        // The bridge has the same name as in the popup, so a page in either dialog can call every
        // bridge method.
        webView.addJavascriptInterface(new SdkJSBridge(bottomSheetDialog), "CymeTiaBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拦截第三方支付 scheme（微信、支付宝），交给系统处理
                if (url != null && (url.startsWith("weixin://") || url.startsWith("alipay://") 
                        || url.startsWith("alipays://") || url.startsWith("weixin:"))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        // 未安装对应 App，忽略
                    }
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());

        bottomSheetDialog.setContentView(root);
        bottomSheetDialog.setCancelable(false);
        // Neither Back nor an outside touch closes the sheet; only the close button,
        // dismissBottomSheet, or the closeWebView and onPayResult bridge calls do.
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        bottomSheetDialog.setOnDismissListener(d -> webView.destroy());
        bottomSheetDialog.show();

        if (url != null && !url.isEmpty()) webView.loadUrl(url);
    }

    /** 关闭底部WebView弹窗 */
    public static void dismissBottomSheet() {
        // A call when no sheet exists does nothing. Nulling the title bar makes a later
        // setTitleVisible a no-op.
        if (bottomSheetDialog != null) {
            if (bottomSheetDialog.isShowing()) bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
            bottomSheetTitleBar = null;
        }
    }

    /** 关闭WebView弹窗 */
    public static void dismiss() {
        // Dismissing runs the popup's dismiss listener, which destroys its WebView.
        if (currentDialog != null) {
            if (currentDialog.isShowing()) currentDialog.dismiss();
            currentDialog = null;
        }
    }

    private static int dp(Context ctx, int dp) {
        // The cast truncates: at density 2.75, 16dp is 44px and 4dp is 11px.
        return (int)(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * JS桥接类：H5页面通过 window.CymeTiaBridge.xxx() 调用
     * 处理：登录成功、手机绑定完成、实名认证完成、小号选择完成、关闭WebView、标题栏显隐、支付结果
     */
    private static class SdkJSBridge {
        private final Dialog dialog;

        SdkJSBridge(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * 登录成功回调
         * 保存token与账号信息，通知回调后关闭弹窗
         */
        @JavascriptInterface
        public void onLoginSuccess(String jsonData) {
            // JavascriptInterface methods are not called on the main thread, so all dialog and SDK
            // work is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Gson gson = new Gson();
                    CymeTiaUser user = gson.fromJson(jsonData, CymeTiaUser.class);
                    // Gson returns null for null input, so a null payload or one without a token
                    // does nothing and leaves the popup open.
                    if (user != null && user.token != null) {
                        CymeTia sdk = CymeTia.getInstance();
                        // The token goes to the API client first, then it is persisted with its
                        // account data, and the account id is set. The callback fires with code 0
                        // before the popup closes and onLoginComplete runs.
                        sdk.getApiClient().setToken(user.token);
                        sdk.getTokenManager().saveToken(user.token, user.accountId, user.expireAt, user.playerName);
                        sdk.setAccountId(user.accountId);

                        CymeTiaCallback cb = sdk.getCallback();
                        if (cb != null) {
                            cb.onLoginFinished(0, "登录成功", user);
                        }
                        Log.d("SdkHemaSecureBridge_Init", "H5登录成功 accountId=" + user.accountId);
                        dismiss();
                        sdk.onLoginComplete();
                    }
                } catch (Exception e) {
                    // Malformed JSON is only logged; the popup stays open and no callback fires.
                    Log.e("SdkHemaSecureBridge_Init", "登录回调解析失败: " + e.getMessage());
                }
            });
        }

        /**
         * 手机绑定完成回调
         * H5绑定手机成功后前端调用：CymeTiaBridge.onBindPhoneDone()
         * SDK收到后关闭WebView
         */
        @JavascriptInterface
        public void onBindPhoneDone() {
            // There is no payload. The popup closes first, then the SDK is notified.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "手机绑定完成");
                dismiss();
                CymeTia.getInstance().onBindPhoneDone();
            });
        }

        /**
         * 实名认证完成回调
         * H5实名认证成功后前端调用：CymeTiaBridge.onRealnameDone()
         * SDK收到后关闭WebView
         */
        @JavascriptInterface
        public void onRealnameDone() {
            // Same order as phone binding: close the popup, then notify the SDK.
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "实名认证完成");
                dismiss();
                CymeTia.getInstance().onRealnameDone();
            });
        }

        /**
         * 小号选择完成回调
         * 缓存子token后关闭弹窗并结束流程
         */
        @JavascriptInterface
        public void onSubSelected(String jsonData) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "小号选择完成 data=" + jsonData);
                try {
                    CymeTia sdk = CymeTia.getInstance();
                    if (jsonData != null && !jsonData.isEmpty()) {
                        JsonObject obj = new Gson().fromJson(jsonData, JsonObject.class);
                        // Missing keys default to "". A key holding a non-string value can make
                        // getAsString throw, which the catch below logs. Example:
                        // {"sub_token":"t","sub_account_id":"9"} sets sub token t, with an empty
                        // name.
                        String subToken = obj.has("sub_token") ? obj.get("sub_token").getAsString() : "";
                        String accountId = obj.has("sub_account_id") ? obj.get("sub_account_id").getAsString() : "";
                        String subName  = obj.has("sub_name") ? obj.get("sub_name").getAsString() : "";

                        // An empty sub token leaves the API client's existing token unchanged.
                        if (!subToken.isEmpty()) {
                            // 缓存子token，并设为API请求token
                            sdk.setSubToken(subToken);
                            sdk.getApiClient().setToken(subToken);
                            Log.d("SdkHemaSecureBridge_Init", "子token已缓存: subId=" + accountId + " subName=" + subName);
                        }
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "小号数据解析失败: " + e.getMessage());
                }
                // These run outside the try, so the popup closes and the flow completes even on
                // empty or unparsable data.
                dismiss();
                CymeTia.getInstance().onFlowComplete();
            });
        }

        /**
         * 关闭底部WebView弹窗（H5内部自行调用）
         */
        @JavascriptInterface
        public void closeWebView() {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "H5请求关闭WebView");
                // Only the sheet closes; the centered popup is untouched.
                dismissBottomSheet();
            });
        }

        /**
         * 显示/隐藏WebView顶部标题栏
         */
        @JavascriptInterface
        public void setTitleVisible(boolean visible) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The null check covers a sheet dismissed before this posted task runs. GONE frees
                // the bar's height, and the weighted WebView takes it.
                if (bottomSheetTitleBar != null) {
                    bottomSheetTitleBar.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
                }
            });
        }

        /**
         * 支付结果回调
         * H5支付完成后调用：CymeTiaBridge.onPayResult(JSON{code, ...})
         */
        @JavascriptInterface
        public void onPayResult(String dataJson) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d("SdkHemaSecureBridge_Init", "支付结果: " + dataJson);
                // The sheet closes before parsing, so it closes even when the result cannot be
                // read.
                dismissBottomSheet();
                try {
                    com.google.gson.JsonObject obj = new Gson().fromJson(dataJson, com.google.gson.JsonObject.class);
                    // A missing "code" gives -1. The message is always "支付完成" with null data. A
                    // null payload makes Gson return null, so obj.has throws, the catch logs it,
                    // and no callback fires.
                    int code = obj.has("code") ? obj.get("code").getAsInt() : -1;
                    if (CymeTia.getInstance().getCallback() != null) {
                        CymeTia.getInstance().getCallback().onPayFinished(code, "支付完成", null);
                    }
                } catch (Exception e) {
                    Log.e("SdkHemaSecureBridge_Init", "解析支付结果失败: " + e.getMessage());
                }
            });
        }
    }
}
