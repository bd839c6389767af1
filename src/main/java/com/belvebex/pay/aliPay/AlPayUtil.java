package com.belvebex.pay.aliPay;

import android.app.Activity;
import android.util.Base64;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.belvebex.pay.Pay;
import com.belvebex.pay.PayInfo;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class AlPayUtil {

    /**
     * Signs the server's order string with Pay.RSA_PRIVATE, pays it through Alipay's SDK on a worker
     * thread, then shows the SDK's answer on the main thread.
     */
    public void zfbPay(final Activity context, PayInfo payInfo) {
        String orderInfo = payInfo.getAliResponse().orderInfo;
        final String payString;
        try {
            payString = orderInfo + "&sign=\"" + URLEncoder.encode(sign(orderInfo), "UTF-8") + "\"&sign_type=\"RSA\"";
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(context).pay(payString, true);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    // SHA1withRSA over the order string, with the Base64 PKCS#8 key given to Pay.setRSA_PRIVATE.
    private String sign(String content) throws Exception {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(Pay.RSA_PRIVATE, Base64.DEFAULT));
        Signature signature = Signature.getInstance("SHA1WithRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(keySpec));
        signature.update(content.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
