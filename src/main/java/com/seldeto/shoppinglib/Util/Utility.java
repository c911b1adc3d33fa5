/*
 * Formats amount strings with digit grouping and at most two decimals.
 */
package com.seldeto.shoppinglib.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Amounts as the shopping screens show them: "₹ 1,299.5" and, for percentages, "12.5". */
public enum Utility {
    INSTANCE;

    public String formatedAmountWithRupees(String amount) {
        return "\u20B9 " + formatedAmountWithOutRupees(amount);
    }

    public String formatedAmountWithOutRupees(String amount) {
        try {
            // US symbols keep the separators the same on every device. For example, "1299.456"
            // gives "1,299.46" and "100" gives "100"; text that is not a number, such as "abc", is
            // returned unchanged.
            return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(amount));
        } catch (NumberFormatException e) {
            return amount;
        }
    }
}
