/*
 * Decides whether a requested banking service can be opened for the current agent, then routes the
 * dashboard. On a 200 reply it stores the agent id from the first element in AppPreferences. For
 * the four unprefixed transaction types it also checks that service's availability flag. If the
 * service is unavailable it shows a "Sorry!" dialog. Otherwise the status code and status letter
 * choose one outcome: open a mobile verification screen, show the pending dialog, hand off to
 * handleKycRequired, or show an error snackbar. The progress dialog is dismissed on every path
 * except the "K" one, where it is passed on undismissed.
 */
package maha;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.egram.aepslib.DashboardActivity;
import org.egram.aepslib.aeps.MobileVerActivity;
import org.egram.aepslib.aeps.MobileVerifyActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionStatusCallback implements Callback<ArrayList<TransactionResponse>> {
    /**
     * Progress dialog shown by the caller while the status request runs; this callback dismisses
     * it.
     */
    public final Dialog dialog;
    public final DashboardActivity dashboardActivity;
    /**
     * Screen name used both to pick the availability flag and to pick the branch inside a
     * provider. The unprefixed names only launch screens in the first provider branch. The
     * prefixed names only launch screens in the second and third.
     */
    public final String transactionType;

    /**
     * Compared, ignoring case, with the provider names held by the dashboard to choose a provider
     * branch.
     */
    public final String providerName;

    /**
     * Only forwarded to handleKycRequired, as is referenceId.
     */
    public final String serviceCode;

    public final String referenceId;
    public TransactionStatusCallback(DashboardActivity dashboardActivity,
                                     String transactionType, Dialog dialog,String providerName,String serviceCode,String referenceId){
        this.dashboardActivity=dashboardActivity;
        this.transactionType=transactionType;
        this.dialog=dialog;
        this.providerName=providerName;
        this.serviceCode=serviceCode;
        this.referenceId=referenceId;

    }
    @Override
    public void onResponse(Call<ArrayList<TransactionResponse>> call, Response<ArrayList<TransactionResponse>> response) {

        if (response.code()==200) {
            try{
                // A null id makes equals throw, which lands in the catch. Both branches store the
                // same text.
                if(response.body().get(0).getBcId().equals("")){
                    AppPreferences.getInstance().setBcId("");
                }
                else {
                    AppPreferences.getInstance().setBcId(""+response.body().get(0).getBcId());
                }
                // Starts true, so any type other than the four unprefixed names skips the
                // availability check, including every prefixed provider name.
                boolean transactionAvailable=true;
                String serviceName="";

                if(transactionType.equalsIgnoreCase("CashWithdrawActivity")){
                    // Only the text "false", ignoring case, marks the service unavailable. Any
                    // other value lets it through, and null throws into the catch.
                    if(response.body().get(0).getCashWithdrawStatus().equalsIgnoreCase("false")){
                        transactionAvailable=false;
                        serviceName="Cash Withdraw";
                    }
                }
                else   if(transactionType.equalsIgnoreCase("CashDepositActivity")){
                    if(response.body().get(0).getCashDepositStatus().equalsIgnoreCase("false")){
                        transactionAvailable=false;
                        serviceName="Cash Deposit";
                    }
                }
                else    if(transactionType.equalsIgnoreCase("BalanceInquiryActivity")){
                    if(response.body().get(0).getBalanceInquiryStatus().equalsIgnoreCase("false")){
                        transactionAvailable=false;
                        serviceName="Balance Inquiry";
                    }
                }
                else    if(transactionType.equalsIgnoreCase("MiniStatementActivity")){
                    if(response.body().get(0).getMiniStatementStatus().equalsIgnoreCase("false")){
                        transactionAvailable=false;
                        serviceName="Mini Statement";
                    }
                }


                String title="Pending!";
                String message="";
                String actionText="aeps";
                // An unavailable service ends here. For example, type "CashDepositActivity" with
                // deposit status "false" gives a "Sorry!" dialog saying "Cash Deposit is currently
                // unavailable!" with an empty action text.
                if(!transactionAvailable){

                    dialog.dismiss();
                    title="Sorry!";
                    message=serviceName+" is currently unavailable!";
                    actionText="";
                    dashboardActivity.showStatusDialog(title, message, actionText);
                }
                else {
                    // Only the status code is null-checked before comparing. With "001" the dialog
                    // is dismissed and a provider branch is chosen. A branch is taken only if the
                    // reply flags that provider and providerName matches the dashboard's name for
                    // it, and the first match in order wins.
                    if (response.body().get(0).getStatusCode()!=null&&response.body().get(0).getStatusCode().equalsIgnoreCase("001")) {
                        dialog.dismiss();
                        if(response.body().get(0).isAepsProvider()&&
                                providerName.equalsIgnoreCase(DashboardActivity.getAepsProvider(dashboardActivity))) {
                            // Status "A" opens MobileVerActivity when the flag for the matching
                            // type is "true". Status "P" shows the pending dialog. Any other
                            // status, type or flag leaves the dashboard without a message.
                            if (response.body().get(0).getStatus().equalsIgnoreCase("A")) {
                                if (transactionType.equalsIgnoreCase("CashWithdrawActivity")) {
                                    if (response.body().get(0).getCashWithdrawStatus().equalsIgnoreCase("true")) {
                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        // FORWARD_RESULT passes the dashboard's result target on
                                        // to the new screen, so a result it sets goes to whoever
                                        // started the dashboard for a result.
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        dashboardActivity.startActivity(i);
                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                                else  if (transactionType.equalsIgnoreCase("CashDepositActivity")) {
                                    if (response.body().get(0).getCashDepositStatus().equalsIgnoreCase("true")) {
                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                                        dashboardActivity.startActivity(i);

                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                                else if (transactionType.equalsIgnoreCase("BalanceInquiryActivity")) {
                                    if (response.body().get(0).getBalanceInquiryStatus().equalsIgnoreCase("true")) {

                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        dashboardActivity.startActivity(i);

                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                                else if (transactionType.equalsIgnoreCase("MiniStatementActivity")) {
                                    if (response.body().get(0).getMiniStatementStatus().equalsIgnoreCase("true")) {
                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        dashboardActivity.startActivity(i);
                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                            } else if (response.body().get(0).getStatus().equalsIgnoreCase("P")) {
                                // The pending message begins with the agent id stored from this
                                // same reply at the top of the method.
                                dashboardActivity.showStatusDialog("Pending!", AppPreferences.getInstance().getBcId() + ", Your AePS Status Is Pending For Final Approval!", "aeps");
                            }
                        }

                        else if (response.body().get(0).isIciciProvider()&&
                                providerName.equalsIgnoreCase(DashboardActivity.getIciciProvider(dashboardActivity))) {

                            // Here the type and its flag are tested in one condition, and these
                            // types open MobileVerifyActivity. A type that does not match, or a
                            // flag other than "true", falls to the last else and shows the
                            // not-available snackbar.
                            if (response.body().get(0).getStatus().equalsIgnoreCase("A")) {

                                if (transactionType.equalsIgnoreCase("IciciCashWithdrawActivity")
                                        && response.body().get(0).getCashWithdrawStatus().equalsIgnoreCase("true")) {
                                    Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                    i.putExtra("TransactionType",transactionType);
                                    i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    dashboardActivity.startActivity(i);
                                    new SnackbarHelper().applyTransition(dashboardActivity);
                                }

                                else  if (transactionType.equalsIgnoreCase("IciciCashDepositActivity")
                                        && response.body().get(0).getCashDepositStatus().equalsIgnoreCase("true")) {
                                    Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                    i.putExtra("TransactionType",transactionType);
                                    i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                                    dashboardActivity.startActivity(i);

                                    new SnackbarHelper().applyTransition(dashboardActivity);
                                }

                                else if (transactionType.equalsIgnoreCase("IciciBalanceInquiryActivity")
                                        && response.body().get(0).getBalanceInquiryStatus().equalsIgnoreCase("true")) {

                                    Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                    i.putExtra("TransactionType",transactionType);
                                    i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    dashboardActivity.startActivity(i);

                                    new SnackbarHelper().applyTransition(dashboardActivity);
                                }

                                else if (transactionType.equalsIgnoreCase("IciciMiniStatementActivity")
                                        && response.body().get(0).getMiniStatementStatus().equalsIgnoreCase("true")) {
                                    Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                    i.putExtra("TransactionType",transactionType);
                                    i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    dashboardActivity.startActivity(i);
                                    new SnackbarHelper().applyTransition(dashboardActivity);
                                }

                                else {
                                    new SnackbarHelper().show(DashboardActivity.getRootLayout(dashboardActivity), "Sorry, This service is not available right now!", UiConstants.ERROR);

                                }

                            } else if (response.body().get(0).getStatus().equalsIgnoreCase("P")) {
                                dashboardActivity.showStatusDialog("Pending!", AppPreferences.getInstance().getBcId() + ", Your AePS Status Is Pending For Final Approval!", "aeps");
                            }


                        }
                        else if (response.body().get(0).isKotakProvider()&&
                                providerName.equalsIgnoreCase(DashboardActivity.getKotakProvider(dashboardActivity))) {
                            // Nested like the first branch, so a type or flag that does not match
                            // shows nothing, but it opens MobileVerifyActivity like the second
                            // branch.
                            if (response.body().get(0).getStatus().equalsIgnoreCase("A")) {
                                if (transactionType.equalsIgnoreCase("KotakCashWithdrawActivity")) {
                                    if (response.body().get(0).getCashWithdrawStatus().equalsIgnoreCase("true")) {
                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        dashboardActivity.startActivity(i);
                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                                else  if (transactionType.equalsIgnoreCase("KotakCashDepositActivity")) {
                                    if (response.body().get(0).getCashDepositStatus().equalsIgnoreCase("true")) {
                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                                        dashboardActivity.startActivity(i);

                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                                else if (transactionType.equalsIgnoreCase("KotakBalanceInquiryActivity")) {
                                    if (response.body().get(0).getBalanceInquiryStatus().equalsIgnoreCase("true")) {

                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        dashboardActivity.startActivity(i);

                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                                else if (transactionType.equalsIgnoreCase("KotakMiniStatementActivity")) {
                                    if (response.body().get(0).getMiniStatementStatus().equalsIgnoreCase("true")) {
                                        Intent i=new Intent(DashboardActivity.getActivityContext(dashboardActivity), MobileVerifyActivity.class);
                                        i.putExtra("TransactionType",transactionType);
                                        i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        dashboardActivity.startActivity(i);
                                        new SnackbarHelper().applyTransition(dashboardActivity);
                                    }
                                }

                            } else if (response.body().get(0).getStatus().equalsIgnoreCase("P")) {
                                dashboardActivity.showStatusDialog("Pending!", AppPreferences.getInstance().getBcId() + ", Your AePS Status Is Pending For Final Approval!", "aeps");

                            }

                        }
                        else {

                            new SnackbarHelper().show(DashboardActivity.getRootLayout(dashboardActivity), "Sorry, This service is not available right now!", UiConstants.ERROR);

                        }
                    }

                    else if(response.body().get(0).getStatus().equalsIgnoreCase("P")){

                        dialog.dismiss();
                        dashboardActivity.showStatusDialog("Pending!", AppPreferences.getInstance().getBcId() + ", Your AePS Status Is Pending For Final Approval!", "aeps");


                    }

                    else if(response.body().get(0).getStatus().equalsIgnoreCase("K")){
                        // The dialog is not dismissed here. It is passed, with serviceCode,
                        // referenceId and true, to handleKycRequired.
                        DashboardActivity.handleKycRequired(dashboardActivity,transactionType,serviceCode,referenceId,dialog,true);

                    }

                    else {
                        dialog.dismiss();

                        new SnackbarHelper().show(DashboardActivity.getRootLayout(dashboardActivity), "Server Error.Please try again later", UiConstants.ERROR);
                    }
                }
            }

            catch (Exception e){
                // Any exception in parsing or routing lands here, such as an empty reply list, a
                // null body or a null flag, and a generic message is shown.
                dialog.dismiss();
                e.printStackTrace();
                Log.e("exception", ""+e);
                new SnackbarHelper().show(DashboardActivity.getRootLayout(dashboardActivity), "Something went wrong.Please try again later.", UiConstants.ERROR);
            }

        }

        else {

            // The snackbar is shown before the dismiss; the dismiss happens on this path too.
            new SnackbarHelper().show(DashboardActivity.getRootLayout(dashboardActivity), "Server Error.Please try again later", UiConstants.ERROR);
            dialog.dismiss();
        }

    }

    @Override
    public void onFailure(Call<ArrayList<TransactionResponse>> call, Throwable t) {
        // Network failure before any reply: the dialog is closed and a connection message shown.
        dialog.dismiss();
        new SnackbarHelper().show(DashboardActivity.getRootLayout(dashboardActivity), "Connection Problem.Please try again later.", UiConstants.ERROR);
    }

}
