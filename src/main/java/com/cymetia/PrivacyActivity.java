/*
 * Loads the SDK's privacy page in a WebView and waits for the page to answer through a JavaScript
 * bridge named SDKBridge. An agree or reject call goes through decide, which reports the choice to
 * CymeTia once and finishes the activity. A close call only finishes. A spinner shows until the
 * page finishes or fails to load. On failure the WebView is hidden and an error message is shown
 * in its place. Links to other origins are passed to an external app instead of loading in the
 * page.
 */
package com.cymetia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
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

public class PrivacyActivity extends Activity {

    private WebView webView;
    private ProgressBar loadingBar;
    /**
     * Set by the first agree or reject call, so repeated or conflicting calls from the page are
     * ignored.
     */
    private boolean decided = false;

    private void decide(boolean agreed) {
        if (decided) return;
        decided = true;
        // Bridge methods are called on a WebView background thread, so the callback and finish are
        // posted to the UI thread.
        runOnUiThread(() -> {
            CymeTia.getInstance().onPrivacyResult(agreed);
            finish();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取方向
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            String orientationStr = CymeTia.getInstance().getOrientation();
            // Applied only when the orientation is still unspecified; any value other than
            // "landscape", including null, gives portrait.
            setRequestedOrientation("landscape".equals(orientationStr)
            // 0 横屏
            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // 1 纵屏
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        loadingBar = new ProgressBar(this);
        FrameLayout.LayoutParams pbLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pbLp.gravity = Gravity.CENTER;
        root.addView(loadingBar, pbLp);

        final TextView errView = new TextView(this);
        errView.setText("隐私政策加载失败，请重试");
        errView.setTextColor(Color.parseColor("#999999"));
        errView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams errLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Starts hidden; onReceivedError reveals it and hides the WebView.
        errView.setVisibility(View.GONE);
        root.addView(errView, errLp);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Exposes the @JavascriptInterface methods of SdkPrivacyBridge to page scripts under the
        // name SDKBridge.
        webView.addJavascriptInterface(new SdkPrivacyBridge(), "SDKBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other sites open in the system browser, away from SDKBridge.
                if (url == null || CymeTiaWebView.isSameOrigin(url, CymeTia.getInstance().getBaseUrl())) return false;
                // If no app can open the link, the exception is dropped and nothing opens.
                try {
                    startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                } catch (Exception ignored) {}
                // Returning true stops the WebView from loading the link itself.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Nulling the field makes the spinner hide only once; later page loads skip this
                // step.
                if (loadingBar != null) { loadingBar.setVisibility(View.GONE); loadingBar = null; }
                // A failed load has hidden the WebView; its error text stays.
                if (view.getVisibility() == View.VISIBLE) errView.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (loadingBar != null) { loadingBar.setVisibility(View.GONE); loadingBar = null; }
                errView.setVisibility(View.VISIBLE);
                // Hiding the WebView shows the error text beneath it and marks the failure that
                // onPageFinished checks.
                view.setVisibility(View.GONE);
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        String baseUrl = CymeTia.getInstance().getBaseUrl();
        String appId = CymeTia.getInstance().getAppId();
        // With app id 12 and landscape orientation this yields base +
        // "/sdk-h5/privacy?app_id=12&_orient=landscape". A null app id leaves the value empty, and
        // a null orientation is appended as the text "null".
        String url = baseUrl + "/sdk-h5/privacy?app_id=" + (appId != null ? appId : "");
        url += "&_orient=" + CymeTia.getInstance().getOrientation();
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy and then nulled, so the WebView's resources are
        // released once.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }

    public class SdkPrivacyBridge {
        private SdkPrivacyBridge() {}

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
            // Finishes without reporting a choice and without setting decided.
            runOnUiThread(() -> finish());
        }
    }
}
