/*
 * Formats double values as text with a comma as the decimal separator, either from a pattern built
 * for a given number of decimals or with fixed Brazilian Portuguese symbols that also group
 * thousands with a dot.
 */
package quarirel.commons.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class CurrencyUtils {

	/**
	 * Builds a pattern such as "0.00" for decimals 2. For example, 3.5 becomes "3,50", 0.5 becomes
	 * "0,50", and zero returns "0.00" taken straight from the pattern.
	 */
	public static String getCurrencyStringFormatted(double value, int decimals) {
		String retorno = "";
		try {
			String pattern = "0";
			if (decimals > 0) {
				pattern += ".";
				for (int i=0; i< decimals; i++) {
					pattern +="0";
				}
			}
			
			DecimalFormat df = new DecimalFormat(pattern);
			if (value == 0) {
				retorno = pattern.replace("#", "0");
			} else {
				// Whatever decimal separator the default locale gives, any "." left in the
				// formatted text becomes ",".
				retorno = df.format(value).replaceAll(Pattern.quote("."),",");
			}
		}catch(Exception e){
			Log.e("CurrencyUtils", e.getMessage());
		}
		return retorno;
	}

    public static String getThousandWithDecimalStringFormatted(double value){
        // Brazilian Portuguese symbols use "." for thousands and "," for decimals, so 1234.5 gives
        // "1.234,50".
        DecimalFormat formatter = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt","BR")));
        return formatter.format(value);
    }

    public static String getThousandWithDecimalStringFormattedRemoveZeros(double value){
        // Only the ",00" tail of a whole amount is dropped: 1000.0 gives "1.000", while 1234.05
        // stays "1.234,05".
        return getThousandWithDecimalStringFormatted(value).replace(",00","");
    }

    public static String getThousandNoDecimalStringFormatted(double value){
        // No decimals are shown, so 1234.6 gives "1.235".
        DecimalFormat formatter = new DecimalFormat("#,##0", new DecimalFormatSymbols(new Locale("pt","BR")));
        return formatter.format(value);
    }
}
