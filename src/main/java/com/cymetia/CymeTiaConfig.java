/*
 * Holds the game configuration mapped from JSON by Gson, whose snake_case keys are set by the
 * SerializedName annotations. The two nested classes have no annotations, so their JSON keys must
 * match the Java field names exactly, e.g. "menuItems". Any field missing from the JSON keeps its
 * Java default: null, 0 or false.
 */
package com.cymetia;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 游戏配置对象
 */
public class CymeTiaConfig {
    public @SerializedName("game_id")          int     gameId;
    public @SerializedName("game_name")        String  gameName;
    public @SerializedName("game_logo")        String  gameLogo;
    public @SerializedName("theme_color")      String  themeColor;
    public @SerializedName("platform_name")    String  platformName;
    public @SerializedName("platform_logo")    String  platformLogo;
    public @SerializedName("h5_base")          String  h5Base;
    public @SerializedName("orientation")     String  orientation;
    public @SerializedName("login_mode")       String  loginMode;
    /**
     * This is decoded as a nested object. It is null when the JSON has no float_button key.
     */
    public @SerializedName("float_button")    CymeTiaFloatConfig floatButton;
    public @SerializedName("enable_recharge")  boolean enableRecharge;
    public @SerializedName("enable_customer_service") boolean enableCustomerService;
    public @SerializedName("require_realname") boolean requireRealname;
    public @SerializedName("privacy_url")      String  privacyUrl;
    public @SerializedName("notice_url")       String  noticeUrl;
    public @SerializedName("agreement_url")   String  agreementUrl;
    public @SerializedName("shu_splash_url")   String  shuSplashUrl;
    public @SerializedName("heng_splash_url")  String  hengSplashUrl;

    public static class CymeTiaFloatConfig {
        public boolean enabled;
        public String  position;
        public String  color;
        public String  icon;
        public int    size;
        /**
         * This is null, not an empty list, when the key is absent.
         */
        public List<CymeTiaFloatMenuItem> menuItems;
    }

    public static class CymeTiaFloatMenuItem {
        public String  type;
        public String  title;
        public String  icon;
        public String  url;
        public String  id;
        /**
         * Defaults to false, so an item whose JSON lacks this key reads as disabled.
         */
        public boolean enabled;
    }
}
