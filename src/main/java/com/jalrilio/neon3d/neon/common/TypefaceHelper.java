package com.jalrilio.neon3d.neon.common;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each asset font once and hands out the cached Typeface afterwards.
 */
public class TypefaceHelper {
    /**
     * A plain HashMap: call from one thread only, normally the main thread.
     */
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            // A missing asset throws here and nothing is cached.
            typeface = Typeface.createFromAsset(context.getAssets(), name);
            cache.put(name, typeface);
        }
        return typeface;
    }
}
