/*
 * Carries one order as read-only strings. No setter or constructor is shown, so the private fields
 * can be filled only by reflection, as Gson does. Each getter just returns its field, which is
 * null when the JSON lacked that key.
 */
package com.belvebex.pay;

/**
 * Gson target for the order JSON that Pay.StarPay is given; PayPost sends each non-null field.
 */
public class PayPostInfo {
    private String uid;
    private String outContext;
    private String body;
    private String appId;
    private String tradePassword;
    private String subject;
    private String outTradeNo;
    private String loginToken;
    /**
     * Kept as text. PaymentServer accepts only digits with at most two decimals, such as "1" or
     * "0.01", and answers "one" with a FAIL commonResponse.
     */
    private String totalFee;
    private String timeExpire;
    private String notifyUrl;
    private String channel;

    public String getUid() {
        return uid;
    }

    public String getOutContext() {
        return outContext;
    }

    public String getBody() {
        return body;
    }

    public String getAppId() {
        return appId;
    }

    public String getTradePassword() {
        return tradePassword;
    }

    public String getSubject() {
        return subject;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public String getTimeExpire() {
        return timeExpire;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getChannel() {
        return channel;
    }
}
