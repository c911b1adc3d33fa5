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
        if (KotakCashWithdrawActivity.getMinAmount(activity) > Float.parseFloat(KotakCashWithdrawActivity.getAmountInput(activity).getText().toString())) {
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Amount should be more than ₹" + AppPreferences.getInstance().getMinAmountText() + "!", UiConstants.STYLE_ERROR);
        } else if (KotakCashWithdrawActivity.getMaxAmount(activity) < Float.parseFloat(KotakCashWithdrawActivity.getAmountInput(activity).getText().toString())) {
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Amount should be less than ₹" + AppPreferences.getInstance().getMaxAmountText() + "!", UiConstants.STYLE_ERROR);
        } else if (AadharValidator.isValid(KotakCashWithdrawActivity.getAadharInput(activity).getText().toString().replace(" ", ""))) {
            activity.proceedWithdraw();
        } else if (KotakCashWithdrawActivity.getAadharInput(activity).getText().toString().replace(" ", "").length() == 12){
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Please enter valid Aadhar Number!", UiConstants.STYLE_ERROR);
        }else {
            new SnackbarHelper().showSnackbar(KotakCashWithdrawActivity.getRootLayout(activity), "Please enter valid VID!", UiConstants.STYLE_ERROR);
        }
    }
}
