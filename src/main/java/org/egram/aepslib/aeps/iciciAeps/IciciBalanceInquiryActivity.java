/*
 * Sets up the base screen with receipt TYPE 4, provider ICICI and no VID, makes the customer name
 * field visible and adds IciciBalanceCardTextWatcher to the Aadhaar field. The default receipt
 * callback is swapped for IciciBalanceInquiryCallback, and the static getters expose the bank and
 * customer name fields and the BankImageUrl extra to code outside this class.
 */
package org.egram.aepslib.aeps.iciciAeps;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.egram.aepslib.R;
import org.egram.aepslib.aeps.AepsTransactionActivity;

import maha.IciciBalanceCardTextWatcher;
import maha.IciciBalanceInquiryCallback;
import maha.IciciBalanceResponse;
import retrofit2.Callback;

/** Balance inquiry through ICICI: its receipt is IciciMiniStatement, which IciciBalanceInquiryCallback opens. */
public class IciciBalanceInquiryActivity extends AepsTransactionActivity {

    public IciciBalanceInquiryActivity() {
        super(R.string.aeps_icici_balance_inquiry, 4, "ICICI", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerNameInput.setVisibility(View.VISIBLE);
        aadharInput.addTextChangedListener(new IciciBalanceCardTextWatcher(this));
    }

    @Override
    protected Callback<IciciBalanceResponse> transactionCallback() {
        // progressDialog is read when this runs, which the base does only after showing the
        // dialog, so the callback gets the live dialog.
        return new IciciBalanceInquiryCallback(this, progressDialog);
    }

    /**
     * The bank EditText, returned as its TextView supertype.
     */
    public static TextView getBankNameView(IciciBalanceInquiryActivity activity) {
        return activity.bankInput;
    }

    public static TextView getCustomerNameView(IciciBalanceInquiryActivity activity) {
        return activity.customerNameInput;
    }

    /** The bank's logo, when the app gave one (extra BankImageUrl). */
    public static String getBankImageUrl(IciciBalanceInquiryActivity activity) {
        return activity.getIntent().getStringExtra("BankImageUrl");
    }
}
