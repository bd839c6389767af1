/*
 * Wraps an Apache DefaultHttpClient for requests to one fixed URI and turns each reply into a
 * JSONArray. The constructor builds a POST and a GET request and registers an https scheme on port
 * 443 whose socket factory trusts a certificate read from the app assets. Callers collect
 * parameters (form pairs, a JSON object mirrored as text, or a query string), call connectPost or
 * connectGet, then read infJSON through the getters. connectPost shuts the connection manager down
 * on every path, so an instance serves one POST.
 */
package com.belvebex.pay;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayHttps {
    /**
     * Values of connectionState: UNINITIALIZED until a request finishes, then SUCCESS or FAIL.
     */
    public static final int STATE_UNINITIALIZED = 0;    //未初始化
    public static final int STATE_SUCCESS = 1;		//用户成功操作
    public static final int STATE_FAIL = 16;		//用户失败操作
    private String uriString;
    private HttpPost httpPostRequest;
    private HttpGet httpGetRequest;
    private DefaultHttpClient httpClient;

    private List<NameValuePair> parameters;
    private JSONObject paramsJSON;              //提交的参数数据
    private JSONArray infJSON;                  //服务器返回的数据
    public Context context;
    InputStream ins = null;
    String result = "";
    /**
     * Body of a standard POST: each addPostParams appends key=value& without URL encoding, so once
     * non-empty it always ends in '&'.
     */
    private String paramsString;
    /**
     * Null until the first addGetParams, which lets that call skip the leading '&'.
     */
    private String getParamsString;
    private int connectionState;

    public PayHttps(Context mcontext, String uriString) {
        this.uriString = uriString;
        //创建发送请求端
        this.httpPostRequest = new HttpPost(this.uriString);
        // Holds the bare URI until setGetParams replaces it with one carrying the query.
        this.httpGetRequest = new HttpGet(this.uriString);
        this.httpClient = new DefaultHttpClient();

        this.parameters = new ArrayList<NameValuePair>();

        this.paramsJSON = new JSONObject();
        this.infJSON = new JSONArray();

        this.paramsString = new String("");
        this.getParamsString = null;
        this.connectionState = STATE_UNINITIALIZED;

        try {
            // The trust store is built from this single certificate asset.
            ins = mcontext.getAssets().open("CACertificate-1.cer");
            CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
            Certificate cer = cerFactory.generateCertificate(ins);

            // The BC provider is requested by name; if it is unavailable, NoSuchProviderException
            // is caught below and the https scheme is never registered.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", cer);

            // An SSLSocketFactory given a trust store accepts server chains that verify against
            // the entries in it.
            SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore);
            Scheme sch = new Scheme("https", socketFactory, 443);

           // Registering under the name "https" replaces the default https scheme for this client
           // only.
           httpClient.getConnectionManager().getSchemeRegistry().register(sch);

        } catch (IOException e) {
            // Every setup failure is only printed, so the object is still built and requests use
            // whatever scheme registry the client already had.
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the form list, JSON parameters, response, query and state, but leaves paramsString
     * and both request objects untouched, so standard-POST text added earlier is still sent.
     */
    public void cleanParams() {
        this.parameters = new ArrayList<NameValuePair>();
        this.paramsJSON = new JSONObject();
        this.infJSON = new JSONArray();
        this.getParamsString = null;
        this.connectionState = STATE_UNINITIALIZED;
    }

    /**
     * Each setPost call appends one form pair; calling one twice adds the name twice rather than
     * replacing it.
     */
    public void setPostMethod(String method) {
        parameters.add(new BasicNameValuePair("method", method));
    }

    public void setPostApplicationId(String applicationId) {
        parameters.add(new BasicNameValuePair("applicationId", applicationId));
    }

    public void setPostIsNormal(String isNormal) {
        parameters.add(new BasicNameValuePair("isNormal", isNormal));
    }

    public void setPostITFV(String ITFV) {
        parameters.add(new BasicNameValuePair("ITFV", ITFV));
    }

    public void setPostUnique(String unique) {
        parameters.add(new BasicNameValuePair("unique", unique));
    }

    public void setPublicParameter(Context context){
        System.currentTimeMillis();

        this.context = context;
    }

    /**
     * Serializes paramsJSON into one "parameter" form pair at the moment of the call, so it must
     * follow the last addPostParams; a second call adds a second pair.
     */
    public void setPostParams() {
        parameters.add(new BasicNameValuePair("parameter", paramsJSON.toString()));
    }

    /**
     * Writes the pair to paramsJSON, where a repeated key replaces the old value, and to
     * paramsString, where it is appended again: adding a=1 then b=2 gives {"a":"1","b":"2"} and
     * "a=1&b=2&".
     */
    public PayHttps addPostParams(String key, String value) {
        try {
            paramsJSON.put(key, value);
            paramsString += key + "=" + value + "&";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public PayHttps addPostParams(String key, JSONArray value) {
        try {
            paramsJSON.put(key, value);
            paramsString += key + "=" + value.toString() + "&";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public PayHttps addPostParams(String key, JSONObject value) {
        try {
            paramsJSON.put(key, value);
            paramsString += key + "=" + value.toString() + "&";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }
    public PayHttps addPostParams(String key, int value) {
        try {
            paramsJSON.put(key, value);
            paramsString += key + "=" + String.valueOf(value) + "&";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }
    /**
     * JSONObject.put rejects NaN and infinite doubles with JSONException, thrown before
     * paramsString is touched, so neither store gets the key.
     */
    public PayHttps addPostParams(String key, double value) {
        try {
            paramsJSON.put(key, value);
            paramsString += key + "=" + String.valueOf(value) + "&";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Appends getParamsString directly to uriString with no separator, so the '?' must already be
     * part of uriString and the query must be complete before this call.
     */
    public void setGetParams(){
        this.httpGetRequest = new HttpGet(uriString + getParamsString);
    }

    /**
     * The first pair is written bare and each later one gets a leading '&': adding a=1 then b=2
     * gives "a=1&b=2".
     */
    public PayHttps addGetParams(String key, String value){
        if(getParamsString != null)
            getParamsString += "&" + key + "=" + value;
        else
            getParamsString = key + "=" + value;

        return this;
    }

    public PayHttps addGetParams(String key, int value){
        if(getParamsString != null)
            getParamsString += "&" + key + "=" + String.valueOf(value);
        else
            getParamsString = key + "=" + String.valueOf(value);

        return this;
    }



    /**
     * With false, sends the parameters list as a UTF-8 form body; with true, sends paramsString as
     * the body. Returns true only on status 200 with a body that parses as JSON.
     */
    public boolean connectPost(boolean isUseStandardPost) {
        HttpResponse httpResponse = null;
        try {
            if (isUseStandardPost == false) {
                //使用URLEncodedFormEntity实体来封装请求数据
                HttpEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);

                //使用setEntity()方法来设置请求参数
                httpPostRequest.setEntity(entity);
            } else {
                // StringEntity alone would declare text/plain; the request header set below takes
                // precedence, so the raw text goes out as form data.
                StringEntity entity = new StringEntity(paramsString, HTTP.UTF_8);

                //使用setEntity()方法来设置请求参数
                httpPostRequest.setEntity(entity);
                httpPostRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
            }

            // 设置连接超时和 Socket 超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
            // Both the connect and read timeouts are 15000 ms, set on the client before execute.
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 15000);

            //执行请求操作，并获取数据
            httpResponse = httpClient.execute(httpPostRequest);
            //如果服务器成功返回响应
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                //获取服务器响应字符串
                String strResult = null;

                strResult = EntityUtils.toString(httpResponse.getEntity());
                Log.e("post", "服务器返回:" + strResult);
                // A body of exactly "error" returns false with connectionState and infJSON left as
                // they were.
                if (strResult.compareTo("error") != 0) {
                    // A body starting with '[' is kept as the array; anything else must be a
                    // single JSON object, which is wrapped in a one-element array so callers
                    // always index into an array.
                    if (strResult.startsWith("[")) {
                        infJSON = new JSONArray(strResult);
                        connectionState = STATE_SUCCESS;
                    } else {
                        infJSON = new JSONArray();
                        infJSON.put(new JSONObject(strResult));
                        connectionState = STATE_SUCCESS;
                    }
                } else {
                    return false;
                }
            } else {
                // Non-200 statuses clear the previous response.
                infJSON = new JSONArray();
                connectionState = STATE_FAIL;
                return false;
            }
        } catch (org.apache.http.conn.ConnectTimeoutException e) {
            e.printStackTrace();
            // infJSON is not reset on exceptions; false is returned.
            connectionState = STATE_FAIL;
            return false;
        }catch (ClientProtocolException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
            return false;
        }finally {
            // Runs on every path, including the returns above, so the client cannot send again
            // after this.
            httpClient.getConnectionManager().shutdown();

        }



        return true;
    }

    public boolean connectPost(){
        return connectPost(false);
    }

    /**
     * Unlike connectPost, sets no timeouts and does not shut the client down; it reports through
     * connectionState, so exceptions also end as false.
     */
    public boolean connectGet() {
        HttpResponse httpResponse = null;

        try {
            //执行请求操作，并获取数据
            httpResponse = httpClient.execute(httpGetRequest);
            //如果服务器成功返回响应
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                //获取服务器响应字符串
                String strResult = EntityUtils.toString(httpResponse.getEntity());

                if (strResult.compareTo("error") != 0) {
                    if (strResult.startsWith("[")) {
                        infJSON = new JSONArray(strResult);
                        connectionState = STATE_SUCCESS;
                    } else {
                        infJSON = new JSONArray();
                        infJSON.put(new JSONObject(strResult));
                        connectionState = STATE_SUCCESS;
                    }
                } else {
                    return false;
                }
            } else {
                infJSON = new JSONArray();
                connectionState = STATE_FAIL;
                return false;
            }

        } catch (org.apache.http.conn.ConnectTimeoutException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
        } catch (JSONException e) {
            e.printStackTrace();
            connectionState = STATE_FAIL;
        }

        return connectionState == STATE_SUCCESS;
    }

    /**
     * Returns the JSON form of paramsJSON, not the paramsString field.
     */
    public String getParamsString() {
        return paramsJSON.toString();
    }

    public String getJSONString() {
        return infJSON.toString();
    }

    /**
     * Returns null, after printing the error, when index is out of range or the element is not an
     * object; Pay relies on this for an empty reply.
     */
    public JSONObject getJSONObject(int index) {
        JSONObject json = null;

        try {
            json = infJSON.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public JSONArray getJSONArray(int index) {
        JSONArray json = null;

        try {
            json = infJSON.getJSONArray(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Returns the live array, not a copy, so changes by the caller show up in later getters.
     */
    public JSONArray getSource() {
        return infJSON;
    }

    public String getString(int index) {
        String string = null;
        try {
            string = infJSON.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return string;
    }
}
