package com.belvebex.pay;

/**
 * The server's wxResponse: the fields of a WeChat PayReq.
 */
public class PayWxInfo {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
