package com.melvevia.threegsales.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.Util.UtilMethods;

/** The home after the login: one button for each part of the program. */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LoginResponse login = new Gson().fromJson(UtilMethods.INSTANCE.getLoginPref(this), LoginResponse.class);
        ((TextView) findViewById(R.id.welcome)).setText(getString(R.string.welcome, login.getData().getName()));
        part(R.id.btFundReport, new Intent(this, FundReqReportActivity.class));
    }

    private void part(int buttonId, Intent screen) {
        findViewById(buttonId).setOnClickListener(view -> startActivity(screen));
    }
}
