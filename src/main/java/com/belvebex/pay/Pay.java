/*
 * Turns a JSON order into a started payment: StarPay parses it into PayPostInfo, posts it through
 * PayPost.login on a new thread, and deserializes the first response object into the shared
 * payInfo field. The worker then sends WX_PAY or AL_PAY to MyHandler. MyHandler runs on the looper
 * of the thread that built this Pay, so it reads payInfo only after the worker wrote it. It checks
 * that the matching payment app package is installed and passes payInfo to WeiXinPayUtil or
 * AlPayUtil, or shows a toast.
 */
package com.belvebex.pay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belvebex.pay.aliPay.AlPayUtil;
import com.belvebex.pay.wxPay.WeiXinPayUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay {
    /**
     * Static, so the last value set through any instance is seen by all of them.
     */
    public static String RSA_PRIVATE;
    private PayInfo payInfo;
    private final int WX_PAY =1;
    private final int AL_PAY =2;
    Activity context ;
    MyHandler handler;
    public Pay(Activity context){
        this.context = context;
        // Handler() binds to the constructing thread's Looper, so a Pay must be built on a thread
        // that has one.
        handler = new MyHandler();
    }
    public void setRSA_PRIVATE(String rsa_provate){
        RSA_PRIVATE = rsa_provate;
    }

    public void StarPay(String payInfoJson,String com_id){

        final PayPostInfo payPostInfo = new Gson().fromJson(payInfoJson, PayPostInfo.class);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getJSONObject returns null when the response array is empty, which is how a
                    // failed post ends with no message sent.
                    JSONObject json = PayPost.login(context,payPostInfo,com_id).getJSONObject(0);
                    if(json!=null){
                       // If both keys are present the wx branch wins; with neither, nothing is
                       // dispatched.
                       if(!json.isNull("wxResponse")){
                           payInfo =  new Gson().fromJson(json.toString(),PayInfo.class);
                           handler.sendEmptyMessage(WX_PAY);
                       }else if(!json.isNull("aliResponse")){
                           payInfo =  new Gson().fromJson(json.toString(),PayInfo.class);
                           handler.sendEmptyMessage(AL_PAY);
                       }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }




    /* 检查手机上是否安装了指定的软件
    * @param context
    * @param packageName：应用包名
    * @return boolean
    */
    public boolean isAvilible(Context context, String packageName) {
        //获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            // Case-insensitive linear scan over every installed package.
            if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;

    }




    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries only the code; the payment data itself is read from the outer
            // payInfo field.
            switch (msg.what){
                case WX_PAY:{
                    if(isAvilible(context, "com.tencent.mm")){
                        WeiXinPayUtil  weiXinPayUtil = new WeiXinPayUtil();
                        weiXinPayUtil.WXPay(context,payInfo);
                    }else {
                        Toast.makeText(context,"请安装微信",Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case  AL_PAY:{
                    if(isAvilible(context, "com.eg.android.AlipayGphone")){
                        AlPayUtil  alPayUtil = new AlPayUtil();
                        alPayUtil.zfbPay(context,payInfo);
                    }else {
                        Toast.makeText(context,"请安支付宝",Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                default:
                    break;
            }

        }
    }

}
