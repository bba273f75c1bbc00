/*
 * Shared helpers: a process-wide cache of typefaces loaded from the app's assets, keyed by asset
 * path, and the list of cipher names offered for profiles.
 */
package cn.melvono.shadowsocks;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public final class AppUtils {
    /**
     * getTypeface fills this lazily. A failed load prints its trace and stores nothing, so the
     * call returns null and the next call for that path tries the asset again.
     */
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();
    public static final String[] CIPHERS = {"rc4-md5", "aes-128-gcm", "aes-192-gcm", "aes-256-gcm",
            "aes-128-cfb", "aes-192-cfb", "aes-256-cfb", "aes-128-ctr", "aes-192-ctr", "aes-256-ctr",
            "camellia-128-cfb", "camellia-192-cfb", "camellia-256-cfb", "bf-cfb",
            "chacha20-poly1305", "chacha20-ietf-poly1305", "salsa20", "chacha20", "chacha20-ietf"};

    public static Typeface getTypeface(Context context, String font) {
        Typeface t = typefaceCache.get(font);
        if (t == null) {
            try {
                t = Typeface.createFromAsset(context.getAssets(), font);
                typefaceCache.put(font, t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }
}
