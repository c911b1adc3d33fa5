/*
 * Screen for cash withdrawal through Kotak: the base activity is set up with this screen's title
 * and fixed values, then a card-number watcher and a submit handler for this withdrawal are
 * attached to the inherited input and button.
 */
package org.egram.aepslib.aeps.kotakAeps;

import android.os.Bundle;

import org.egram.aepslib.R;
import org.egram.aepslib.aeps.AepsTransactionActivity;

import maha.KotakCashCardTextWatcher;
import maha.KotakCashWithdrawClickListener;

/** Cash withdrawal through Kotak, by Aadhaar number or VID. */
public class KotakCashWithdrawActivity extends AepsTransactionActivity {

    public KotakCashWithdrawActivity() {
        super(R.string.aeps_kotak_cash_withdraw, 2, "KOTAK", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aadharInput.addTextChangedListener(new KotakCashCardTextWatcher(this));
        submitButton.setOnClickListener(new KotakCashWithdrawClickListener(this));
    }
}
