/*
 * Declares an empty class with no fields or methods.
 */
package quarirel.commons.utils;

public class GcmUtils {
}
