/*
 * Sets up the base screen with receipt TYPE 2, which makes isWithdrawal true so the amount field
 * shows and is required, with provider AEPS and no VID. After super.onCreate it adds
 * CardNumberWatcher to the Aadhaar field and puts WithdrawButtonListener in place of the base
 * click handler.
 */
package org.egram.aepslib.aeps;

import android.os.Bundle;
import android.widget.EditText;

import org.egram.aepslib.R;

import maha.CardNumberWatcher;
import maha.WithdrawButtonListener;

/** Cash withdrawal with the generic AEPS provider. */
public class CashWithdrawActivity extends AepsTransactionActivity {

    public CashWithdrawActivity() {
        super(R.string.aeps_cash_withdraw, 2, "AEPS", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aadharInput.addTextChangedListener(new CardNumberWatcher(this));
        // A view keeps one click listener, so this replaces the Aadhaar check and capture set by
        // the base onCreate.
        submitButton.setOnClickListener(new WithdrawButtonListener(this));
    }

    /**
     * Same as captureFingerprint.
     */
    public void withdraw() {
        captureFingerprint();
    }

    public static EditText getCardNumberEditText(CashWithdrawActivity activity) {
        return activity.aadharInput;
    }

    public static EditText getAmountEditText(CashWithdrawActivity activity) {
        return activity.amountInput;
    }

    /**
     * Rechecks the button the same way the base watcher does.
     */
    public static void updateButtonState(CashWithdrawActivity activity) {
        validateForm(activity);
    }
}
