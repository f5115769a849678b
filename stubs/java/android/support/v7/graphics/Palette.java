/*
 * Stand-in for the support library's palette-v7, which no registry serves at any version. Only
 * what the players call: Palette.from(bitmap).generate(listener) works off the main thread and
 * calls back on it; getMutedColor gives the bitmap's most common muted colour (saturation at most
 * 0.4, lightness from 0.3 to 0.7), else the default.
 */
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.graphics.ColorUtils;

import java.util.HashMap;
import java.util.Map;

public class Palette {
    private final Integer mutedColor;

    private Palette(Integer mutedColor) {
        this.mutedColor = mutedColor;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public int getMutedColor(int defaultColor) {
        return mutedColor != null ? mutedColor : defaultColor;
    }

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    public static class Builder {
        private final Bitmap bitmap;

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * The most frequent exact pixel colour at full size is taken as the muted colour, whereas
         * the library's Palette scales the bitmap down, quantizes it into a few swatches and
         * scores them, so its result can differ.
         */
        private Palette mutedPalette() {
            Map<Integer, Integer> counts = new HashMap<>();
            float[] hsl = new float[3];
            Integer best = null;
            int bestCount = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    int color = bitmap.getPixel(x, y) | 0xFF000000;
                    ColorUtils.colorToHSL(color, hsl);
                    if (hsl[1] <= 0.4f && hsl[2] >= 0.3f && hsl[2] <= 0.7f) {
                        Integer count = counts.get(color);
                        count = count == null ? 1 : count + 1;
                        counts.put(color, count);
                        if (count > bestCount) {
                            best = color;
                            bestCount = count;
                        }
                    }
                }
            }
            return new Palette(best);
        }

        public AsyncTask<Bitmap, Void, Palette> generate(final PaletteAsyncListener listener) {
            return new AsyncTask<Bitmap, Void, Palette>() {
                @Override
                protected Palette doInBackground(Bitmap... params) {
                    return mutedPalette();
                }

                @Override
                protected void onPostExecute(Palette palette) {
                    listener.onGenerated(palette);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }
}
