/*
 * Screen for Kotak balance inquiry: the base activity is set up with this screen's title and fixed
 * values, and a watcher on the card-number input calls back through the two static helpers to read
 * the field and revalidate the form.
 */
package org.egram.aepslib.aeps.kotakAeps;

import android.os.Bundle;
import android.widget.EditText;

import org.egram.aepslib.R;
import org.egram.aepslib.aeps.AepsTransactionActivity;

import maha.KotakCardNumberWatcher;

/** Balance inquiry through Kotak, by Aadhaar number or VID. */
public class KotakBalanceInquiryActivity extends AepsTransactionActivity {

    public KotakBalanceInquiryActivity() {
        super(R.string.aeps_kotak_balance_inquiry, 4, "KOTAK", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aadharInput.addTextChangedListener(new KotakCardNumberWatcher(this));
    }

    /**
     * Static access to the inherited protected field for the watcher.
     */
    public static EditText getCardNumberInput(KotakBalanceInquiryActivity activity) {
        return activity.aadharInput;
    }

    /**
     * Revalidates the whole form each time the number changes.
     */
    public static void onCardNumberChanged(KotakBalanceInquiryActivity activity) {
        validateForm(activity);
    }
}
