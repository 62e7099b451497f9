/*
 * Formats and rounds amounts using US conventions, e.g. currency(1234.5) gives "$1,234.50".
 */
package com.solrelia.laundrycat.utility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class Numbers
{
    static public String currency(double number)
    {
        return NumberFormat.getCurrencyInstance(Locale.US).format(number);
    }

    static public double decimal(double number)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat format = new DecimalFormat("0.00", symbols);
        format.setRoundingMode(RoundingMode.HALF_DOWN);
        // US symbols keep the dot that parseDouble needs. Rounding is HALF_DOWN to two places,
        // e.g. 3.14159 gives "3.14" and then 3.14.
        return Double.parseDouble(format.format(number));
    }
}
