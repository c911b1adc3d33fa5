/*
 * Formats a Kotak card number field into four-digit groups separated by spaces as the user types
 * or deletes. It detaches itself while rewriting the text, re-attaches afterwards, and notifies
 * the activity after every change. afterTextChanged then moves the cursor to the end.
 */
package maha;

import android.text.Editable;
import android.text.TextWatcher;

import org.egram.aepslib.aeps.kotakAeps.KotakBalanceInquiryActivity;

public class KotakCardNumberWatcher implements TextWatcher{

    public final KotakBalanceInquiryActivity owner;

    public KotakCardNumberWatcher(KotakBalanceInquiryActivity kotakBalanceInquiryActivity) {
        owner=kotakBalanceInquiryActivity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Moves the cursor to the end after any rewrite made in onTextChanged.
        KotakBalanceInquiryActivity.getCardNumberInput(owner).setSelection(KotakBalanceInquiryActivity.getCardNumberInput(owner).getText().length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        String text = KotakBalanceInquiryActivity.getCardNumberInput(owner).getText().toString();
        // Removing the watcher keeps the setText calls below from re-entering onTextChanged.
        KotakBalanceInquiryActivity.getCardNumberInput(owner).removeTextChangedListener(this);

        // Keeps the number grouped in blocks of four digits separated by spaces
        if (count == 0) {
            // A count of 0 means characters were removed. For example, deleting the "5" from "1234
            // 5" leaves "1234 " (length 5), which is trimmed to "1234".
            if (text.length() == 5 || text.length() == 10)
                KotakBalanceInquiryActivity.getCardNumberInput(owner).setText(text.substring(0, text.length() - 1));

        } else {
            // Only the first 15 characters are reformatted. Positions 4 and 9 get a trailing
            // space, and positions 5, 10 and 15 get a space inserted before the last character.
            if (text.length() >= 1 && text.length() <= 15) {
                // Example: typing the fourth digit gives "1234", which becomes "1234 ". Both
                // checks test the original length, so only one of them can fire.
                if (text.length() == 4 || text.length() == 9)
                    KotakBalanceInquiryActivity.getCardNumberInput(owner).setText(text.substring(0, text.length()) + " ");
                // Example: "12345", where the space was missing, becomes "1234 5".
                if (text.length() == 5 || text.length() == 10 || text.length() == 15)
                    KotakBalanceInquiryActivity.getCardNumberInput(owner).setText(text.substring(0, text.length() - 1) + " " + text.charAt(text.length() - 1));
            }
        }
        // The watcher is re-attached only after the rewrite, so later keystrokes are formatted
        // again.
        KotakBalanceInquiryActivity.getCardNumberInput(owner).addTextChangedListener(this);
        KotakBalanceInquiryActivity.onCardNumberChanged(owner);
    }
}
