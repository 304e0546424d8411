/*
 * Plain holder for one purchase; every field is public and set directly, with price kept as a
 * string and the result as an int.
 */
package com.cymetia;

/**
 * 支付信息封装
 */
public class CymeTiaPay {
    public String orderNo;
    public String productId;
    public String productName;
    public String productPrice;
    public String roleId;
    public String roleName;
    public String serverId;
    public String serverName;
    public String receipt;
    public String extInfo;
    public String transactionId;
    public int payResult;
}
