/*
 * Persists a login session and a privacy-consent flag in one private SharedPreferences file, and
 * reads each value back with a null, zero or false default when it was never saved. saveToken
 * writes the four session values together, and isLoggedIn derives the session state from the
 * stored token and expiry.
 */
package com.cymetia.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenManager {

    private static final String PREF_NAME = "cymetia_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_EXPIRE_AT = "expire_at";
    private static final String KEY_PLAYER_NAME = "player_name";

    private final SharedPreferences prefs;

    public TokenManager(Context ctx) {
        this.prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getAccountId() {
        return prefs.getString(KEY_ACCOUNT_ID, null);
    }

    public long getExpireAt() {
        return prefs.getLong(KEY_EXPIRE_AT, 0);
    }

    public String getPlayerName() {
        return prefs.getString(KEY_PLAYER_NAME, null);
    }

    public boolean isLoggedIn() {
        String token = getToken();
        if (token == null || token.isEmpty()) return false;
        long expireAt = getExpireAt();
        // Expiry is compared in seconds, and zero or a negative value means the session never
        // expires. With expireAt 1000, a current time of 999 s gives true and 1001 s gives false.
        return expireAt <= 0 || expireAt >= System.currentTimeMillis() / 1000;
    }

    public void saveToken(String token, String accountId, long expireAt, String playerName) {
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_ACCOUNT_ID, accountId)
                .putLong(KEY_EXPIRE_AT, expireAt)
                .putString(KEY_PLAYER_NAME, playerName)
                .commit();
    }

    /**
     * Removes every key in the file, including the privacy flag, and writes the change
     * asynchronously through apply.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    // ── 隐私协议状态 ──────────────────────────────────────

    public boolean hasAgreedPrivacy() {
        return prefs.getBoolean("privacy_agreed", false);
    }

    public void setPrivacyAgreed() {
        prefs.edit().putBoolean("privacy_agreed", true).commit();
    }
}
