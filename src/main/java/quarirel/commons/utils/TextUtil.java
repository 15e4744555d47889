/*
 * Two helpers that map text to an empty string: one for the literal "null", one for null.
 */
package quarirel.commons.utils;

public class TextUtil {
    public static String TestNullText(String pText) {
        return (pText.equals("null") ? "" : pText);
    }

    public static String TextNull(String pText) {
        return pText == null ? "" : pText;
    }
}
