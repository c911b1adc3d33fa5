/*
 * Checks the cash withdrawal form when the button is pressed and only then calls withdraw on the
 * activity. The amount must lie within the activity's minimum and maximum, both inclusive. The
 * card number, with the formatter's spaces removed, must pass AadharValidator. The first check
 * that fails shows its snackbar and ends the click.
 */
package maha;

import android.view.View;

import org.egram.aepslib.aeps.CashWithdrawActivity;

public class WithdrawButtonListener  implements View.OnClickListener {
    public final CashWithdrawActivity cashWithdrawActivity;

    public WithdrawButtonListener(CashWithdrawActivity cashWithdrawActivity) {
        this.cashWithdrawActivity=cashWithdrawActivity;
    }

    @Override
    public void onClick(View v) {
        float amount;
        try {
            amount = Float.parseFloat(CashWithdrawActivity.getAmountEditText(cashWithdrawActivity).getText().toString());
        } catch (NumberFormatException e) {
            amount = 0; // none or not a number: below the minimum
        }
        // An empty or non-numeric amount was set to 0 and fails here whenever the minimum is above
        // 0. For example, with a minimum of 100, "abc" gives 0 and the "more than" message. The
        // amount in that message comes from AppPreferences, not from getMinAmount.
        if(CashWithdrawActivity.getMinAmount(cashWithdrawActivity)>amount){
            new SnackbarHelper().show(CashWithdrawActivity.getRootLayout(cashWithdrawActivity),"Amount should be more than ₹"+ AppPreferences.getInstance().
                    getMinAmountText()+"!", UiConstants.ERROR);
        }
        else if(CashWithdrawActivity.getMaxAmount(cashWithdrawActivity)<amount){
            new SnackbarHelper().show(CashWithdrawActivity.getRootLayout(cashWithdrawActivity),"Amount should be less than ₹"+AppPreferences.getInstance().getMaxAmountText()+"!", UiConstants.ERROR);
        }
        else {
            // Removing spaces turns "1234 5678 9012" back into the 12 plain digits before
            // validation.
            if (!AadharValidator.isValid(CashWithdrawActivity.getCardNumberEditText(cashWithdrawActivity).getText().toString().replace(" ", ""))) {
                new SnackbarHelper().show(CashWithdrawActivity.getRootLayout(cashWithdrawActivity),"Please enter valid Aadhar Number!", UiConstants.ERROR);

            } else {
                cashWithdrawActivity.withdraw();
            }
        }

    }
}
