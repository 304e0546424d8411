/*
 * Shows the privacy policy page in a full-screen WebView built in code, with a centered spinner
 * until the page finishes and a text message if loading fails. The page calls back through a
 * JavaScript interface named SDKBridge. Agree or reject reports the choice once to
 * CymeTia.onPrivacyResult and closes the activity, while close only finishes it. The URL is the
 * SDK base URL plus the privacy path and the app id query parameter.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetia.CymeTia;

/**
 * 隐私弹窗 Activity — WebView 加载 /sdk-h5/privacy
 */
public class SdkHemaSecureBridge_PrivacyActivity extends Activity {

    private WebView webView;
    private ProgressBar loadingBar;
    /**
     * Set by the first agree or reject call, so any later call from the page is ignored.
     */
    private boolean decided = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ★ 根容器
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        // 加载指示器
        loadingBar = new ProgressBar(this);
        FrameLayout.LayoutParams lpLoading = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lpLoading.gravity = Gravity.CENTER;
        root.addView(loadingBar, lpLoading);

        // 加载失败
        TextView errView = new TextView(this);
        errView.setText("隐私政策加载失败，请重试");
        errView.setTextColor(Color.parseColor("#999999"));
        errView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lpErr = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        errView.setVisibility(View.GONE);
        root.addView(errView, lpErr);

        // ★ WebView — 占满整个屏幕
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings ws = webView.getSettings();
        // JavaScript must be on for the page to reach the SDKBridge methods, and DOM storage lets
        // the page use web storage.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        // JS Bridge
        webView.addJavascriptInterface(new SdkPrivacyBridge(), "SDKBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The field is set to null after hiding, so once it is hidden the spinner is not
                // touched again even if both callbacks fire.
                if (loadingBar != null) { loadingBar.setVisibility(View.GONE); loadingBar = null; }
                errView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (loadingBar != null) { loadingBar.setVisibility(View.GONE); loadingBar = null; }
                errView.setVisibility(View.VISIBLE);
            }
        });

        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // 加载隐私政策页面
        CymeTia sdk = CymeTia.getInstance();
        String base = sdk.getBaseUrl();
        String appId = sdk.getAppId();
        // A null app id becomes an empty parameter value, giving a URL ending in
        // "/sdk-h5/privacy?app_id=".
        String url = base + "/sdk-h5/privacy?app_id=" + (appId != null ? appId : "");
        webView.loadUrl(url);
    }

    private void decide(final boolean agreed) {
        if (decided) return;
        decided = true;
        // JavascriptInterface methods are called on a WebView background thread, so reporting the
        // result and finishing are posted to the UI thread.
        runOnUiThread(() -> {
            CymeTia.getInstance().onPrivacyResult(agreed);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroying the WebView releases its resources when the activity goes away, and the
            // field is set to null so nothing uses it afterward.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** JS Bridge：接收 JS 调用 */
    private class SdkPrivacyBridge {
        @JavascriptInterface
        public void onPrivacyAgree() {
            decide(true);
        }

        @JavascriptInterface
        public void onPrivacyReject() {
            decide(false);
        }

        @JavascriptInterface
        public void close() {
            // Closes without calling onPrivacyResult, so no agreement or rejection is recorded.
            runOnUiThread(() -> finish());
        }
    }
}
