/*
 * Formats the card number field as the user types, putting a space after the fourth and ninth
 * characters. For example, "12345" becomes "1234 5". On deletion it removes the trailing space
 * again. The watcher detaches itself while it rewrites the text so that its own setText does not
 * re-enter onTextChanged. afterTextChanged keeps the cursor at the end.
 */
package maha;

import android.text.Editable;
import android.text.TextWatcher;

import org.egram.aepslib.aeps.CashWithdrawActivity;

public class CardNumberWatcher implements TextWatcher {
    public final CashWithdrawActivity cashWithdrawActivity;

    public CardNumberWatcher(CashWithdrawActivity cashWithdrawActivity) {
        this.cashWithdrawActivity=cashWithdrawActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text=CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).getText().toString();
        CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).removeTextChangedListener(this);
        // count is 0 when characters were only removed. At length 5 or 10 the last character is
        // the inserted space, so deleting "1234 5" to "1234 " leaves "1234".
        if (count == 0) {
            if (text.length() == 5 || text.length() == 10) {
                CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setText(text.substring(0, text.length() - 1));
            }
        }

        else
        {
            // Only lengths 1 to 10 are rewritten; longer text is left as typed.
            if (text.length() >= 1 && text.length() <=10)
            {
                // At length 4 or 9 a space is appended. At length 5 or 10 the character sits where
                // the space belongs, so a space is put before it.
                if (text.length() == 4||text.length()==9)
                {
                    CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setText(text.substring(0, text.length()) + " ");
                }
                else if (text.length() == 5||text.length() == 10)
                {
                    CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setText(text.substring(0, text.length() - 1) + " " + text.charAt(text.length() - 1));
                }
            }
        }
        CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).addTextChangedListener(this);
        // Runs after every change, whether or not the text was rewritten.
        CashWithdrawActivity.updateButtonState(cashWithdrawActivity);
    }

    @Override
    public void afterTextChanged(Editable s) {

        CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setSelection(CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).getText().length());
    }
}
