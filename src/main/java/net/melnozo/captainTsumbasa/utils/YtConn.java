package net.melnozo.captainTsumbasa.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET of url off the main thread. onStart runs on the main thread first, then onFinish with
 * the body, or null when the request fails or doesn't answer 200. host goes out as the request's
 * Host header.
 */
public class YtConn extends AsyncTask<Void, Void, String> {
    private final String url;
    private final String host;
    private final Response response;

    public interface Response {
        void onStart();

        void onFinish(String data);
    }

    public YtConn(Context context, String url, String host, Response response) {
        this.url = url;
        this.host = host;
        this.response = response;
    }

    @Override
    protected void onPreExecute() {
        // This runs on the main thread before doInBackground, so callers can count requests and
        // show progress here.
        response.onStart();
    }

    /**
     * What a GET reads from the body of a 200 answer.
     */
    interface Body<T> {
        T read(InputStream input) throws IOException;
    }

    /**
     * A GET of url, shared with SmartBitmap: host goes out as the Host header unless it is null.
     * Gives what body reads from a 200 answer, else null, and null on any failure.
     */
    static <T> T get(String url, String host, Body<T> body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The limit is 15 s for connecting and 15 s for each read. A timeout lands in the
            // catch and gives null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (host != null) {
                connection.setRequestProperty("Host", host);
            }
            // Any code other than 200, including other 2xx codes, gives null without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            // If read throws, the catch returns null and finally still disconnects.
            T result = body.read(input);
            input.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // This runs on every path, including the early return for a non-200 answer.
                connection.disconnect();
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return get(url, host, new Body<String>() {
            @Override
            public String read(InputStream input) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The body is read in 8 KB chunks until end of stream and held whole in memory.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever the answer's Content-Type says.
                return body.toString("UTF-8");
            }
        });
    }

    @Override
    protected void onPostExecute(String data) {
        // This runs on the main thread, so onFinish may touch views.
        response.onFinish(data);
    }
}
