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
        String c=CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).getText().toString();
        CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).removeTextChangedListener(this);
        if (count == 0) {
            if (c.length() == 5 || c.length() == 10) {
                c = c.substring(0, c.length() - 1);

                CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setText(c);
            }
        }

        else
        {
            if (c.length() >= 1 && c.length() <=10)
            {
                if (c.length() == 4||c.length()==9)
                {
                    String set = c.substring(0, c.length());
                    CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setText(set + " ");
                }
                else if (c.length() == 5||c.length() == 10)
                {
                    String set = c.substring(0, c.length() - 1) + " " + c.charAt(c.length() - 1);
                    CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setText(set);
                }
            }
        }
        CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).addTextChangedListener(this);
        CashWithdrawActivity.updateButtonState(cashWithdrawActivity);
    }

    @Override
    public void afterTextChanged(Editable s) {

        CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).setSelection(CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).getText().length());
    }
}
