package maha;

import android.app.Dialog;
import android.content.Intent;

import org.egram.aepslib.aeps.IciciMiniStatement;
import org.egram.aepslib.aeps.iciciAeps.IciciBalanceInquiryActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IciciBalanceInquiryCallback implements Callback<IciciBalanceResponse> {
    public final IciciBalanceInquiryActivity owner;
    public final Dialog dialog;

    public IciciBalanceInquiryCallback(IciciBalanceInquiryActivity iciciBalanceInquiryActivity, Dialog dialog) {
        owner=iciciBalanceInquiryActivity;
        this.dialog=dialog;
    }

    @Override
    public void onResponse(Call<IciciBalanceResponse> call, Response<IciciBalanceResponse> response) {
        dialog.dismiss();
        if(response.code()==200) {
            if(response.body().getStatusCode().equalsIgnoreCase("000")) {
                Intent intentOTP = new Intent(IciciBalanceInquiryActivity.getActivityContext(owner), IciciMiniStatement.class);
                intentOTP.putExtra("TransactionType","IciciBalanceInquiryActivity");
                intentOTP.putExtra("StanNo","" + response.body().getData().get(0).getStanNo());
                intentOTP.putExtra("RRN","" + response.body().getData().get(0).getRrn());
                intentOTP.putExtra("TxnStatus","" + response.body().getData().get(0).getTxnStatus());
                intentOTP.putExtra("Balance", "" + response.body().getData().get(0).getBalance());
                intentOTP.putExtra("customerNo", "" + response.body().getData().get(0).getCustno());
                intentOTP.putExtra("bcCode", "" + AppPreferences.getInstance().getBcId());
                intentOTP.putExtra("bcMobile", "" + response.body().getData().get(0).getBcMobile());
                intentOTP.putExtra("bcEmail", "" + response.body().getData().get(0).getBcEmail());
                intentOTP.putExtra("BCName", "" + response.body().getData().get(0).getBcName());
                intentOTP.putExtra("bankMessage", "" + response.body().getData().get(0).getBankMessage());
                intentOTP.putExtra("bankName", "" + IciciBalanceInquiryActivity.getBankNameView(owner).getText().toString());
                intentOTP.putExtra("customerName", "" + IciciBalanceInquiryActivity.getCustomerNameView(owner).getText().toString());
                intentOTP.putExtra("dateTime", "" + response.body().getData().get(0).getDateTime());
                intentOTP.putExtra("aadharNo", "" + response.body().getData().get(0).getAadharNo());
                intentOTP.putExtra("IciciPidData","" + owner.getIntent().getStringExtra("IciciPidData"));
                intentOTP.putExtra("edit_mobile_verify","" + owner.getIntent().getStringExtra("edit_mobile_verify"));
                intentOTP.putExtra("ministatement","" + response.body().getData().get(0).getMiniStatement());
                intentOTP.putExtra("BankImageUrl", IciciBalanceInquiryActivity.getBankImageUrl(owner) + "");
                intentOTP.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                owner.startActivity(intentOTP);
                owner.finish();
                new SnackbarHelper().applyTransition(owner);
            }else{
                new SnackbarHelper().showMessage(IciciBalanceInquiryActivity.getRootView(owner),response.body().getMessage(),UiConstants.ERROR);
            }
        }else{
            new SnackbarHelper().showMessage(IciciBalanceInquiryActivity.getRootView(owner),"Something went wrong.Please try again later.",UiConstants.ERROR);
        }
    }

    @Override
    public void onFailure(Call<IciciBalanceResponse> call, Throwable t) {
        dialog.dismiss();
        new SnackbarHelper().showMessage(IciciBalanceInquiryActivity.getRootView(owner),"Connection Problem.Please try again later.",UiConstants.ERROR);
    }
}
