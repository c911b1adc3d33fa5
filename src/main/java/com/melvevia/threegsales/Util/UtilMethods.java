package com.melvevia.threegsales.Util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.melvevia.threegsales.Api.EndPointInterface;
import com.melvevia.threegsales.Api.Response.AppUserListResponse;
import com.melvevia.threegsales.Authentication.dto.LoginData;
import com.melvevia.threegsales.Authentication.dto.LoginResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One shared singleton that builds the Retrofit client, runs backend calls and keeps their results
 * in the private "threegsales" SharedPreferences. A login flows like this: Login posts the
 * credentials, call stores a successful answer under LOGIN_PREF, and only then hands it to the
 * caller. Every later call builds its body with session, which parses that stored JSON back.
 * GetCompanyProfile stores its answer under COMPANY_PROFILE the same way. Callbacks are posted to
 * the main thread, so callers may touch views in them.
 */
public enum UtilMethods {
    INSTANCE;

    /**
     * PREFS names the preferences file; the other three are keys inside it.
     */
    public static final String PREFS = "threegsales";
    public static final String LOGIN_PREF = "LoginPref";
    public static final String COMPANY_PROFILE = "CompanyProfile";
    public static final String APP_LOGO_URL = "AppLogoUrl";

    /** What a backend call hands back: the parsed answer, or null when the call failed. */
    public interface ApiCallBack {
        void onSucess(Object response);
    }

    private EndPointInterface api;

    /**
     * Built lazily once and reused; synchronized stops two threads from building two clients.
     * Retrofit rejects a base URL that does not end with "/".
     */
    public synchronized EndPointInterface api() {
        if (api == null) {
            Handler main = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder().baseUrl(ApplicationConstant.INSTANCE.baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(main::post)
                    .build().create(EndPointInterface.class);
        }
        return api;
    }

    /**
     * Gives two decimals with a dot in every locale, for example "12.5" gives "12.50" and "7"
     * gives "7.00". Text that is not a number throws NumberFormatException and comes back
     * unchanged, and null comes back as null.
     */
    public String formatedAmount(String amount) {
        try {
            return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
        } catch (RuntimeException e) {
            return amount;
        }
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved LoginResponse JSON ("" before a login). */
    public String getLoginPref(Context context) {
        return prefs(context).getString(LOGIN_PREF, "");
    }

    /** The saved AppUserListResponse JSON ("" before it is fetched). */
    public String getCompanyProfile(Context context) {
        return prefs(context).getString(COMPANY_PROFILE, "");
    }

    /** A logo URL saved for this app, or null: the screens then build one from the user's wid. */
    public String getAppLogoUrl(Context context) {
        return prefs(context).getString(APP_LOGO_URL, null);
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package has that name, which becomes
     * false.
     */
    public boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The logged-in user's session, the envelope of every call after the login. */
    public Map<String, String> session(Context context) {
        // A fresh map on each call, so callers can add their own keys.
        Map<String, String> body = new HashMap<>();
        // With no saved login, or a login without data, no keys are added and the map goes out
        // empty.
        LoginResponse login = new Gson().fromJson(getLoginPref(context), LoginResponse.class);
        LoginData data = login == null ? null : login.getData();
        if (data != null) {
            body.put("userID", data.getUserID());
            body.put("sessionID", data.getSessionID());
            body.put("session", data.getSession());
        }
        return body;
    }

    /** Logs in; a LoginResponse with statuscode 1 is saved as the login pref. */
    public void Login(Activity activity, String userId, String password, ApiCallBack callBack) {
        Map<String, String> body = new HashMap<>();
        body.put("userID", userId);
        body.put("password", password);
        // The cast holds because this call's body type is LoginResponse, and the save step runs
        // only when a body exists. A refused login leaves any earlier saved login in place.
        call(api().Login(body), callBack, response -> {
            if (((LoginResponse) response).getStatuscode() == 1)
                prefs(activity).edit().putString(LOGIN_PREF, new Gson().toJson(response)).apply();
        });
    }

    public void GetCompanyProfile(Activity activity, ApiCallBack callBack) {
        call(api().GetCompanyProfile(session(activity)), callBack, response -> {
            // A profile without companyProfile is passed to the caller but not saved, so the last
            // saved profile stays.
            if (((AppUserListResponse) response).getCompanyProfile() != null)
                prefs(activity).edit().putString(COMPANY_PROFILE, new Gson().toJson(response)).apply();
        });
    }

    /** The fund request report's rows, an ArrayList of FundOrderReportObject. */
    public void FundOrderReport(Activity activity, ApiCallBack callBack) {
        // The empty save step means nothing is stored; the caller gets the ArrayList, or null.
        call(api().FundOrderReport(session(activity)), callBack, response -> { });
    }

    /**
     * Joins each request with a save step and the caller's callback. The save step runs first, and
     * apply updates the in-memory preferences at once, so the callback and any call it starts can
     * already read the saved value.
     */
    private <T> void call(Call<T> call, ApiCallBack callBack, ApiCallBack save) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.body() != null)
                    save.onSucess(response.body());
                // Non-2xx replies carry a null body, so the caller gets null here just as on a
                // network failure.
                callBack.onSucess(response.body());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callBack.onSucess(null);
            }
        });
    }
}
