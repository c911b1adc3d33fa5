/*
 * Collects and checks the customer's mobile number, then routes to one of six transaction screens
 * chosen by the exact class-name string in the TransactionType extra. It passes on both that extra
 * and the number without spaces as edit_mobile_verify, which AepsTransactionActivity sends as the
 * mobile field. This screen then finishes, so back navigation skips it.
 */
package org.egram.aepslib.aeps;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.egram.aepslib.R;
import org.egram.aepslib.aeps.iciciAeps.IciciBalanceInquiryActivity;
import org.egram.aepslib.aeps.iciciAeps.IciciCashWithdrawActivity;
import org.egram.aepslib.aeps.kotakAeps.KotakBalanceInquiryActivity;
import org.egram.aepslib.aeps.kotakAeps.KotakCashWithdrawActivity;

import maha.MobileVerifyTextWatcher;
import maha.SnackbarHelper;
import maha.UiConstants;

/**
 * The customer's mobile number, then the transaction screen that the extra TransactionType names,
 * which the reply target of this screen passes on to (FLAG_ACTIVITY_FORWARD_RESULT).
 */
public class MobileVerifyActivity extends AppCompatActivity {
    private EditText mobileInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_activity_mobile_verify);
        setTitle(R.string.aeps_mobile_title);
        mobileInput = findViewById(R.id.aeps_mobile);
        mobileInput.addTextChangedListener(new MobileVerifyTextWatcher(this));
        findViewById(R.id.aeps_mobile_proceed).setOnClickListener(v -> proceed());
    }

    private void proceed() {
        SnackbarHelper snackbar = new SnackbarHelper();
        // A number that fails verifyMobile ends here and leaves the screen as it was.
        if (!snackbar.verifyMobile(mobileInput, this)) {
            return;
        }
        String transactionType = getIntent().getStringExtra("TransactionType");
        // Matches the exact simple class name; any other text gives null and a snackbar.
        Class<?> screen = screenFor(transactionType);
        if (screen == null) {
            snackbar.show(mobileInput, "Sorry, This service is not available right now!", UiConstants.ERROR);
            return;
        }
        // FLAG_ACTIVITY_FORWARD_RESULT makes the receipt set by the transaction screen go to this
        // screen's caller instead of to this screen.
        startActivity(new Intent(this, screen).putExtra("TransactionType", transactionType)
                .putExtra("edit_mobile_verify", mobileInput.getText().toString().replace(" ", ""))
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        snackbar.applyTransition(this);
        finish();
    }

    private static Class<?> screenFor(String transactionType) {
        // "" + transactionType turns a missing extra into "null", so the switch does not throw and
        // falls through to the default.
        switch ("" + transactionType) {
            case "CashWithdrawActivity": return CashWithdrawActivity.class;
            case "BalanceInquiryActivity": return BalanceInquiryActivity.class;
            case "IciciCashWithdrawActivity": return IciciCashWithdrawActivity.class;
            case "IciciBalanceInquiryActivity": return IciciBalanceInquiryActivity.class;
            case "KotakCashWithdrawActivity": return KotakCashWithdrawActivity.class;
            case "KotakBalanceInquiryActivity": return KotakBalanceInquiryActivity.class;
            default: return null;
        }
    }

    public static EditText getMobileInput(MobileVerifyActivity activity) {
        return activity.mobileInput;
    }
}
