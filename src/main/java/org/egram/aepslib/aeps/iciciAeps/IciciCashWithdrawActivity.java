/*
 * Screen for cash withdrawal through ICICI: the base activity is set up with this screen's title
 * and fixed values, then a card-number watcher and a submit handler for this withdrawal are
 * attached.
 */
package org.egram.aepslib.aeps.iciciAeps;

import android.os.Bundle;

import org.egram.aepslib.R;
import org.egram.aepslib.aeps.AepsTransactionActivity;

import maha.IciciCashCardTextWatcher;
import maha.IciciCashWithdrawClickListener;

/** Cash withdrawal through ICICI. */
public class IciciCashWithdrawActivity extends AepsTransactionActivity {

    public IciciCashWithdrawActivity() {
        super(R.string.aeps_icici_cash_withdraw, 2, "ICICI", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners go on the inherited input and button only after the base class's onCreate
        // has run.
        aadharInput.addTextChangedListener(new IciciCashCardTextWatcher(this));
        submitButton.setOnClickListener(new IciciCashWithdrawClickListener(this));
    }
}
