/*
 * Loads typefaces from the app's assets and keeps each in a static Hashtable keyed by asset path,
 * so repeat requests for a path reuse one object.
 */
package app.topics;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class
    TypefaceCache {

    // Returns the cached typeface for an asset path, or null if it cannot be loaded.
    public static final Typeface loadTypeface
        (String name, Context context) {

        Typeface tf = (Typeface) typefaceCache.get(name);

        if (tf == null) {

            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            }
            catch (Exception e) {

                // Failed loads are not cached, so each later call for that path tries again.
                return null;
            }

            typefaceCache.put(name, tf);
        }

        return tf;
    }


    private TypefaceCache() {
        super();
    }


    public static final TypefaceCache
        instance = new TypefaceCache();

    private static final Hashtable
        typefaceCache = new Hashtable();
}
