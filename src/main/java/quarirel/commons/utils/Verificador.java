/*
 * Static checks for form fields. isValidCPF strips dots, dashes and whitespace, requires eleven
 * digits that are not all the same, and compares both check digits worked out by checkDigit. The
 * e-mail and plate checks are single pattern matches, and returnValidString turns null text into
 * an empty string.
 */
package quarirel.commons.utils;

import android.util.Patterns;

/**
 * Form validations.
 */
public class Verificador {

    /**
     * Accepts the 11 digits raw ("12345678909") or masked ("123.456.789-09"). Any other character,
     * as in an e-mail typed in the login field, makes it invalid. Both check digits must match, and
     * a number made of one repeated digit is not a CPF.
     */
    public static boolean isValidCPF(String cpf) {
        if (cpf == null) {
            return false;
        }
        // Only dots, dashes and whitespace are removed, so "123.456.789-09" becomes "12345678909",
        // while a slash or a letter survives and fails the next test.
        String digits = cpf.replaceAll("[.\\-\\s]", "");
        if (!digits.matches("\\d{11}") || digits.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(digits, 9) == digits.charAt(9) - '0'
                && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    // Weights run from length + 1 down to 2 over the first length digits.
    private static int checkDigit(String digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (digits.charAt(i) - '0') * (length + 1 - i);
        }
        // For 52998224725 the first nine digits weigh to 295, and 2950 % 11 is 2, the tenth digit;
        // the eleventh sum is 347, and 3470 % 11 is 5.
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Old plates (ABC-1234, with or without the dash) and Mercosul plates (ABC1D23, or ABC-1D23
     * as the "###-####" mask shows it).
     */
    public static boolean isValidPlate(String plate) {
        return plate != null && plate.toUpperCase().matches("[A-Z]{3}-?[0-9][A-Z0-9][0-9]{2}");
    }

    /**
     * Text safe for setText: null and "null" give "".
     */
    public static String returnValidString(String text) {
        // The comparison is case-sensitive, so "NULL" or "Null" comes back unchanged.
        return (text == null || text.equals("null")) ? "" : text;
    }
}
