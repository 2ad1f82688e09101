package in.jalrimex.agamadmin.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * How amounts are shown: two decimals in tables, whole and grouped on the dashboard.
 */
public class NumberUtils {

    public static String get2DecimalValue(double value) {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Takes the amount as the server's text, e.g. "125000.5", and gives "125,001".
     */
    public static String doubleToStringNoDecimal(String value) {
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(Double.parseDouble(value));
    }
}
