package com.cymetia;

/**
 * Implemented by the game to receive SDK results. Every result except onFlowComplete and
 * onProtocolEnd carries a code and a message, and login and pay also pass their data objects.
 */
public interface CymeTiaCallback {
    /** 
     * 初始化回调
     * @param code 状态码
     * @param msg 反馈信息
     */
    void onInitFinished(int code, String msg);
    
    /** 
     * 账号信息回调
     * @param code 状态码
     * @param msg 反馈信息
     * @param user 账号信息
     */
    void onLoginFinished(int code, String msg, CymeTiaUser user);
    
    /** 
     * 支付回调结果
     * @param code 状态码
     * @param msg 反馈信息
     * @param data 支付信息
     */
    void onPayFinished(int code, String msg, CymeTiaPay data);

    /** 
     * 上传角色数据
     * @param code 状态码
     * @param msg 反馈信息
     */
    void onUpRoleFinished(int code, String msg);

    /** 
     * 登出通知回调
     * @param code 状态码
     * @param msg 反馈信息
     */
    void onLogoutFinished(int code, String msg);

    /** 
     * 退出通知回调
     * @param code 状态码
     * @param msg 反馈信息
     */
    void onExitFinished(int code, String msg);

    /** 流程完成通知 */
    void onFlowComplete();

    /** 协议结束通知 */
    void onProtocolEnd(boolean accepted);
}
