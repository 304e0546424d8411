/*
 * Passes a game's purchase request to CymeTia.createRecharge and sends the channel's payment
 * result back to the game. Two static callbacks hold the shared state: createOrder stores the
 * order callback, and setPayCallback stores the return-to-game callback. On success,
 * onChannelPayFinished notifies both of them. A new registration replaces the previous one.
 */
package com.valbebex.core.hema.protect;

import android.content.Context;
import android.util.Log;

import com.valbebex.SdkHemaSecureProxy;
import com.cymetia.CymeTia;
import com.cymetia.CymeTiaPay;

import java.util.Locale;

public class SdkHemaSecureBridge_PayOrderManager {

    private static final String TAG = "SdkHemaSecureBridge_Pay";

    private static PayCallback sPayCallback;
    private static SdkHemaSecureProxy.SdkPayCallback sOrderCallback;

    public interface PayCallback {
        /** 回到游戏 */
        void onReturnToGame(String orderNo);
    }

    /**
     * 设置支付回调
     */
    public static void setPayCallback(PayCallback callback) {
        sPayCallback = callback;
    }

    /**
     * 渠道支付结果接收
     */
    public static void onChannelPayFinished(boolean success, String orderNo, String errorMsg) {
        if (success) {
            Log.i(TAG, "渠道支付成功, orderNo=" + orderNo);
            if (sPayCallback != null) {
                // A null order number is passed on as an empty string.
                sPayCallback.onReturnToGame(orderNo != null ? orderNo : "");
            }
            if (sOrderCallback != null) sOrderCallback.onSuccess();
        } else {
            Log.w(TAG, "渠道支付失败: " + errorMsg);
        }
    }

    public static void createOrder(Context context, String goodsId, String goodsName, double amount, String extData, Object callback) {
        // The cast runs before the try block, so an object of another type throws
        // ClassCastException to the caller.
        sOrderCallback = (SdkHemaSecureProxy.SdkPayCallback) callback;
        Log.i(TAG, "createOrder: goodsId=" + goodsId + " goodsName=" + goodsName
                + " amount=" + amount + " extData=" + extData);

        try {
            CymeTiaPay pay = new CymeTiaPay();
            pay.productId = goodsId;
            pay.productName = goodsName;
            // Locale.US keeps a dot as the separator with two decimals, so 6.5 becomes "6.50".
            pay.productPrice = String.format(Locale.US, "%.2f", amount);
            pay.serverId = "1";
            pay.serverName = "";
            pay.roleId = "";
            pay.roleName = "";
            pay.extInfo = extData != null ? extData : "{}";
            CymeTia.getInstance().createRecharge(pay);
            Log.i(TAG, "CymeTia.createRecharge() 已调用");
        } catch (Exception e) {
            Log.e(TAG, "CymeTia 支付异常: " + e.getMessage(), e);
            // The failure path only logs, and neither stored callback is invoked.
            onChannelPayFinished(false, "", "支付异常: " + e.getMessage());
        }
    }
}
