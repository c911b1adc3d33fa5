/*
 * Formats the Aadhaar or VID field of a KotakCashWithdrawActivity into space-separated groups of
 * four digits while it is typed, then revalidates the activity's form after every change.
 * onTextChanged does the rewriting with this watcher detached, and afterTextChanged moves the
 * cursor to the end of the result.
 */
package maha;

import android.text.Editable;
import android.text.TextWatcher;

import org.egram.aepslib.aeps.kotakAeps.KotakCashWithdrawActivity;

public class KotakCashCardTextWatcher implements TextWatcher {
    public final KotakCashWithdrawActivity activity;

    public KotakCashCardTextWatcher(KotakCashWithdrawActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Reads the field rather than s; detaching first stops the setText calls below from
        // re-entering this method.
        String text = KotakCashWithdrawActivity.getAadharInput(activity).getText().toString();
        KotakCashWithdrawActivity.getAadharInput(activity).removeTextChangedListener(this);
        // Deletions (count 0) are trimmed only at lengths 5 and 10, e.g. "1234 " becomes "1234"; a
        // trailing space at length 15 is left in place.
        if (count == 0) {
            if (text.length() == 5 || text.length() == 10) {
                KotakCashWithdrawActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1));
            }
        } else {
            // Formatting extends to 15 characters, adding a third group: "1234 5678 9012" plus a
            // digit is length 15 and becomes "1234 5678 9012 3". A space is appended ahead of time
            // only at lengths 4 and 9, so the third space arrives with the digit that follows it.
            if (text.length() >= 1 && text.length() <= 15) {
                if (text.length() == 4 || text.length() == 9) {
                    KotakCashWithdrawActivity.getAadharInput(activity).setText(text.substring(0, text.length()) + " ");
                } else if (text.length() == 5 || text.length() == 10 || text.length() == 15) {
                    KotakCashWithdrawActivity.getAadharInput(activity).setText(text.substring(0, text.length() - 1) + " " + text.charAt(text.length() - 1));
                }
            }
        }
        KotakCashWithdrawActivity.getAadharInput(activity).addTextChangedListener(this);
        KotakCashWithdrawActivity.validateForm(activity);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        KotakCashWithdrawActivity.getAadharInput(activity).setSelection(KotakCashWithdrawActivity.getAadharInput(activity).getText().length());
    }
}
