/*
 * Drives Pay.StarPay end to end against PaymentServer, faking the installed WeChat and Alipay apps
 * through Robolectric's package manager. Results arrive on worker threads and then the main
 * looper, so tests poll with await, which idles the looper each round. One static server is shared
 * by every test, and PayExample uses it as well. failedOrdersHandNothingOn swaps that server's
 * handler and then restarts the server, so later tests still meet the normal billing handler.
 * posts counts PayPost's logged replies, which lets a test wait for each order to finish before
 * changing the server.
 */
package com.belvebex.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import payment.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    static HttpsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = PaymentServer.start();
    }

    static <T> T await(Callable<T> found) throws Exception {
        // Polls every 50 ms for up to 10 seconds. Each round runs pending main-looper work, such
        // as toasts and activity starts, before asking. It returns the first non-null value, or
        // null on timeout.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Registers a fake installed package. Alipay is installed with no signatures and no metadata,
     * while WeChat passes both.
     */
    static void install(String packageName, Bundle metaData, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void installWeChat() throws Exception {
        // Reads the SDK's private WX_APP_SIGNATURE so the fake WeChat package is installed with
        // exactly the signature the SDK holds.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        Bundle meta = new Bundle();
        meta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        meta.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        install("com.tencent.mm", meta, new Signature((String) signature.get(null)));
    }

    // A merchant's RSA key, Base64 PKCS#8 as Pay.setRSA_PRIVATE takes it.
    static String privateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit pair each call. The key is only used to sign on the client side, so it
        // need not match anything the server holds.
        generator.initialize(2048);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
    }

    @Test
    public void weChatOrderStartsWeChatPayWithTheServersPrepayId() throws Exception {
        installWeChat();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new Pay(activity).StarPay("{\"appId\":\"wx0001\",\"subject\":\"Tea\",\"outTradeNo\":\"WX1\",\"totalFee\":\"0.01\",\"channel\":\"wx\"}", "C1");

        // With WeChat installed, the SDK's send appears as the next activity the application
        // started.
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Map<String, String> order = PaymentServer.orders.get("WX1");
        assertEquals("C1", order.get("comId"));
        assertEquals("Tea", order.get("subject"));
        // The prepay id the server generated and recorded under WX1 must reach WeChat unchanged
        // through PayWxInfo and PayReq.
        assertEquals(order.get("prepayId"), intent.getStringExtra("_wxapi_payreq_prepayid"));
    }

    @Test
    public void alipayOrderShowsTheSdksAnswer() throws Exception {
        install("com.eg.android.AlipayGphone", null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Pay pay = new Pay(Robolectric.buildActivity(Activity.class).setup().get());
        pay.setRSA_PRIVATE(privateKey());

        pay.StarPay("{\"subject\":\"Tea\",\"outTradeNo\":\"ALI1\",\"totalFee\":\"0.01\",\"channel\":\"ali\"}", "C1");

        String answer = await(() -> ShadowToast.getTextOfLatestToast());
        // The toast shows the raw result string that AlPayUtil received from PayTask.
        assertTrue(answer, answer.startsWith("resultStatus={"));
    }

    @Test
    public void missingAppGetsAToast() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new Pay(activity).StarPay("{\"appId\":\"wx0001\",\"subject\":\"Tea\",\"outTradeNo\":\"WX2\",\"totalFee\":\"1\",\"channel\":\"wx\"}", "C1");
        // No WeChat package is installed in this test, so the order ends in a toast asking for it.
        assertEquals("请安装微信", await(() -> ShadowToast.getTextOfLatestToast()));

        new Pay(activity).StarPay("{\"subject\":\"Tea\",\"outTradeNo\":\"ALI2\",\"totalFee\":\"1\",\"channel\":\"ali\"}", "C1");
        // The condition waits for the second toast, so the earlier WeChat toast cannot be taken as
        // Alipay's answer.
        assertEquals("请安支付宝", await(() -> ShadowToast.shownToastCount() == 2 ? ShadowToast.getTextOfLatestToast() : null));
    }

    // How many posts PayPost has logged the reply of.
    static long posts() {
        // Only PayPost's "post"-tagged lines that begin with "  post" are counted, one per reply
        // it logged.
        return ShadowLog.getLogsForTag("post").stream().filter(log -> log.msg.startsWith("  post")).count();
    }

    // Waits until the given post's reply is logged, then lets the main looper run.
    static void posted(int count) throws Exception {
        await(() -> posts() == count ? "" : null);
        // The short sleep leaves time for whatever the worker hands to the main looper after
        // logging. The idle then runs it before the test changes the server.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedOrdersHandNothingOn() throws Exception {
        installWeChat();
        Pay pay = new Pay(Robolectric.buildActivity(Activity.class).setup().get());
        String order = "{\"appId\":\"wx0001\",\"subject\":\"Tea\",\"outTradeNo\":\"WX3\",\"totalFee\":\"1\",\"channel\":\"wx\"}";
        int[] status = {200};
        String[] reply = {"error"};
        try {
            // A fee of "one" fails the server's amount check, so the reply carries only a FAIL
            // commonResponse.
            pay.StarPay(order.replace("\"totalFee\":\"1\"", "\"totalFee\":\"one\""), "C1");
            posted(1);
            // Swaps in a handler that answers every request with status[0] and reply[0]. These are
            // one-element arrays so the lambda sees changes made later in the test.
            server.removeContext(PaymentServer.PATH);
            server.createContext(PaymentServer.PATH, exchange -> {
                byte[] body = reply[0].getBytes();
                exchange.sendResponseHeaders(status[0], body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // The 200 "error" body is treated as a failed connection.
            pay.StarPay(order, "C1");
            posted(2);
            // A complete wxResponse, but sent with status 500, so it must still not reach WeChat.
            status[0] = 500;
            reply[0] = "{\"wxResponse\":{\"appId\":\"wx0001\",\"partnerId\":\"1\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\","
                    + "\"timeStamp\":\"1\",\"packageValue\":\"Sign=WXPay\",\"sign\":\"s\"}}";
            pay.StarPay(order, "C1");
            posted(3);
            // With the server stopped the post cannot connect. PayPost still logs a reply, as the
            // wait for four posts relies on.
            server.stop(0);
            pay.StarPay(order, "C1");
            posted(4);
        } finally {
            // Stopping an already stopped server and starting a new one restores the billing
            // handler for the tests that follow.
            server.stop(0);
            server = PaymentServer.start();
        }
        // Four orders were posted, yet no WeChat start and no toast followed any of them.
        assertEquals(4, posts());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
