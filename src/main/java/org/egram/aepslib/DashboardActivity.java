package org.egram.aepslib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.egram.aepslib.aeps.AgentRegisterSecondActivity;

import maha.ApiService;
import maha.SnackbarHelper;
import maha.TransactionStatusCallback;

/**
 * The AEPS dashboard: the services whose screens exist. A service first asks the AEPS server for the
 * agent's status with its provider, which TransactionStatusCallback acts on. The app starts it for a
 * result with the agent's ReferenceId and its ServiceCode for AEPS; the screens that follow forward
 * that result (the transaction's outcome) back to the app, so each visit gives one transaction.
 */
public class DashboardActivity extends AppCompatActivity {
    private final String aepsProvider = "AEPS";
    private final String iciciProvider = "ICICI";
    private final String kotakProvider = "KOTAK";
    private View rootLayout;
    private String referenceId;
    private String serviceCode;
    private String provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_activity_dashboard);
        setTitle(R.string.aeps_dashboard_title);
        rootLayout = findViewById(R.id.aeps_dashboard_root);
        referenceId = getIntent().getStringExtra("ReferenceId");
        serviceCode = getIntent().getStringExtra("ServiceCode");
        offer(R.id.aeps_cash_withdraw, "CashWithdrawActivity", aepsProvider);
        offer(R.id.aeps_balance_inquiry, "BalanceInquiryActivity", aepsProvider);
        offer(R.id.aeps_icici_cash_withdraw, "IciciCashWithdrawActivity", iciciProvider);
        offer(R.id.aeps_icici_balance_inquiry, "IciciBalanceInquiryActivity", iciciProvider);
        offer(R.id.aeps_kotak_cash_withdraw, "KotakCashWithdrawActivity", kotakProvider);
        offer(R.id.aeps_kotak_balance_inquiry, "KotakBalanceInquiryActivity", kotakProvider);
    }

    private void offer(int buttonId, String transactionType, String providerName) {
        findViewById(buttonId).setOnClickListener(v -> {
            provider = providerName;
            Dialog dialog = ProgressDialog.show(this, null, getString(R.string.aeps_please_wait));
            ApiService.get().getAgentStatus(referenceId, serviceCode, providerName).enqueue(
                    new TransactionStatusCallback(this, transactionType, dialog, providerName, serviceCode, referenceId));
        });
    }

    /** A transaction screen takes over this screen's result (FLAG_ACTIVITY_FORWARD_RESULT): the dashboard closes, as it has no result left to give. */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            finish();
        }
    }

    public void showStatusDialog(String title, String message, String actionText) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static String getAepsProvider(DashboardActivity activity) {
        return activity.aepsProvider;
    }

    public static String getIciciProvider(DashboardActivity activity) {
        return activity.iciciProvider;
    }

    public static String getKotakProvider(DashboardActivity activity) {
        return activity.kotakProvider;
    }

    public static Context getActivityContext(DashboardActivity activity) {
        return activity;
    }

    public static View getRootLayout(DashboardActivity activity) {
        return activity.rootLayout;
    }

    /** The agent must register with the provider first: opens the registration's document step. */
    public static void handleKycRequired(DashboardActivity activity, String transactionType, String serviceCode,
                                         String referenceId, Dialog dialog, boolean dismissDialog) {
        if (dismissDialog) {
            dialog.dismiss();
        }
        activity.startActivity(new Intent(activity, AgentRegisterSecondActivity.class)
                .putExtra("TransactionType", transactionType).putExtra("ServiceCode", serviceCode)
                .putExtra("ReferenceId", referenceId).putExtra("Provider", activity.provider));
        new SnackbarHelper().applyTransition(activity);
    }
}
