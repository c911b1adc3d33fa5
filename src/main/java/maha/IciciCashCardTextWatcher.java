/*
 * Keeps the Aadhaar field of an IciciCashWithdrawActivity grouped into blocks of four digits with
 * spaces between them as the user edits it, and triggers the activity's form validation after each
 * edit. onTextChanged rewrites the text with the watcher detached, and afterTextChanged moves the
 * cursor to the end.
 */
package maha;

import android.text.Editable;
import android.text.TextWatcher;

import org.egram.aepslib.aeps.iciciAeps.IciciCashWithdrawActivity;

public class IciciCashCardTextWatcher implements TextWatcher {
    public final IciciCashWithdrawActivity activity;

    public IciciCashCardTextWatcher(IciciCashWithdrawActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Uses the field's current text rather than s; the watcher is removed so that its own
        // setText calls do not loop back into this method.
        String text = IciciCashWithdrawActivity.getAadharInput(activity).getText().toString();
        IciciCashWithdrawActivity.getAadharInput(activity).removeTextChangedListener(this);
        // Deletion case (count is 0): a length of 5 or 10 means the text now ends in a separator,
        // as "1234 " after "1234 5" lost its 5, so that space is removed.
        if (count == 0) {
            if (text.length() == 5 || text.length() == 10) {
                IciciCashWithdrawActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1));
            }
        } else {
            if (text.length() >= 1 && text.length() <= 10) {
                // On insertion, the fourth and eighth digits get a space appended; if the fifth or
                // ninth digit arrived with no space before it, one is inserted, so "12345" becomes
                // "1234 5".
                if (text.length() == 4 || text.length() == 9) {
                    IciciCashWithdrawActivity.getAadharInput(activity).setText(text.substring(0, text.length()) + " ");
                } else if (text.length() == 5 || text.length() == 10) {
                    IciciCashWithdrawActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1) + " " + text.charAt(text.length() - 1));
                }
            }
        }
        IciciCashWithdrawActivity.getAadharInput(activity).addTextChangedListener(this);
        IciciCashWithdrawActivity.validateForm(activity);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        IciciCashWithdrawActivity.getAadharInput(activity).setSelection(IciciCashWithdrawActivity.getAadharInput(activity).getText().length());
    }
}
