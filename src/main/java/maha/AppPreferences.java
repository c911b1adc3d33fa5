/*
 * Holds one instance per process for the AEPS session: a BC id that stays empty until set, and
 * fixed withdrawal limits of 100 and 10000.
 */
package maha;

import java.text.DecimalFormat;

/** The AEPS session's settings: the agent's BC id from the status check, and the withdrawal limits. */
public class AppPreferences {
    private static final AppPreferences INSTANCE = new AppPreferences();

    private String bcId = "";
    private final float minAmount = 100;
    private final float maxAmount = 10000;

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    public String getBcId() {
        return bcId;
    }

    public void setBcId(String bcId) {
        this.bcId = bcId;
    }

    public float getMinAmount() {
        return minAmount;
    }

    public float getMaxAmount() {
        return maxAmount;
    }

    public String getMinAmountText() {
        // The pattern "0.##" drops trailing zeros and has no grouping, so 100 shows as "100" and
        // 10000 as "10000", not "10,000".
        return new DecimalFormat("0.##").format(minAmount);
    }

    public String getMaxAmountText() {
        return new DecimalFormat("0.##").format(maxAmount);
    }
}
