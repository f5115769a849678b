/*
 * Wraps the private "configure" SharedPreferences file. One shared editor buffers every put until
 * apply() is called. The constructor stores an empty "cipher" entry when none exists, so on a
 * fresh install getCipher returns an empty string rather than null.
 */
package net.melnozo.captainTsumbasa.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SmartPreferences {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public SmartPreferences(Context context) {
        this.prefs = context.getSharedPreferences("configure", Context.MODE_PRIVATE);
        // The editor comes from a second lookup of the same "configure" file, so its writes show
        // up through prefs.
        this.editor = context.getSharedPreferences("configure", Context.MODE_PRIVATE).edit();
        if (!this.prefs.contains("cipher")) {
            this.putString("cipher", "");
            this.apply();
        }
    }

    /**
     * The put methods only stage values in the shared editor; nothing is saved until apply().
     */
    public void putString(String key, String value) {
        this.editor.putString(key, value);
    }

    public void putBoolean(String key, Boolean value) {
        this.editor.putBoolean(key, value);
    }

    public void putLong(String key, Long value) {
        this.editor.putLong(key, value);
    }

    public void putInt(String key, int value) {
        this.editor.putInt(key, value);
    }

    /**
     * Commits all staged puts asynchronously with SharedPreferences.apply.
     */
    public void apply() {
        this.editor.apply();
    }

    /**
     * Applies at once, which also saves any puts other callers have staged on this instance's
     * editor.
     */
    public void updateCipher(String cipher) {
        this.putString("cipher", cipher);
        this.apply();
    }

    public String getCipher() {
        // The null default applies only if the key is missing, which the constructor prevents by
        // seeding it.
        return this.prefs.getString("cipher", null);
    }
}
