/*
 * Stand-in for the payment server behind https://payment.example/sdkpay/dataService, which can't be
 * had here. It does the work of method=bill: checks the order, records it, makes a prepay id, nonce
 * and time stamp and signs the WeChat fields (MD5 over the sorted fields and the merchant key), or
 * gives the Alipay order string that the client signs. A bad order gets commonResponse alone, an
 * unknown method the body "error". It listens on 127.0.0.1:443 with the self-signed key in
 * stubs/payment.p12 (CN payment.example); stubs/hosts points that name here.
 * Run alone, as root, from the project's root after a build:
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/payment/PaymentServer.java
 */
package payment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentServer {
    public static final String PATH = "/sdkpay/dataService";
    // The merchant's ids at WeChat and Alipay, and its WeChat signing key.
    static final String WX_PARTNER_ID = "1900000109";
    static final String WX_KEY = "standinmerchantkey00000000000000";
    static final String ALI_PARTNER = "2088000000000000";
    /** Billed orders by outTradeNo: the fields received, with the prepay id of WeChat orders. */
    public static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("payment stand-in on https://payment.example" + PATH);
    }

    public static HttpsServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/payment.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ssl.createSSLEngine();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, PaymentServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : request.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        byte[] reply = ("bill".equals(form.get("method")) ? bill(form.get("parameter")) : "error")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    static String bill(String parameter) throws IOException {
        Map<String, String> order = new Gson().fromJson(parameter, new TypeToken<Map<String, String>>() {}.getType());
        String channel = order.get("channel");
        Map<String, Object> reply = new LinkedHashMap<>();
        if (order.get("comId") == null || order.get("outTradeNo") == null || order.get("subject") == null
                || order.get("totalFee") == null || !order.get("totalFee").matches("\\d+(\\.\\d\\d?)?")
                || !("ali".equals(channel) || "wx".equals(channel) && order.get("appId") != null)) {
            reply.put("commonResponse", common("FAIL", "bad order"));
            return new Gson().toJson(reply);
        }
        reply.put("commonResponse", common("SUCCESS", "OK"));
        if ("wx".equals(channel)) {
            Map<String, String> wx = new TreeMap<>();
            wx.put("appId", order.get("appId"));
            wx.put("partnerId", WX_PARTNER_ID);
            wx.put("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
            wx.put("packageValue", "Sign=WXPay");
            wx.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            wx.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> field : wx.entrySet()) {
                signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
            wx.put("sign", md5(signed + "key=" + WX_KEY));
            order.put("prepayId", wx.get("prepayId"));
            reply.put("wxResponse", wx);
        } else {
            Map<String, String> ali = new LinkedHashMap<>();
            ali.put("partner", ALI_PARTNER);
            ali.put("seller_id", ALI_PARTNER);
            ali.put("out_trade_no", order.get("outTradeNo"));
            ali.put("subject", order.get("subject"));
            ali.put("body", order.get("body") == null ? order.get("subject") : order.get("body"));
            ali.put("total_fee", order.get("totalFee"));
            ali.put("notify_url", order.get("notifyUrl") == null ? "" : order.get("notifyUrl"));
            ali.put("service", "mobile.securitypay.pay");
            ali.put("payment_type", "1");
            ali.put("_input_charset", "utf-8");
            ali.put("it_b_pay", order.get("timeExpire") == null ? "30m" : order.get("timeExpire"));
            StringBuilder orderInfo = new StringBuilder();
            for (Map.Entry<String, String> field : ali.entrySet()) {
                orderInfo.append(orderInfo.length() == 0 ? "" : "&").append(field.getKey()).append("=\"")
                        .append(field.getValue()).append('"');
            }
            reply.put("aliResponse", Collections.singletonMap("orderInfo", orderInfo.toString()));
        }
        orders.put(order.get("outTradeNo"), order);
        return new Gson().toJson(reply);
    }

    static Map<String, String> common(String code, String msg) {
        Map<String, String> common = new LinkedHashMap<>();
        common.put("code", code);
        common.put("msg", msg);
        return common;
    }

    static String md5(String text) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
