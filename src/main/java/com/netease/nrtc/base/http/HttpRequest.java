/*
 * Asynchronous HTTP GET and POST. Each call spawns its own daemon thread, opens an
 * HttpURLConnection with 10 s connect and read timeouts, and writes any body as UTF-8. It reports
 * exactly once through Callback on that thread, not the caller's. A 2xx response gives onSuccess
 * with the body; anything else gives onFailure with the status code and message, or -1 and the
 * exception text when no response arrived.
 */
package com.netease.nrtc.base.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpRequest {

    public interface Callback {
        void onFailure(int code, String msg);

        void onSuccess(String body);
    }

    public static void get(String url, Callback callback) {
        request("GET", url, null, callback);
    }

    public static void post(String url, String body, Callback callback) {
        request("POST", url, body, callback);
    }

    private static void request(final String method, final String url, final String body, final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 only if an exception is thrown before getResponseCode returns.
                int code = -1;
                String msg;
                String result = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // get passes null, so no body is written. An empty POST body still turns on
                    // output and writes zero bytes.
                    if (body != null) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        result = read(conn.getInputStream());
                    }
                    msg = conn.getResponseMessage();
                } catch (Exception e) {
                    msg = e.toString();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Success depends on a body having been read, not on the code alone. A 2xx with an
                // empty body gives onSuccess(""), while an exception while reading a 2xx body
                // falls to onFailure with that code.
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(code, msg);
                }
            }
        }, "nrtc_http");
        // As a daemon, a pending request does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads 4 KB chunks to the end of the stream, then decodes everything at once as UTF-8, so
     * multibyte characters split across chunks stay intact.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
