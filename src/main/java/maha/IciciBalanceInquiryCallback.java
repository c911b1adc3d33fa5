/*
 * Completes an ICICI balance inquiry. It dismisses the waiting dialog on any outcome. A 200 reply
 * whose body status is "000" opens IciciMiniStatement with a receipt built from the first data
 * entry, the owner's on-screen bank and customer names, extras copied from the owner's own intent,
 * and the BC id from AppPreferences. After starting the receipt screen it finishes the owner and
 * calls applyTransition. Other replies stay on the owner screen and show a snackbar error.
 */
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
    /**
     * The progress dialog shown while the request is in flight. Both handlers dismiss it first.
     */
    public final Dialog dialog;

    public IciciBalanceInquiryCallback(IciciBalanceInquiryActivity iciciBalanceInquiryActivity, Dialog dialog) {
        owner=iciciBalanceInquiryActivity;
        this.dialog=dialog;
    }

    @Override
    public void onResponse(Call<IciciBalanceResponse> call, Response<IciciBalanceResponse> response) {
        dialog.dismiss();
        if(response.code()==200) {
            // "000" is the success code for this call. Any other code shows the server's message
            // as it is.
            if(response.body().getStatusCode().equalsIgnoreCase("000")) {
                Intent receipt = new Intent(IciciBalanceInquiryActivity.getActivityContext(owner), IciciMiniStatement.class);
                receipt.putExtra("TransactionType","IciciBalanceInquiryActivity");
                // Every receipt field comes from data index 0. The "" + prefix stores null values
                // as the string "null" rather than a null extra.
                receipt.putExtra("StanNo","" + response.body().getData().get(0).getStanNo());
                receipt.putExtra("RRN","" + response.body().getData().get(0).getRrn());
                receipt.putExtra("TxnStatus","" + response.body().getData().get(0).getTxnStatus());
                receipt.putExtra("Balance", "" + response.body().getData().get(0).getBalance());
                receipt.putExtra("customerNo", "" + response.body().getData().get(0).getCustno());
                receipt.putExtra("bcCode", "" + AppPreferences.getInstance().getBcId());
                receipt.putExtra("bcMobile", "" + response.body().getData().get(0).getBcMobile());
                receipt.putExtra("bcEmail", "" + response.body().getData().get(0).getBcEmail());
                receipt.putExtra("BCName", "" + response.body().getData().get(0).getBcName());
                receipt.putExtra("bankMessage", "" + response.body().getData().get(0).getBankMessage());
                // Bank and customer names are read from the owner's views when the response
                // arrives, not from the response.
                receipt.putExtra("bankName", "" + IciciBalanceInquiryActivity.getBankNameView(owner).getText().toString());
                receipt.putExtra("customerName", "" + IciciBalanceInquiryActivity.getCustomerNameView(owner).getText().toString());
                receipt.putExtra("dateTime", "" + response.body().getData().get(0).getDateTime());
                receipt.putExtra("aadharNo", "" + response.body().getData().get(0).getAadharNo());
                // These two extras are forwarded from the intent that started the owner, so the
                // receipt screen sees the same values.
                receipt.putExtra("IciciPidData","" + owner.getIntent().getStringExtra("IciciPidData"));
                receipt.putExtra("edit_mobile_verify","" + owner.getIntent().getStringExtra("edit_mobile_verify"));
                receipt.putExtra("ministatement","" + response.body().getData().get(0).getMiniStatement());
                receipt.putExtra("BankImageUrl", IciciBalanceInquiryActivity.getBankImageUrl(owner) + "");
                // With FLAG_ACTIVITY_FORWARD_RESULT, any result the receipt screen sets goes to
                // the activity that started the owner, which is finished next.
                receipt.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                owner.startActivity(receipt);
                owner.finish();
                new SnackbarHelper().applyTransition(owner);
            }else{
                new SnackbarHelper().showMessage(IciciBalanceInquiryActivity.getRootView(owner),response.body().getMessage(),UiConstants.ERROR);
            }
        }else{
            // A non-200 HTTP code gets a generic message, since no parsed body is used.
            new SnackbarHelper().showMessage(IciciBalanceInquiryActivity.getRootView(owner),"Something went wrong.Please try again later.",UiConstants.ERROR);
        }
    }

    @Override
    public void onFailure(Call<IciciBalanceResponse> call, Throwable t) {
        dialog.dismiss();
        new SnackbarHelper().showMessage(IciciBalanceInquiryActivity.getRootView(owner),"Connection Problem.Please try again later.",UiConstants.ERROR);
    }
}
