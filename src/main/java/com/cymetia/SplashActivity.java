/*
 * Shows a full-screen splash screen: a loading spinner first, then an image downloaded on a
 * background thread. After the download attempt the screen stays for 3 seconds, then tells CymeTia
 * the splash has ended and finishes. The image URL comes from the intent: splash_url if it is
 * non-empty, otherwise logo_url. With neither, the countdown starts at once. A failed or
 * undecodable download leaves the spinner on screen, and the countdown still starts.
 */
package com.cymetia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * 
 * 服务端 splash_url 为空时复用 logo_url
 * 固定展示 3 秒后回调 {@link CymeTia#onSplashEnd()}
 * 
 */
public class SplashActivity extends Activity {

    /**
     * Runs both the download result and the delayed end callback on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Truncates toward zero, e.g. 12 dp at density 1.5 gives 18 px.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }

    private ImageView splashView;
    private LinearLayout loadingView;

    /**
     * Runs on the main thread. A null bitmap keeps the spinner visible. The countdown starts only
     * after the download attempt ends, so the splash lasts the download time plus 3 seconds.
     */
    private void onImageLoaded(android.graphics.Bitmap bitmap) {
        if (bitmap != null) {
            loadingView.setVisibility(View.GONE);
            splashView.setImageBitmap(bitmap);
            splashView.setVisibility(View.VISIBLE);
        }
        startCountdown();
    }

    private void startCountdown() {
        // After 3000 ms, reports the end to CymeTia and then closes this activity.
        handler.postDelayed(() -> {
            CymeTia.getInstance().onSplashEnd();
            finish();
        }, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取方向
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            // 获取是否是横版
            boolean isLandscape = getIntent().getBooleanExtra("is_landscape", false);
            // The is_landscape extra defaults to false, so portrait is used when it is absent.
            setRequestedOrientation(isLandscape 
            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            :ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Full-screen mode hides the status bar for the splash.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String splashUrl = getIntent().getStringExtra("splash_url");
        String logoUrl = getIntent().getStringExtra("logo_url");

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(Color.WHITE);

        // Loading - 默认显示
        loadingView = new LinearLayout(this);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loadingLp.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(loadingLp);

        ProgressBar pb = new ProgressBar(this);
        // These 48 x 48 are raw pixels, not dp.
        pb.setLayoutParams(new LinearLayout.LayoutParams(48, 48));
        loadingView.addView(pb);

        TextView loadingText = new TextView(this);
        loadingText.setText("加载中…");
        loadingText.setTextSize(14);
        loadingText.setTextColor(Color.parseColor("#999999"));
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(12);
        loadingText.setLayoutParams(tlp);
        loadingView.addView(loadingText);

        // Added before the image, so the full-size white image view covers this area once it
        // becomes visible.
        root.addView(loadingView);

        // 开屏部分
        splashView = new ImageView(this);
        splashView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splashView.setBackgroundColor(Color.WHITE);
        // Hidden until a bitmap arrives in onImageLoaded.
        splashView.setVisibility(View.GONE);
        root.addView(splashView);

        setContentView(root);

        // 优先 splash_url，为空时用 logo_url
        String url = (splashUrl != null && !splashUrl.isEmpty()) ? splashUrl : logoUrl;
        // For example, an empty splash_url with logo_url "logo.png" downloads the logo. Both empty
        // or null skip the download.
        if (url != null && !url.isEmpty()) {
            new Thread(() -> {
                android.graphics.Bitmap bmp = null;
                try {
                    java.net.URLConnection conn = new URL(url).openConnection();
                    // A server that stalls ends the attempt, so the countdown still starts
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which onImageLoaded
                    // treats the same as having no image.
                    bmp = android.graphics.BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {}
                // Any exception above leaves bmp null. The value is copied to a final local
                // because the lambda needs a variable that is not reassigned.
                final android.graphics.Bitmap finalBmp = bmp;
                // 切换主线程
                handler.post(() -> onImageLoaded(finalBmp));
            }).start();
        } else {
            // 没图直接显示开始倒计时
            startCountdown();
        }
    }
}
