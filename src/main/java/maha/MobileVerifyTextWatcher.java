/*
 * Formats a MobileVerifyActivity's mobile field into groups of three, three and four digits as it
 * is typed, e.g. "123 456 7890". Once all 12 characters are present in the focused field, it
 * passes the field to SnackbarHelper.verifyMobile. onTextChanged rewrites the text with this
 * watcher detached, and afterTextChanged then moves the cursor to the end.
 */
package maha;

import android.text.Editable;
import android.text.TextWatcher;

import org.egram.aepslib.aeps.MobileVerifyActivity;

public class MobileVerifyTextWatcher implements TextWatcher {
    public final MobileVerifyActivity activity;

    public MobileVerifyTextWatcher(MobileVerifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The text is trimmed, so a trailing separator is not counted in the length checks below;
        // detaching this watcher keeps setText from re-entering this method.
        String text = MobileVerifyActivity.getMobileInput(activity).getText().toString().trim();
        MobileVerifyActivity.getMobileInput(activity).removeTextChangedListener(this);

        // On deletion, a trimmed length of 5 or 10 drops the last character too: "123 45" losing
        // its 5 trims to "123 4" and is set to "123 ".
        if (count == 0) {
            if (text.length() == 5 || text.length() == 10) {
                MobileVerifyActivity.getMobileInput(activity).setText(text.substring(0, text.length() - 1));
            }
        } else {
            if (text.length() >= 1 && text.length() <= 10) {
                // Typing "123" appends a space; at length 8, "123 4567" becomes "123 456 7", so
                // later digits fill the final group.
                if (text.length() == 3 || text.length() == 9) {
                    MobileVerifyActivity.getMobileInput(activity).setText(text.substring(0, text.length()) + " ");
                } else if (text.length() == 4 || text.length() == 8) {
                    MobileVerifyActivity.getMobileInput(activity).setText(text.substring(0, text.length() - 1) + " " + text.charAt(text.length() - 1));
                }
            }
        }
        MobileVerifyActivity.getMobileInput(activity).addTextChangedListener(this);
        // Twelve characters is ten digits plus the two separators; the isFocused check skips
        // verification for changes made while the field lacks focus.
        if (MobileVerifyActivity.getMobileInput(activity).getText().toString().length() == 12 && MobileVerifyActivity.getMobileInput(activity).isFocused()) {
            new SnackbarHelper().verifyMobile(MobileVerifyActivity.getMobileInput(activity), activity);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        MobileVerifyActivity.getMobileInput(activity).setSelection(MobileVerifyActivity.getMobileInput(activity).getText().toString().length());
    }
}
