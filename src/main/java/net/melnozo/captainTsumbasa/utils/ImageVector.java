/*
 * Loads a drawable resource against the context's theme. Below Lollipop it goes through
 * VectorDrawableCompat; otherwise it uses the framework getDrawable. It returns null when the
 * context or its theme is null.
 */
package net.melnozo.captainTsumbasa.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class ImageVector {

    public Drawable getDrawable(Context context, Resources res, int icon){
        if(context != null){
            Resources.Theme theme = context.getTheme();
            if(theme != null){
                // The Resources argument supplies the drawable, while the theme always comes from
                // the context.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                        VectorDrawableCompat.create(res, icon, theme) : res.getDrawable(icon, theme);
            }
        }

        return null;
    }
}
