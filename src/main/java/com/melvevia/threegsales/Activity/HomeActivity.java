package com.melvevia.threegsales.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;
import com.melvevia.threegsales.MicroAtm.Activity.MicroATMStatusActivity;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.Util.ApplicationConstant;
import com.melvevia.threegsales.Util.UtilMethods;
import com.seldeto.shoppinglib.Shopping.Activity.ShopDashboardActivity;
import com.seldeto.shoppinglib.Util.KeyContants;

import org.egram.aepslib.DashboardActivity;

/** The home after the login: one button for each part of the program. */
public class HomeActivity extends AppCompatActivity {
    private static final int AEPS_REQUEST = 41;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LoginResponse login = new Gson().fromJson(UtilMethods.INSTANCE.getLoginPref(this), LoginResponse.class);
        ((TextView) findViewById(R.id.welcome)).setText(getString(R.string.welcome, login.getData().getName()));
        part(R.id.btFundReport, new Intent(this, FundReqReportActivity.class));
        // shopping: its dashboard gets the logged-in session and the shopping server's base URL (setting shop.url)
        part(R.id.btShopping, new Intent(this, ShopDashboardActivity.class)
                .putExtra(KeyContants.USER_ID, login.getData().getUserID())
                .putExtra(KeyContants.SESSION_ID, login.getData().getSessionID())
                .putExtra(KeyContants.SESSION, login.getData().getSession())
                .putExtra(KeyContants.BASE_URL, ApplicationConstant.hostSetting("shop.url")));
        // AEPS: the agent is the logged-in user; the transaction's outcome comes back to onActivityResult
        findViewById(R.id.btAeps).setOnClickListener(view -> startActivityForResult(new Intent(this, DashboardActivity.class)
                .putExtra("ReferenceId", login.getData().getMobileNo()).putExtra("ServiceCode", "AEPS"), AEPS_REQUEST));
    }

    /** An AEPS transaction's outcome, in the receipt's extras: the receipt shows it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AEPS_REQUEST && resultCode == RESULT_OK && data != null) {
            startActivity(new Intent(this, MicroATMStatusActivity.class).putExtras(data));
        }
    }

    private void part(int buttonId, Intent screen) {
        findViewById(buttonId).setOnClickListener(view -> startActivity(screen));
    }
}
