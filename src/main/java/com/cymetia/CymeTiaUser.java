/*
 * User model filled by Gson; @SerializedName maps the snake_case JSON keys, while token, phone and
 * balance match by field name.
 */
package com.cymetia;

import com.google.gson.annotations.SerializedName;

/**
 * 用户信息模型
 */
public class CymeTiaUser {
    @SerializedName("account_id")
    public String accountId;  // SDK 账号 ID
    @SerializedName("player_name")
    public String playerName;  // SDK 游戏昵称
    public String token;
    @SerializedName("expire_at")
    public long expireAt;
    public String phone;
    public String balance;
    @SerializedName("is_new_user")
    public boolean isNewUser;
}
