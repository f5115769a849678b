package net.melnozo.captainTsumbasa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches and decodes the image at url off the main thread, then hands the Bitmap, or null on any
 * failure, to onComplete on the main thread.
 */
public class SmartBitmap extends AsyncTask<Void, Void, Bitmap> {
    private final String url;
    private final onResponse response;

    public interface onResponse {
        void onComplete(Bitmap output);
    }

    public SmartBitmap(Context context, String url, onResponse response) {
        this.url = url;
        this.response = response;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = YtConn.connect(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        response.onComplete(bitmap);
    }
}
