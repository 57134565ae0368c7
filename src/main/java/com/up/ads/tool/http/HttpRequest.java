/*
 * Builds and sends a single HttpURLConnection request: setters collect the URL, method, timeouts,
 * headers and body, then execute opens the connection through connect and wraps it in an
 * HttpResponse. connect applies every setting and writes the body. On a 3xx status that carries a
 * location header, it repeats itself once against the new URL with the same headers and body.
 * Defaults are a 10 s connect timeout, a 15 s read timeout and no caching.
 */
package com.up.ads.tool.http;

import android.text.TextUtils;

import com.up.ads.core.constants.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//处理3xx重定向，仅跟随一次.
public class HttpRequest {
    /**
     * Milliseconds, so 10000 is 10 seconds, and the read timeout's 15000 is 15 seconds.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 15000;
    private boolean useCaches = false;//defaultValue = false
    /**
     * Set on the first manual redirect, so the recursive connect cannot redirect again.
     */
    private boolean redirected = false;
    private String method = Constants.METHOD_DEFAULT;
    private String body = null;
    private String contentType = null;
    private String bodyContentType = null;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why addHeader filters them out.
     */
    private Map<String, String> headers = new ConcurrentHashMap<>();
    private URL url;
    /**
     * Each connect overwrites this, so after a redirect it holds the connection to the redirect
     * target, and that connection is the one execute hands to HttpResponse.
     */
    private HttpURLConnection connection;

    private HttpRequest() { }

    public static HttpRequest create() {
        return new HttpRequest();
    }

    private void connect() throws Exception {
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(useCaches);
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(true);//自动跳转
            if(contentType != null){
                connection.setRequestProperty(Constants.CONTENT_TYPE_HEADER, contentType);
            }
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            // METHOD_DEFAULT and METHOD_WITHOUT_OUTPUT turn output off and METHOD_WITH_OUTPUT
            // turns it on; any other method leaves the connection's default.
            if (!Constants.METHOD_DEFAULT.equals(method) && !Constants.METHOD_WITHOUT_OUTPUT.equals(method)) {
                if (Constants.METHOD_WITH_OUTPUT.equals(method)) {
                    connection.setDoOutput(true);
                }
            } else {
                connection.setDoOutput(false);
            }
            // The body is written whenever it is set, encoded with Constants.CHARSET, and
            // BODY_CONTENT_TYPE_HEADER falls back to DEFAULT_BODY_CONTENT_TYPE.
            if (body != null) {
                if (bodyContentType != null) {
                    connection.setRequestProperty(Constants.BODY_CONTENT_TYPE_HEADER, bodyContentType);
                } else {
                    connection.setRequestProperty(Constants.BODY_CONTENT_TYPE_HEADER, Constants.DEFAULT_BODY_CONTENT_TYPE);
                }
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.getBytes(Constants.CHARSET));
                outputStream.close();
            }
            // getResponseCode sends the request and waits for the status; a code from 300 to 399
            // counts as a redirect.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE && connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                String locationUrl = connection.getHeaderField(Constants.REDIRECT_HEADER);
                if (TextUtils.isEmpty(locationUrl)) {
                    locationUrl = connection.getHeaderField(Constants.REDIRECT_HEADER_FALLBACK);
                }
                // setUrl replaces url, and the recursive call opens a fresh connection with every
                // other field unchanged.
                if (!redirected && !TextUtils.isEmpty(locationUrl)) {
                    redirected = true;
                    setUrl(locationUrl);
                    connect();
                }
            }
        } catch (Throwable t) {
            // An Exception passes as it is (HostResolver catches UnknownHostException); any other
            // Throwable is wrapped, with the original kept as its cause.
            throw t instanceof Exception ? (Exception) t : new Exception(t);
        }
    }

    public HttpRequest setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    /**
     * Throws MalformedURLException for an unparsable string, before anything is sent.
     */
    public HttpRequest setUrl(String urlString) throws MalformedURLException {
        url = new URL(urlString);
        return this;
    }

    public HttpRequest addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            headers.put(key, value);
        }
        return this;
    }

    public HttpRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public HttpRequest setBodyContentType(String bodyContentType) {
        this.bodyContentType = bodyContentType;
        return this;
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest setReadTimeout(int timeout) {
        this.readTimeout = timeout;
        return this;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * This IOException means setUrl was never called successfully.
     */
    public HttpResponse execute() throws Exception {
        if (url == null) {
            throw new IOException("URL is empty");
        }
        connect();
        return new HttpResponse(connection);
    }
}
