/*
 * Wraps three native routines from a loaded library, passing the stored Context to each so callers
 * supply only strings.
 */
package wong.nganjuk.sakti;

import android.content.Context;

public class NganjukUtils {

    static {
        // Runs once at class initialization so the native methods can bind; a missing library
        // throws UnsatisfiedLinkError.
        System.loadLibrary("NganjukSakti");
    }

    /**
     * Passed as the first argument to every native call.
     */
    private final Context context;

    public NganjukUtils(Context context) {
        this.context = context;
    }

    private native boolean validator(Context context, String key);

    private native String nganjukSignature(Context context, String timestamp, String info);

    private native String nganjukCipher(Context context, String txid, String info, String key);

    public boolean appValidator(String key) {
        return validator(context, key);
    }

    /**
     * The caller's key goes into the native method's info parameter.
     */
    public String getSignature(String timestamp, String key) {
        return nganjukSignature(context, timestamp, key);
    }

    public String ytSignature(String txid, String info, String key) {
        return nganjukCipher(context, txid, info, key);
    }

}
