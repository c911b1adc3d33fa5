/*
 * Checks a cash withdrawal request when its button is clicked in a KotakCashWithdrawActivity: the
 * amount must lie within the activity's limits, and the entered number, spaces removed, must pass
 * AadharValidator before proceedWithdraw is called. Checks run in that order, and the first
 * failure shows one error snackbar.
 */
package maha;

import android.view.View;

import org.egram.aepslib.aeps.kotakAeps.KotakCashWithdrawActivity;

public class KotakCashWithdrawClickListener implements View.OnClickListener {
    public final KotakCashWithdrawActivity activity;

    public KotakCashWithdrawClickListener(KotakCashWithdrawActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        float amount;
        try {
            amount = Float.parseFloat(KotakCashWithdrawActivity.getAmountInput(activity).getText().toString());
        } catch (NumberFormatException e) {
            amount = 0; // none or not a number: below the minimum
        }
        // Limits are inclusive: with a maximum of 10000, 10000 passes and 10000.5 is rejected. The
        // messages use AppPreferences' text form of each limit.
        if (KotakCashWithdrawActivity.getMinAmount(activity) > amount) {
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Amount should be more than ₹" + AppPreferences.getInstance().getMinAmountText() + "!", UiConstants.ERROR);
        } else if (KotakCashWithdrawActivity.getMaxAmount(activity) < amount) {
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Amount should be less than ₹" + AppPreferences.getInstance().getMaxAmountText() + "!", UiConstants.ERROR);
        } else if (AadharValidator.isValid(KotakCashWithdrawActivity.getAadharInput(activity).getText().toString().replace(" ", ""))) {
            activity.proceedWithdraw();
        } else if (KotakCashWithdrawActivity.getAadharInput(activity).getText().toString().replace(" ", "").length() == 12){
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Please enter valid Aadhar Number!", UiConstants.ERROR);
        }else {
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Please enter valid VID!", UiConstants.ERROR);
        }
    }
}
