package com.transsion.http.builder;

import android.util.Log;

import com.transsion.http.impl.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the HTTP library's PostJsonBuilder (stubs/): posts the content with
 * HttpURLConnection on a worker thread. A 2xx answer calls onSuccess with its body; any other
 * answer, or an I/O error, calls onFailure with a throwable.
 */
public class PostJsonBuilder {
    private static final String TAG = "HttpClient";
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String content;
    private String url;
    private boolean log;

    public PostJsonBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostJsonBuilder log(boolean log) {
        this.log = log;
        return this;
    }

    public PostJsonBuilder addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public PostJsonBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostJsonBuilder build() {
        return this;
    }

    public void execute(final StringCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(callback);
            }
        }, TAG).start();
    }

    private void post(StringCallback callback) {
        int code = -1;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(content == null ? new byte[0] : content.getBytes("UTF-8"));
            out.close();
            code = connection.getResponseCode();
            body = read(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
        } catch (IOException e) {
            if (log) {
                Log.w(TAG, "POST " + url + " failed", e);
            }
            callback.onFailure(code, e.getMessage(), e);
            return;
        }
        if (log) {
            Log.d(TAG, "POST " + url + " -> " + code + ", " + body);
        }
        if (code / 100 == 2) {
            callback.onSuccess(code, body);
        } else {
            callback.onFailure(code, body, new IOException("HTTP " + code));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
