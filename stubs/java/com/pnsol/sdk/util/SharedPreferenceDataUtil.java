/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK session that its login stores in the shared preferences "pnsol_sdk": currentUserLoginId,
 * "user." + login id = the user id, user id + "token" = that user's token, merchantId, txnSource.
 */
public class SharedPreferenceDataUtil {
    private final SharedPreferences prefs;

    public SharedPreferenceDataUtil(Context context) {
        prefs = context.getSharedPreferences("pnsol_sdk", Context.MODE_PRIVATE);
    }

    public String getCurrentUserLoginId() {
        return prefs.getString("currentUserLoginId", null);
    }

    public String getUserIdByEmailOrMobileNo(String loginId) {
        return prefs.getString("user." + loginId, null);
    }

    public String getToken(String key) {
        return prefs.getString(key, null);
    }

    public String getMerchantId() {
        return prefs.getString("merchantId", null);
    }

    public String getTxnSource() {
        return prefs.getString("txnSource", null);
    }
}
