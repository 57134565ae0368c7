/*
 * Wraps a connection whose request has already been sent and turns its body into a string;
 * readBody disconnects when it finishes, so it is the last use of a response.
 */
package com.up.ads.tool.http;

import com.up.ads.core.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpResponse {
    private HttpURLConnection connection;

    public HttpResponse(HttpURLConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("HttpURLConnection is null");
        }
        this.connection = connection;
    }

    /**
     * Copies the stream in 1024-byte chunks and decodes it with Constants.CHARSET. Any failure
     * leaves the result "", including the IOException that getInputStream throws for an HTTP error
     * status.
     */
    public String readBody() {
        String value = "";
        try {
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] bs = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(bs)) != -1) {
                outputStream.write(bs, 0, len);
            }

            value = outputStream.toString(Constants.CHARSET);
            inputStream.close();
            outputStream.close();
        } catch (Throwable t) {
        } finally {
            // Runs after both success and failure, so the connection is released even when reading
            // fails.
            disconnect();
        }
        return value;
    }

    public void disconnect() {
        try {
            connection.disconnect();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
