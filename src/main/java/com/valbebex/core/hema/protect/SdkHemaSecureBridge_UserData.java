/*
 * Gson model for user session data. Its snake_case JSON keys map to camelCase fields through
 * SerializedName, and fields without the annotation use their own names.
 */
package com.valbebex.core.hema.protect;

import com.google.gson.annotations.SerializedName;

public class SdkHemaSecureBridge_UserData {

    public String token;
    @SerializedName("account_id")
    public String accountId;
    @SerializedName("player_name")
    public String playerName;
    @SerializedName("expire_at")
    public long expireAt;
    @SerializedName("is_new_user")
    public boolean isNewUser;
    public String phone;
    public String balance;
}
