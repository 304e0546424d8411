/*
 * Holds the platform configuration that Gson fills from a JSON response, mapping snake_case keys
 * to fields through SerializedName. The nested classes describe the floating button and its menu
 * items, and FloatWindow reads the logo fields, h5Base and floatButton.
 */
package com.valbebex.core.hema.protect;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 平台配置响应体
 */
public class SdkHemaSecureBridge_Config {
    @SerializedName("float_button")
    public FloatConfig floatButton;

    @SerializedName("enable_recharge")
    public boolean enableRecharge;

    @SerializedName("require_realname")
    public boolean requireRealname;

    @SerializedName("enable_customer_service")
    public boolean enableCustomerService;

    @SerializedName("theme_color")
    public String themeColor;

    @SerializedName("platform_name")
    public String platformName;

    @SerializedName("platform_logo")
    public String platformLogo;

    @SerializedName("game_id")
    public int gameId;

    @SerializedName("game_name")
    public String gameName;

    @SerializedName("game_logo")
    public String gameLogo;

    @SerializedName("agreement_url")
    public String agreementUrl;

    @SerializedName("privacy_url")
    public String privacyUrl;

    @SerializedName("notice_url")
    public String noticeUrl;

    /**
     * When null, FloatWindow falls back to the SDK base URL, both to build the menu page URLs and
     * for the origin check that guards the JS bridge.
     */
    @SerializedName("h5_base")
    public String h5Base;

    @SerializedName("login_mode")
    public String loginMode;

    @SerializedName("heng_splash_url")
    public String hengSplashUrl;

    @SerializedName("shu_splash_url")
    public String shuSplashUrl;

    /**
     * A missing block still shows a default 56dp button; only enabled=false hides it, and size is
     * used only when above zero.
     */
    public static class FloatConfig {
        public boolean enabled;
        public int size;
        public String icon;
        public String color;
        public String position;
        public List<FloatMenuItem> menuItems;
    }

    public static class FloatMenuItem {
        public String id;
        public String title;
        public String icon;
        public String url;
        public String type;
        public boolean enabled;
    }
}
