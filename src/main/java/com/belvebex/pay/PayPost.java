/*
 * Builds and sends the order request for Pay: login fills a new PayHttps with method "bill", comId
 * and each non-null PayPostInfo field, packs them into the "parameter" form pair, posts it, and
 * returns the parsed response array.
 */
package com.belvebex.pay;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class PayPost {


    /**
     * A fresh PayHttps per call is needed because connectPost shuts its client down after one
     * request.
     */
    public static JSONArray login(Context context, PayPostInfo inf, String comId) throws JSONException {
        PayHttps http = new PayHttps(context, "https://payment.example/sdkpay/dataService");

        http.setPublicParameter(context);
        http.setPostMethod("bill");     //统一下单接口
        http.addPostParams("comId", comId);
        // Null fields are skipped, so absent values never appear as keys in the parameter JSON.
        if(inf.getUid()!=null){
            http.addPostParams("uid", inf.getUid());//数据中心用户唯一标识
        }
        if(inf.getOutContext() !=null) {
            http.addPostParams("outContext", inf.getOutContext());//用户自定义参数
        }
        if(inf.getBody()!=null) {
            http.addPostParams("body", inf.getBody());//商品描述
        }

        if(inf.getAppId() !=null) {
            http.addPostParams("appId", inf.getAppId());//应用标识
        }
        if(inf.getTradePassword()!=null) {
            http.addPostParams("tradePassword", inf.getTradePassword());//支付密码
        }

        if(inf.getSubject()!=null) {
            http.addPostParams("subject", inf.getSubject());//商品标题
        }

        if(inf.getOutTradeNo() !=null) {
            http.addPostParams("outTradeNo", inf.getOutTradeNo());//商户订单号

        }
        if(inf.getLoginToken()!=null) {
            http.addPostParams("loginToken", inf.getLoginToken());//用户当前token
        }
        if(inf.getTotalFee() !=null) {
            http.addPostParams("totalFee", inf.getTotalFee());//商品金额
        }
        if(inf.getTimeExpire() !=null) {
            http.addPostParams("timeExpire", inf.getTimeExpire());//订单有效时间
        }
        if(inf.getNotifyUrl()!=null) {
            http.addPostParams("notifyUrl", inf.getNotifyUrl());//支付结果异步通知URL

        }
        if(inf.getChannel() !=null) {
            http.addPostParams("channel", inf.getChannel());//支付渠道
        }
        // Must follow every addPostParams call, since it snapshots paramsJSON at this point.
        http.setPostParams();


        // The boolean result is ignored: every failure path leaves the array empty, so Pay sees
        // null at index 0.
        http.connectPost();
        JSONArray result = http.getSource();
        Log.e("post", "  post                 post      "+result.toString());

        return result;

    }
}
