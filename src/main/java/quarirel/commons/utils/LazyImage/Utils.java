/*
 * Hashing helper that turns any text into a fixed-length hex name.
 */
package quarirel.commons.utils.LazyImage;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Lower-case hex SHA-256 of the UTF-8 text; FileCache names its files with it.
     */
    public static String stringToSHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff turns a negative byte into 0..255, so it formats as two hex
            // digits: byte -1 gives "ff". A 32-byte digest therefore gives 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
