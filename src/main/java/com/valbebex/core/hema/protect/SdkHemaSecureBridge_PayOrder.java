package com.valbebex.core.hema.protect;

/**
 * 支付参数
 */
public class SdkHemaSecureBridge_PayOrder {
    /** 订单号 */
    public String orderNo;
    /** 商品ID */
    public String productId;
    /** 商品名称 */
    public String productName;
    /** 商品价格 */
    public String productPrice;
    /** 角色ID */
    public String roleId;
    /** 角色名 */
    public String roleName;
    /** 服务器ID */
    public String serverId;
    /** 服务器名 */
    public String serverName;
    /** 扩展信息 */
    public String extInfo;
    /** 交易号 */
    public String transactionId;
    /** 服务端时间戳 */
    public String serverTimestamp;
    /** 服务端签名 */
    public String serverSign;
    /** 回执 */
    public String receipt;
    /** 支付结果 */
    public int payResult;
}
