/*
 * Swaps one static Typeface field, by reflection, for a font loaded from the assets.
 * setDefaultFont loads the font and replaceFont writes the field. A missing or unwritable field is
 * logged rather than thrown, so the default face simply stays.
 */
package quarirel.commons.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontsOverride {

    /**
     * Replaces one of Typeface's static faces (e.g. "MONOSPACE") with the font in the assets, so
     * views that ask for that face get it.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // The font is read before the field is looked up, so a wrong field name still loads the
        // asset and then only logs.
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // Lifts the access check on the field. Without it, set throws IllegalAccessException
            // for a non-public field.
            staticField.setAccessible(true);
            // The target is null because the field is static. Every later read of that Typeface
            // field returns the new face.
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            Log.e("FontsOverride", "no Typeface." + staticTypefaceFieldName);
        } catch (IllegalAccessException e) {
            Log.e("FontsOverride", "Typeface." + staticTypefaceFieldName + " is not writable");
        }
    }
}
