/*
 * Sets up the base screen with receipt TYPE 4, provider AEPS and Aadhaar only (no VID), then adds
 * BalanceInquiryCardTextWatcher to the Aadhaar field found by the base onCreate.
 */
package org.egram.aepslib.aeps;

import android.os.Bundle;

import org.egram.aepslib.R;

import maha.BalanceInquiryCardTextWatcher;

/** Balance inquiry with the generic AEPS provider. */
public class BalanceInquiryActivity extends AepsTransactionActivity {

    public BalanceInquiryActivity() {
        super(R.string.aeps_balance_inquiry, 4, "AEPS", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aadharInput.addTextChangedListener(new BalanceInquiryCardTextWatcher(this));
    }
}
