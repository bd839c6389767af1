/*
 * Checks PayHttps against a plain-HTTP server on a loopback port. The server records the raw query
 * and body of the latest request and answers with whatever status and reply the test has set. Each
 * test sets status or reply before connecting, because the handler reads those fields on every
 * request. It builds a fresh PayHttps through http() so that no parameters carry over between
 * cases. The handler writes query and body on the server's thread, and the test reads them after
 * the connect call returns.
 */
package com.belvebex.pay;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayHttpsTest {
    HttpServer server;
    String url;
    int status = 200;
    String reply = "{\"k\":\"v\"}";
    String query;
    String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. That is why url is built only after start, from
        // the address the server actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    PayHttps http() {
        // The trailing "?" is there because PayHttps appends its GET pairs straight after the base
        // address, which gives "/data?a=1&b=2".
        return new PayHttps(RuntimeEnvironment.getApplication(), url + "?");
    }

    @Test
    public void getSendsTheQueryPairsAndReadsTheReply() throws Exception {
        PayHttps http = http().addGetParams("a", "1").addGetParams("b", 2);
        http.setGetParams();

        assertTrue(http.connectGet());
        assertEquals("a=1&b=2", query);
        assertEquals("v", http.getJSONObject(0).getString("k"));
        assertEquals("[{\"k\":\"v\"}]", http.getJSONString());
    }

    @Test
    public void postsSendTheFormOrTheRawParams() throws Exception {
        PayHttps form = http().addPostParams("a", "1");
        form.setPostMethod("bill");
        form.setPostParams();
        assertTrue(form.connectPost());
        // A form post wraps the parameters as JSON in the "parameter" field and URL-encodes it, so
        // {"a":"1"} becomes %7B%22a%22%3A%221%22%7D after "method=bill&".
        assertEquals("method=bill&parameter=%7B%22a%22%3A%221%22%7D", body);

        PayHttps raw = http().addPostParams("a", "1").addPostParams("b", 2);
        assertTrue(raw.connectPost(true));
        // The raw post sends each pair followed by "&", so two pairs give "a=1&b=2&" with a
        // trailing separator.
        assertEquals("a=1&b=2&", body);
        assertEquals("{\"a\":\"1\",\"b\":2}", raw.getParamsString());
        raw.cleanParams();
        assertEquals("{}", raw.getParamsString());
        assertEquals(0, raw.getSource().length());
    }

    @Test
    public void arrayAndObjectRepliesReadAtIndexZero() throws Exception {
        reply = "[[1,2],\"s\"]";
        PayHttps array = http();
        assertTrue(array.connectPost());
        assertEquals(2, array.getJSONArray(0).getInt(1));
        assertEquals("s", array.getString(1));
        // Index 0 holds an array here, so asking for an object there gives null rather than
        // throwing.
        assertNull(array.getJSONObject(0));

        reply = "{\"k\":\"v\"}";
        PayHttps object = http();
        assertTrue(object.connectPost());
        assertEquals("v", object.getJSONObject(0).getString("k"));
    }

    @Test
    public void errorOrEmptyBodyAndFailedStatusReturnFalse() {
        // A 200 answer whose body is exactly "error", or is empty, still counts as a failed
        // connection for both GET and POST.
        reply = "error";
        assertFalse(http().connectPost());
        assertFalse(http().connectGet());

        reply = "";
        assertFalse(http().connectPost());
        assertFalse(http().connectGet());

        // A 500 answer with valid JSON fails too, and nothing is parsed from it.
        status = 500;
        reply = "{\"k\":\"v\"}";
        PayHttps failed = http();
        assertFalse(failed.connectGet());
        assertNull(failed.getJSONObject(0));
        assertFalse(http().connectPost());
    }
}
