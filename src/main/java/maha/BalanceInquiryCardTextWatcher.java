/*
 * Formats the Aadhaar field of a BalanceInquiryActivity into space-separated groups of four digits
 * as the user types, and asks the activity to revalidate its form after each change. onTextChanged
 * rewrites the text while detached from the field, then afterTextChanged moves the cursor to the
 * end so typing continues after the rewritten text.
 */
package maha;

import android.text.Editable;
import android.text.TextWatcher;

import org.egram.aepslib.aeps.BalanceInquiryActivity;

public class BalanceInquiryCardTextWatcher implements TextWatcher {
    public final BalanceInquiryActivity activity;

    public BalanceInquiryCardTextWatcher(BalanceInquiryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Reads the field itself rather than s, and detaches this watcher so the setText calls
        // below do not re-enter this method.
        String text = BalanceInquiryActivity.getAadharInput(activity).getText().toString();
        BalanceInquiryActivity.getAadharInput(activity).removeTextChangedListener(this);
        // A count of 0 means nothing was inserted, i.e. a deletion: "1234 5" losing its 5 leaves
        // "1234 " (length 5), which is cut back to "1234"; length 10 does the same after the
        // second group.
        if (count == 0) {
            if (text.length() == 5 || text.length() == 10) {
                BalanceInquiryActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1));
            }
        } else {
            if (text.length() >= 1 && text.length() <= 10) {
                // Typing the fourth or eighth digit appends the separator ("1234" becomes "1234
                // "); at length 5 or 10 a digit sits where a space belongs, so one is inserted
                // before it ("12345" becomes "1234 5").
                if (text.length() == 4 || text.length() == 9) {
                    BalanceInquiryActivity.getAadharInput(activity).setText(text.substring(0, text.length()) + " ");
                } else if (text.length() == 5 || text.length() == 10) {
                    BalanceInquiryActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1) + " " + text.charAt(text.length() - 1));
                }
            }
        }
        BalanceInquiryActivity.getAadharInput(activity).addTextChangedListener(this);
        // Runs after the watcher is re-attached, on every change, whether or not the text was
        // rewritten.
        BalanceInquiryActivity.validateForm(activity);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        BalanceInquiryActivity.getAadharInput(activity).setSelection(BalanceInquiryActivity.getAadharInput(activity).getText().length());
    }
}
