/*
 * Declares the callbacks through which each SDK flow reports its outcome to the host: init, login,
 * pay, logout, exit and role report pass a result code and message, while flow completion and the
 * protocol dialog do not.
 */
package com.valbebex.core.hema.protect;

public interface SdkHemaSecureBridge_Callback {

    void onInitFinished(int resultCode, String message);

    void onLoginFinished(int resultCode, String message, SdkHemaSecureBridge_UserData data);

    void onFlowComplete();

    void onPayFinished(int resultCode, String message, SdkHemaSecureBridge_PayOrder order);

    void onLogoutFinished(int resultCode, String message);

    /**
     * 退出回调
     */
    void onExitFinished(int resultCode, String message);

    /**
     * 角色上报回调
     */
    void onUpRoleFinished(int resultCode, String message);

    /**
     * 协议弹窗结束回调
     * @param agreed 是否同意协议
     */
    void onProtocolEnd(boolean agreed);
}
