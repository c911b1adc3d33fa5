/*
 * Formats the Aadhaar field of an IciciBalanceInquiryActivity into groups of four digits separated
 * by spaces while it is typed, then revalidates that activity's form on every change. The rewrite
 * happens in onTextChanged with this watcher detached, and afterTextChanged then places the cursor
 * at the end of the new text.
 */
package maha;

import android.text.Editable;
import android.text.TextWatcher;

import org.egram.aepslib.aeps.iciciAeps.IciciBalanceInquiryActivity;

public class IciciBalanceCardTextWatcher implements TextWatcher {
    public final IciciBalanceInquiryActivity activity;

    public IciciBalanceCardTextWatcher(IciciBalanceInquiryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The text comes from the field, not from s; removing this listener first keeps the
        // setText calls below from triggering another onTextChanged.
        String text = IciciBalanceInquiryActivity.getAadharInput(activity).getText().toString();
        IciciBalanceInquiryActivity.getAadharInput(activity).removeTextChangedListener(this);
        // With count 0 the change was a deletion: "1234 5678 9" minus its last digit is "1234 5678
        // " (length 10), and the dangling space is dropped to give "1234 5678".
        if (count == 0) {
            if (text.length() == 5 || text.length() == 10) {
                IciciBalanceInquiryActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1));
            }
        } else {
            if (text.length() >= 1 && text.length() <= 10) {
                // Lengths 4 and 9 end a group, so a space is appended; lengths 5 and 10 mean the
                // space is missing before the last digit, so "1234 56789" becomes "1234 5678 9".
                // Text longer than 10 characters is left alone.
                if (text.length() == 4 || text.length() == 9) {
                    IciciBalanceInquiryActivity.getAadharInput(activity).setText(text.substring(0, text.length()) + " ");
                } else if (text.length() == 5 || text.length() == 10) {
                    IciciBalanceInquiryActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1) + " " + text.charAt(text.length() - 1));
                }
            }
        }
        IciciBalanceInquiryActivity.getAadharInput(activity).addTextChangedListener(this);
        // Revalidation happens even when no formatting was applied.
        IciciBalanceInquiryActivity.validateForm(activity);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        IciciBalanceInquiryActivity.getAadharInput(activity).setSelection(IciciBalanceInquiryActivity.getAadharInput(activity).getText().length());
    }
}
