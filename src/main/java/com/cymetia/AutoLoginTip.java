/*
 * Shows a small rounded tip near the top of the screen that welcomes a returning user and offers a
 * "switch account" text button. The tip is a transparent dialog that cannot be cancelled. A
 * Handler on the main looper closes it after 3 seconds and reports confirmation to the CymeTia
 * singleton. Tapping the button first removes that pending task, then closes the tip and reports
 * cancellation instead.
 */
package com.cymetia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AutoLoginTip {

    /**
     * Scales by screen density and truncates toward zero, e.g. 22 dp at density 2.75 gives 60.5,
     * returned as 60.
     */
    private static int dp(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    private static int getStatusBarHeight(Context ctx) {
        // Looks up the platform's status bar height resource by name; when the lookup returns 0,
        // the height falls back to 24 dp.
        int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) return ctx.getResources().getDimensionPixelSize(resId);
        return dp(ctx, 24);
    }

    public static void show(Context ctx, String userName, String nickname) {
        // After these two steps both names are non-empty: a missing user name gets a default
        // label, and a missing nickname reuses the user name.
        if (userName == null || userName.isEmpty()) userName = "玩家";
        if (nickname == null || nickname.isEmpty()) nickname = userName;
        final String finalNickname = nickname;

        Dialog dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        Window win = dialog.getWindow();
        if (win != null) {
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            // The tip takes 55% of the screen width, e.g. 1080 px gives 594 px.
            int width = (int) (screenWidth * 0.55);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Starting from the window's current attributes keeps every setting except the width,
            // height, gravity and offset set below.
            lp.copyFrom(win.getAttributes());
            lp.width = width;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Adding the status bar height places the tip 60 dp below the status bar rather than
            // 60 dp from the screen edge.
            lp.y = dp(ctx, 60) + getStatusBarHeight(ctx);
            win.setAttributes(lp);
            // The transparent window background and zero dim leave only the rounded pill visible,
            // with the screen behind it undimmed.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setDimAmount(0f);
        }

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int padH = dp(ctx, 16);
        int padV = dp(ctx, 12);
        root.setPadding(padH, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        // Black at alpha 180 of 255, roughly 70% opaque.
        bg.setColor(Color.argb(180, 0, 0, 0));
        bg.setCornerRadius(dp(ctx, 22));
        root.setBackground(bg);

        TextView text = new TextView(ctx);
        text.setText("欢迎回来：" + finalNickname);
        text.setTextSize(14);
        text.setTextColor(Color.WHITE);
        // Zero width with weight 1 lets the welcome text fill whatever space the switch button
        // leaves.
        root.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView switchBtn = new TextView(ctx);
        switchBtn.setText("切换账号");
        switchBtn.setTextSize(13);
        switchBtn.setTextColor(Color.argb(255, 147, 197, 253));
        int sPadH = dp(ctx, 10);
        int sPadV = dp(ctx, 4);
        switchBtn.setPadding(sPadH, sPadV, sPadH, sPadV);
        root.addView(switchBtn);

        dialog.setContentView(root);
        // Back presses and outside taps do not close the tip, so only the timer or the switch
        // button can end it.
        dialog.setCancelable(false);

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable dismissTask = () -> {
            if (dialog.isShowing()) dialog.dismiss();
            CymeTia.getInstance().onAutoLoginConfirmed();
        };

        switchBtn.setOnClickListener(v -> {
            // Removing the pending task first stops it from reporting confirmation later, after
            // the user has already cancelled.
            handler.removeCallbacks(dismissTask);
            dialog.dismiss();
            CymeTia.getInstance().onAutoLoginCancelled();
        });

        dialog.show();

        handler.postDelayed(dismissTask, 3000);
    }
}
