/*
 * Lazily loads one typeface from the app's assets and shares that instance with every caller. A
 * null context throws NullPointerException even after the typeface has been cached.
 */
package ro.daldalio.virtualcard.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TTFaces {

    private static Typeface regular;


    public static Typeface getRegular(Context c) {
        if (c == null) {
            throwExcNull();
        }
        if (regular== null) {
            regular= Typeface.createFromAsset(c.getAssets(), "fonts/bebas.ttf");
        }
        return regular;
    }



    private static void throwExcNull() {
        throw new NullPointerException("TypeFace Context not initialized! " +
                "Call TTFaces.init(Context).");
    }
}
