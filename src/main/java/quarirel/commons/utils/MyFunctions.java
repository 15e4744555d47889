/*
 * Static helpers for reading server JSON with defaults, for small JSONArray conversions, for
 * splitting file names and for saving a bitmap. Every JSON reader follows the same steps: a null
 * object or an isNull key returns def; otherwise the org.json getter runs, and its JSONException
 * also gives def.
 */
package quarirel.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the apps; quarirel.trucker.utils.MyFunctions extends it. The JSON
 * readers never throw: an absent key, a JSON null or a value of the wrong kind gives the default.
 */
public class MyFunctions {

    /**
     * The log tag for every method here. It is not final, so it can be reassigned.
     */
    public static String TAG = "MyFunctions";

    /**
     * Any scalar comes back as its text: 10 gives "10", true gives "true".
     */
    public static String parseStringJsonObject(JSONObject obj, String key, String def) {
        // isNull is true both for a missing key and for JSON null, so both give def.
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return def;
        }
    }

    /**
     * Numbers and numeric strings ("12") are accepted.
     */
    public static int parseIntegerJsonObject(JSONObject obj, String key, int def) {
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        try {
            // getInt also converts numeric strings and drops fractions: "12" gives 12, 3.9 gives
            // 3, and "abc" throws and so gives def.
            return obj.getInt(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public static long parseLongJsonObject(JSONObject obj, String key, long def) {
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        try {
            // The same conversion as getInt but to a long, so ids outside the int range keep their
            // value.
            return obj.getLong(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public static double parseDoubleJsonObject(JSONObject obj, String key, double def) {
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        try {
            // Numeric strings are converted too; text such as "abc" gives def.
            return obj.getDouble(key);
        } catch (JSONException e) {
            return def;
        }
    }

    /**
     * A flag the server sends either as a boolean or as 0/1: true, "true" (any case), 1 and "1"
     * are true, anything else present is false.
     */
    public static boolean parseIsTrueJsonObject(JSONObject obj, String key, boolean def) {
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        // opt cannot return null here, because isNull has already ruled out a missing key.
        String value = obj.opt(key).toString().trim();
        // The value is trimmed first, so " 1 " is true. Then 2, "yes" and 1.0 are false, because a
        // double 1.0 prints as "1.0".
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /**
     * Strict boolean: only true/false (or the strings "true"/"false"); anything else gives def.
     */
    public static boolean parseBooleanJsonObject(JSONObject obj, String key, boolean def) {
        if (obj == null) {
            return def;
        }
        // optBoolean already returns def for a missing key, for JSON null and for any other type,
        // so no isNull check is needed.
        return obj.optBoolean(key, def);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or a number of epoch milliseconds.
     */
    public static Date parseDateJsonObject(JSONObject obj, String key, Date def) {
        if (obj == null || obj.isNull(key)) {
            return def;
        }
        Object value = obj.opt(key);
        // A Number is taken as milliseconds since the epoch; longValue drops any fraction.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            // A fresh formatter is made on every call, because SimpleDateFormat instances are not
            // thread-safe. The device's default time zone applies, and text after a full match,
            // such as ".000", is ignored.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            try {
                // Date-only text fails the first pattern and lands here, giving midnight in the
                // default time zone.
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e2) {
                Log.e(TAG, "parseDateJsonObject " + key + ": " + text);
                return def;
            }
        }
    }

    /**
     * The values of a keyed object ({"7": {...}, "9": {...}}), in the object's key order.
     */
    public static JSONArray convertJSONObjectToJSSONArray(JSONObject obj) throws JSONException {
        // obj must not be null. An empty object gives an empty array.
        JSONArray array = new JSONArray();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            array.put(obj.get(keys.next()));
        }
        return array;
    }

    /**
     * The raw elements, so a value put as a long is found by indexOf(long).
     */
    public static List<Object> asList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            // opt keeps each element's own type, so list.indexOf only matches an equal object of
            // the same boxed type: a Long 7 does not equal an Integer 7.
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * A new array without the element at index; an index outside the array (-1 from a failed
     * indexOf) removes nothing.
     */
    public static JSONArray remove(int index, JSONArray array) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            // Copies every element except one, so the given array is left unchanged. An index of
            // -1, or one at or past the length, copies every element.
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    /**
     * Writes the bitmap as PNG to "<fileName>.png" in the temporary directory (the app's cache
     * directory on a device) and returns the file.
     */
    public static File savebitmap(String fileName, Bitmap bmp) throws IOException {
        // Uses the JVM temp directory instead of a Context. Calling again with the same fileName
        // overwrites the earlier file.
        File file = new File(System.getProperty("java.io.tmpdir"), fileName + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The quality value does not affect PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            // Closed even when compress throws, so the file handle is never left open.
            out.close();
        }
        return file;
    }

    /**
     * "uploads/photo.jpg" gives "uploads/photo"; a name without an extension is returned as it is.
     */
    public static String removeExtension(String fileName) {
        int dot = extensionDot(fileName);
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * "uploads/photo.jpg" gives "jpg"; a name without an extension gives "".
     */
    public static String getExtension(String fileName) {
        int dot = extensionDot(fileName);
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    private static int extensionDot(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot separates an extension only when it comes after the last '/'. "v1.2/readme" gives
        // -1, so it has no extension. A leading dot still counts: ".env" gives extension "env" and
        // an empty base name, and "photo." gives an empty extension.
        return dot > fileName.lastIndexOf('/') ? dot : -1;
    }

    /**
     * Debug commands ("@@...") common to every app; the apps' subclasses add their own. Here they
     * are only logged.
     */
    public static void debug_cmd(Context context, String cmd) {
        // context is not used here.
        Log.d(TAG, "debug_cmd " + cmd);
    }
}
