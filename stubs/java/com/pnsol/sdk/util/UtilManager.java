/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.util;

import android.content.Context;
import unnamed.HttpClient;

/** The payment hosts' base URLs: settings in hosts.properties (a -D system property wins). */
public class UtilManager {
    public static String getHostPaymentURL(Context context) {
        return HttpClient.setting("sdk.payment.url");
    }

    public static String getHostPaymentSigURL(Context context) {
        return HttpClient.setting("sdk.payment.sig.url");
    }

    public static String getHostMicroAtmURL(Context context) {
        return HttpClient.setting("sdk.microatm.url");
    }
}
