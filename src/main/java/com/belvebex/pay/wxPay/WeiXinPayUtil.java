/*
 * Turns the server's WeChat reply into a PayReq and sends it through the WeChat Open SDK. An
 * IWXAPI is made and registered under the reply's appId, then each reply field is copied one to
 * one onto the request.
 */
package com.belvebex.pay.wxPay;

import android.app.Activity;

import com.belvebex.pay.PayInfo;
import com.belvebex.pay.PayWxInfo;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeiXinPayUtil {

    /**
     * Hands the server's wxResponse to WeChat as a PayReq.
     */
    public void WXPay(Activity context, PayInfo payInfo) {
        PayWxInfo wx = payInfo.getWxResponse();
        IWXAPI api = WXAPIFactory.createWXAPI(context, wx.appId);
        api.registerApp(wx.appId);

        PayReq req = new PayReq();
        req.appId = wx.appId;
        req.partnerId = wx.partnerId;
        req.prepayId = wx.prepayId;
        req.nonceStr = wx.nonceStr;
        req.timeStamp = wx.timeStamp;
        req.packageValue = wx.packageValue;
        req.sign = wx.sign;
        // The result does not come back from this call. In PayTest the send appears as a started
        // activity whose extras carry the prepay id.
        api.sendReq(req);
    }
}
