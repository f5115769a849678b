package net.melnozo.captainTsumbasa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;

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
        // No Host header is sent. A non-200 answer, a failed read and an undecodable body all give
        // null.
        return YtConn.get(url, null, new YtConn.Body<Bitmap>() {
            @Override
            public Bitmap read(InputStream input) {
                return BitmapFactory.decodeStream(input);
            }
        });
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // This runs on the main thread, so onComplete may touch views.
        response.onComplete(bitmap);
    }
}
