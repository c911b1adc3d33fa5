/*
 * Checks a cash withdrawal request when its button is clicked in an IciciCashWithdrawActivity: the
 * amount must lie within the activity's minimum and maximum, and the Aadhaar number, with spaces
 * removed, must pass AadharValidator before proceedWithdraw is called. Checks run in that order,
 * and the first one that fails shows a single error snackbar and ends the click.
 */
package maha;

import android.view.View;

import org.egram.aepslib.aeps.iciciAeps.IciciCashWithdrawActivity;

public class IciciCashWithdrawClickListener implements View.OnClickListener {
    public final IciciCashWithdrawActivity activity;

    public IciciCashWithdrawClickListener(IciciCashWithdrawActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        float amount;
        try {
            amount = Float.parseFloat(IciciCashWithdrawActivity.getAmountInput(activity).getText().toString());
        } catch (NumberFormatException e) {
            amount = 0; // none or not a number: below the minimum
        }
        // Both limits are inclusive: with a minimum of 100, an amount of 100 passes and 99.5 is
        // rejected. The messages show AppPreferences' text form of each limit.
        if (IciciCashWithdrawActivity.getMinAmount(activity) > amount) {
            new SnackbarHelper().showSnackbar(IciciCashWithdrawActivity.getRootLayout(activity), "Amount should be more than ₹" + AppPreferences.getInstance().getMinAmountText() + "!", UiConstants.ERROR);
        } else if (IciciCashWithdrawActivity.getMaxAmount(activity) < amount) {
            new SnackbarHelper().showSnackbar(IciciCashWithdrawActivity.getRootLayout(activity), "Amount should be less than ₹" + AppPreferences.getInstance().getMaxAmountText() + "!", UiConstants.ERROR);
        } else if (AadharValidator.isValid(IciciCashWithdrawActivity.getAadharInput(activity).getText().toString().replace(" ", ""))) {
            activity.proceedWithdraw();
        } else {
            new SnackbarHelper().showSnackbar(IciciCashWithdrawActivity.getRootLayout(activity), "Please enter valid Aadhar Number!", UiConstants.ERROR);
        }
    }
}
