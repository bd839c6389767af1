/*
 * Gson target for one response object: commonResponse, wxResponse and aliResponse are filled by
 * matching key names, and keys missing from the JSON leave their field null.
 */
package com.belvebex.pay;

public class PayInfo {
   public CommonInfo commonResponse;
   public PayWxInfo wxResponse;
   /**
    * Private, yet Gson still sets it by reflection.
    */
   private PayAliInfo aliResponse;

    public CommonInfo getCommonResponse() {
        return commonResponse;
    }

    public void setCommonResponse(CommonInfo commonResponse) {
        this.commonResponse = commonResponse;
    }

    public PayWxInfo getWxResponse() {
        return wxResponse;
    }

    public void setWxResponse(PayWxInfo wxResponse) {
        this.wxResponse = wxResponse;
    }

    public PayAliInfo getAliResponse() {
        return aliResponse;
    }

    public void setAliResponse(PayAliInfo aliResponse) {
        this.aliResponse = aliResponse;
    }
}
