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
        KotakBalanceInquiryActivity.getCardNumberInput(owner).setSelection(KotakBalanceInquiryActivity.getCardNumberInput(owner).getText().length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        String str = KotakBalanceInquiryActivity.getCardNumberInput(owner).getText().toString();
        KotakBalanceInquiryActivity.getCardNumberInput(owner).removeTextChangedListener(this);

        // Keeps the number grouped in blocks of four digits separated by spaces
        if (count == 0) {
            if (str.length() == 5 || str.length() == 10)
                KotakBalanceInquiryActivity.getCardNumberInput(owner).setText(str.substring(0, str.length() - 1));

        } else {
            if (str.length() >= 1 && str.length() <= 15) {
                if (str.length() == 4 || str.length() == 9)
                    KotakBalanceInquiryActivity.getCardNumberInput(owner).setText(str.substring(0, str.length()) + " ");
                if (str.length() == 5 || str.length() == 10 || str.length() == 15)
                    KotakBalanceInquiryActivity.getCardNumberInput(owner).setText(str.substring(0, str.length() - 1) + " " + str.charAt(str.length() - 1));
            }
        }
        KotakBalanceInquiryActivity.getCardNumberInput(owner).addTextChangedListener(this);
        KotakBalanceInquiryActivity.onCardNumberChanged(owner);
    }
}
