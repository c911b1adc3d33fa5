/*
 * Drives the login screen: one tap sends the credentials through UtilMethods.Login. On statuscode
 * 1 it fetches the company profile before opening the home screen; otherwise it shows a message.
 * The order matters: Login saves the response before calling back, so GetCompanyProfile's session
 * body already holds the new user's session.
 */
package com.melvevia.threegsales.Authentication;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvevia.threegsales.Activity.HomeActivity;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.Util.UtilMethods;

/** The launcher: logs in with the user id and password typed here, then opens the home. */
public class LoginActivity extends AppCompatActivity {
    private EditText edUserId, edPassword;
    private TextView loginMessage;
    private Button btLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edUserId = findViewById(R.id.edUserId);
        edPassword = findViewById(R.id.edPassword);
        loginMessage = findViewById(R.id.loginMessage);
        btLogin = findViewById(R.id.btLogin);
        btLogin.setOnClickListener(view -> login());
    }

    /**
     * Clears the last error and disables the button so one tap sends one request at a time. The
     * user id is trimmed but the password is sent exactly as typed.
     */
    private void login() {
        loginMessage.setText("");
        btLogin.setEnabled(false);
        UtilMethods.INSTANCE.Login(this, edUserId.getText().toString().trim(), edPassword.getText().toString(), object -> {
            LoginResponse response = (LoginResponse) object;
            if (response != null && response.getStatuscode() == 1) {
                UtilMethods.INSTANCE.GetCompanyProfile(this, profile -> {
                    // Home opens whatever the profile call returns, even null; finish takes the
                    // login screen off the back stack.
                    startActivity(new Intent(this, HomeActivity.class));
                    finish();
                });
                return;
            }
            // A null response stands for a network failure or an empty body; any other refusal
            // shows the backend's own msg. Re-enabling the button allows a retry.
            loginMessage.setText(response == null ? getString(R.string.connection_problem) : response.getMsg());
            btLogin.setEnabled(true);
        });
    }
}
