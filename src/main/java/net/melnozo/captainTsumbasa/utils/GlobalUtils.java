package net.melnozo.captainTsumbasa.utils;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.Random;

/**
 * Small helpers shared by the dialogs, the players and GoogleLibs.
 */
public class GlobalUtils {
    private final Context context;
    private final Random random;

    public GlobalUtils(Context context) {
        this.context = context;
        random = new Random();
    }

    /**
     * A size a person reads, in steps of 1024, for example 1536 gives "1.5 KB".
     */
    public String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The log base 1024 picks the unit. For 1536 it is about 1.06, giving KB. Sizes of 1024^5
        // and up stay in TB.
        int digitGroups = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        // #,##0.# keeps at most one decimal and drops ".0", so 3145728 gives "3 MB".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A random int from min to max, both included.
     */
    public int randInt(int min, int max) {
        // max must not be below min, or nextInt gets a bound under 1 and throws. For randInt(1,
        // 3), nextInt(3) gives 0 to 2, shifted to 1 to 3.
        return random.nextInt((max - min) + 1) + min;
    }
}
