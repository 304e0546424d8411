/*
 * Static entry points for the game that forward to the CymeTia singleton and convert bridge data
 * types to CymeTia types and back. Conversion serializes an object to a Gson tree with CymeTia's
 * Gson and reads that tree as the target class, so only fields whose JSON names match carry over.
 * init installs the crash handler before initializing CymeTia with the activity's Application.
 * setCallback wraps the game's callback: login and pay results reach it converted, and the other
 * events pass through unchanged.
 */
package com.valbebex;

import android.app.Activity;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaCallback;
import com.cymetia.CymeTiaPay;
import com.cymetia.CymeTiaRole;
import com.cymetia.CymeTiaUser;
import com.google.gson.Gson;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_CrashHandler;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_UserData;

/**
 * 游戏侧入口：静态方法转到 CymeTia 单例。桥接类型与 CymeTia 的同名类型字段一致，由 Gson 互转。
 */
public class SdkHemaSecureProxy {

    public interface SdkPayCallback {
        void onSuccess();
    }

    public interface RoleReportCallback {
        void onSuccess();
    }

    public static void init(Activity activity, String appId, String appKey) {
        SdkHemaSecureBridge_CrashHandler.install();
        // CymeTia receives the Application, not the Activity itself.
        getBridge().init(activity.getApplication(), appId, appKey);
    }

    public static void setCallback(SdkHemaSecureBridge_Callback callback) {
        // The wrapper forwards each event on whatever thread CymeTia calls it.
        getBridge().setCallback(new CymeTiaCallback() {
            @Override public void onInitFinished(int code, String msg) { callback.onInitFinished(code, msg); }
            @Override public void onLoginFinished(int code, String msg, CymeTiaUser user) {
                callback.onLoginFinished(code, msg, convert(user, SdkHemaSecureBridge_UserData.class));
            }
            @Override public void onPayFinished(int code, String msg, CymeTiaPay data) {
                callback.onPayFinished(code, msg, convert(data, SdkHemaSecureBridge_PayOrder.class));
            }
            @Override public void onUpRoleFinished(int code, String msg) { callback.onUpRoleFinished(code, msg); }
            @Override public void onLogoutFinished(int code, String msg) { callback.onLogoutFinished(code, msg); }
            @Override public void onExitFinished(int code, String msg) { callback.onExitFinished(code, msg); }
            @Override public void onFlowComplete() { callback.onFlowComplete(); }
            @Override public void onProtocolEnd(boolean accepted) { callback.onProtocolEnd(accepted); }
        });
    }

    public static void start() {
        getBridge().start();
    }

    public static CymeTia getBridge() {
        return CymeTia.getInstance();
    }

    public static void login() {
        getBridge().login();
    }

    public static void logout() {
        getBridge().logout();
    }

    public static void exit() {
        getBridge().exit();
    }

    public static void createRecharge(SdkHemaSecureBridge_PayOrder order) {
        getBridge().createRecharge(convert(order, CymeTiaPay.class));
    }

    public static void onUpRole(SdkHemaSecureBridge_RoleData role) {
        getBridge().onUpRole(convert(role, CymeTiaRole.class));
    }

    /**
     * A null input stays null rather than becoming an empty object; otherwise each field whose
     * JSON name both classes share is copied, for example productId "p1".
     */
    private static <T> T convert(Object from, Class<T> to) {
        Gson gson = getBridge().getGson();
        return from == null ? null : gson.fromJson(gson.toJsonTree(from), to);
    }
}
