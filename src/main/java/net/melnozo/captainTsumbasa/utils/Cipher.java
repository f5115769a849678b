/*
 * Computes a signature for a parameter by passing a cipher string and a key to
 * NganjukUtils.ytSignature. The cipher comes from SmartPreferences and the key from string
 * resources.
 */
package net.melnozo.captainTsumbasa.utils;

import android.content.Context;
import android.content.res.Resources;

import net.melnozo.captainTsumbasa.R;

import wong.nganjuk.sakti.NganjukUtils;

public class Cipher {
    private final Context context;
    private final String cipher;
    private final String nganjukKey;

    private final NganjukUtils nganjukUtils;

    public Cipher(Context context) {
        this.context       = context;
        SmartPreferences smartPreferences = new SmartPreferences(context);
        Resources res = context.getResources();
        nganjukKey  = res.getString(R.string.nganjuk_key);
        nganjukUtils = new NganjukUtils(context);
        // The cipher is read once, here, so a later SmartPreferences.updateCipher does not reach
        // an existing instance.
        cipher = smartPreferences.getCipher();
    }

    public String signature(String param){
        // Returns whatever ytSignature produces for the stored cipher, the caller's parameter and
        // the resource key.
        return nganjukUtils.ytSignature(cipher, param, nganjukKey);
    }
}
