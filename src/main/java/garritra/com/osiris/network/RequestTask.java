package garritra.com.osiris.network;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import garritra.com.osiris.callback.ResponseCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one HTTP request as soon as it is created: a GET, or a POST with the given values as a
 * form body. The network work runs on its own thread and the answer comes back on the main
 * thread, onSuccess with the body, or onEmpty when the request failed or the body is empty.
 */
public class RequestTask {

    private String url;
    private ContentValues params;
    private ResponseCallback callback;

    public RequestTask(String url, Context context, ResponseCallback callback) {
        this(url, null, context, callback);
    }

    public RequestTask(String url, ContentValues params, Context context, ResponseCallback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = send();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(response)) {
                            RequestTask.this.callback.onEmpty();
                        } else {
                            RequestTask.this.callback.onSuccess(response);
                        }
                    }
                });
            }
        }).start();
    }

    // Returns the response body, or "" when the request fails
    private String send() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (String key : params.keySet()) {
                    if (body.length() > 0) {
                        body.append("&");
                    }
                    body.append(URLEncoder.encode(key, "UTF-8")).append("=")
                            .append(URLEncoder.encode(params.getAsString(key), "UTF-8"));
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // A 4xx/5xx answer makes getInputStream throw, which counts as a failed request.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
