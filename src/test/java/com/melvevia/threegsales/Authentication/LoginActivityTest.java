/*
 * Drives the login screen against the stub backend. A correct user id and password saves the
 * session and the company profile in preferences, opens home and finishes the login screen. A
 * wrong password keeps the screen open with the backend's message and saves nothing.
 */
package com.melvevia.threegsales.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.Gson;
import com.melvevia.threegsales.Activity.HomeActivity;
import com.melvevia.threegsales.Api.Response.AppUserListResponse;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;
import com.melvevia.threegsales.R;
import com.melvevia.threegsales.RunApp;
import com.melvevia.threegsales.Util.UtilMethods;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void backend() throws Exception {
        StubServer.shared();
    }

    /** Logs in on the launcher as a person would; the other screens' tests start from here. */
    public static LoginActivity logIn(String userId, String password) throws Exception {
        // Each call builds a new LoginActivity, so callers get a new screen along with whatever
        // preferences the attempt saved.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edUserId)).setText(userId);
        ((EditText) login.findViewById(R.id.edPassword)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
        // Settles before returning so callers can check saved preferences and started activities
        // right away.
        RunApp.settle();
        return login;
    }

    @Test
    public void loginSavesTheSessionAndTheCompanyProfileThenOpensHome() throws Exception {
        LoginActivity login = logIn("9876543210", "1234");

        // The login preference holds the response as JSON; parsing it back checks the stored name,
        // getWid() and a non-empty session id.
        LoginResponse saved = new Gson().fromJson(UtilMethods.INSTANCE.getLoginPref(login), LoginResponse.class);
        assertEquals("Ramesh Patil", saved.getData().getName());
        assertEquals(1, saved.getData().getWid());
        assertFalse(saved.getData().getSessionID().isEmpty());
        // The company profile is saved as a separate JSON preference, and other screens read their
        // header name from it.
        AppUserListResponse profile = new Gson().fromJson(UtilMethods.INSTANCE.getCompanyProfile(login), AppUserListResponse.class);
        assertEquals("3G Sales Services Pvt Ltd", profile.getCompanyProfile().getName());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // After starting home, the login screen finishes itself, so back does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheBackendsMessageAndStays() throws Exception {
        LoginActivity login = logIn("9876543210", "9999");

        assertEquals("Invalid User ID or Password", ((TextView) login.findViewById(R.id.loginMessage)).getText().toString());
        // The login button stays enabled for another try after the refusal.
        assertTrue(login.findViewById(R.id.btLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // getLoginPref gives an empty string, not null, when no session was saved.
        assertEquals("", UtilMethods.INSTANCE.getLoginPref(login));
    }
}
