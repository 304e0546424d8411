/*
 * Shows a splash screen in the orientation given by the launching intent, then ends it through
 * CymeTia.onSplashEnd. It reads the splash_url and logo_url extras, prefers the splash image,
 * downloads it on a background thread and posts the bitmap to a main-looper handler. onImageLoaded
 * replaces the loading view with the image when decoding worked, and in either outcome it starts a
 * 3-second countdown that reports the end and finishes. With no URL the countdown starts at once,
 * so the screen lasts the download time plus 3 seconds.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymetia.CymeTia;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 开屏 Activity — 按传入的横竖屏显示，3秒倒计时后结束
 */
public class SdkHemaSecureBridge_SplashActivity extends Activity {

    private LinearLayout loadingView;
    private ImageView splashView;
    /**
     * Bound to the main looper, so the posted image and countdown tasks change views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLandscape = getIntent().getBooleanExtra("is_landscape", false);
        // The sensor variants allow either landscape or either portrait rotation, following how
        // the device is held.
        setRequestedOrientation(isLandscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String splashUrl = getIntent().getStringExtra("splash_url");
        String logoUrl = getIntent().getStringExtra("logo_url");

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.WHITE);

        // ★ 加载指示器（居中）
        loadingView = new LinearLayout(this);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams loadLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        loadLp.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(loadLp);

        ProgressBar pb = new ProgressBar(this);
        // These sizes are raw pixels, not dp, unlike the text margin below.
        pb.setLayoutParams(new LinearLayout.LayoutParams(48, 48));
        loadingView.addView(pb);

        TextView tv = new TextView(this);
        tv.setText("加载中…");
        tv.setTextSize(14);
        tv.setTextColor(Color.parseColor("#999999"));
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLp.topMargin = dp(12);
        tv.setLayoutParams(tvLp);
        loadingView.addView(tv);

        layout.addView(loadingView);

        // 开屏图
        splashView = new ImageView(this);
        splashView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setVisibility(View.GONE);
        layout.addView(splashView);

        setContentView(layout);

        // ★ 确定要加载的图片：优先 splash_url，没有就用 logo_url
        String imageUrl = (splashUrl != null && !splashUrl.isEmpty()) ? splashUrl : logoUrl;

        if (imageUrl != null && !imageUrl.isEmpty()) {
            new Thread(() -> {
                Bitmap bmp = null;
                try {
                    URL url = new URL(imageUrl);
                    URLConnection conn = url.openConnection();
                    // Connecting waits up to 5000 ms and each read up to 10000 ms. Any exception
                    // leaves bmp null, and a stream that does not decode also yields null.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    InputStream is = conn.getInputStream();
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception ignored) {}
                final Bitmap finalBmp = bmp;
                handler.post(() -> onImageLoaded(finalBmp));
            }).start();
        } else {
            // 无图片 → 直接开始倒计时
            startCountdown();
        }
    }

    /** 图片加载完成（或失败）回调 */
    private void onImageLoaded(Bitmap bmp) {
        if (bmp != null) {
            loadingView.setVisibility(View.GONE);
            splashView.setImageBitmap(bmp);
            splashView.setVisibility(View.VISIBLE);
        } else {
            // 图片加载失败，保持加载中
            TextView tv = (TextView) loadingView.getChildAt(1);
            if (tv != null) tv.setText("加载中…");
        }
        startCountdown();
    }

    /** 启动 3 秒倒计时 */
    private void startCountdown() {
        // The runnable runs 3000 ms after it is posted, and it reports the end before finishing
        // the activity.
        handler.postDelayed(() -> {
            CymeTia.getInstance().onSplashEnd();
            finish();
        }, 3000);
    }

    private int dp(int dp) {
        // Converts dp to pixels by the display density and truncates the result: 12 dp at density
        // 2.625 is 31.5, which becomes 31 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
