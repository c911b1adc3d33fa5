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
        if (IciciCashWithdrawActivity.getMinAmount(activity) > Float.parseFloat(IciciCashWithdrawActivity.getAmountInput(activity).getText().toString())) {
            new SnackbarHelper().showSnackbar(IciciCashWithdrawActivity.getRootLayout(activity), "Amount should be more than ₹" + AppPreferences.getInstance().getMinAmountText() + "!", UiConstants.STYLE_ERROR);
        } else if (IciciCashWithdrawActivity.getMaxAmount(activity) < Float.parseFloat(IciciCashWithdrawActivity.getAmountInput(activity).getText().toString())) {
            new SnackbarHelper().showSnackbar(IciciCashWithdrawActivity.getRootLayout(activity), "Amount should be less than ₹" + AppPreferences.getInstance().getMaxAmountText() + "!", UiConstants.STYLE_ERROR);
        } else if (AadharValidator.isValid(IciciCashWithdrawActivity.getAadharInput(activity).getText().toString().replace(" ", ""))) {
            activity.proceedWithdraw();
        } else {
            new SnackbarHelper().showSnackbar(IciciCashWithdrawActivity.getRootLayout(activity), "Please enter valid Aadhar Number!", UiConstants.STYLE_ERROR);
        }
    }
}
