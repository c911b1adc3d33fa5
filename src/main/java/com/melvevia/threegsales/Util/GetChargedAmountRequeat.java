/*
 * Carries the string values of a charged-amount request to be turned into JSON with Gson, each
 * field written under the key named in its SerializedName annotation.
 */
package com.melvevia.threegsales.Util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetChargedAmountRequeat{

    /**
     * Expose only matters if Gson is built with excludeFieldsWithoutExposeAnnotation; every field
     * here carries it, so all are eligible.
     */
    @Expose
    @SerializedName("amount")
    private String amount;
    @Expose
    @SerializedName("userID")
    private String userID;
    @Expose
    @SerializedName("loginTypeID")
    private String loginTypeID;
    @Expose
    @SerializedName("appid")
    private String appid;
    @Expose
    @SerializedName("imei")
    private String imei;
    @Expose
    @SerializedName("regKey")
    private String regKey;
    @Expose
    @SerializedName("version")
    private String version;
    @Expose
    @SerializedName("serialNo")
    private String serialNo;
    @Expose
    @SerializedName("sessionID")
    private String sessionID;
    /**
     * Sent as a separate key from sessionID.
     */
    @Expose
    @SerializedName("session")
    private String session;

    /**
     * Copies arguments into fields unchanged with no null checks; a default Gson omits any field
     * left null.
     */
    public GetChargedAmountRequeat(String amount, String userID, String loginTypeID, String appid, String imei, String regKey, String version, String serialNo, String sessionID, String session, String PinCode) {
        this.amount = amount;
        this.userID = userID;
        this.loginTypeID = loginTypeID;
        this.appid = appid;
        this.imei = imei;
        this.regKey = regKey;
        this.version = version;
        this.serialNo = serialNo;
        this.sessionID = sessionID;
        this.session = session;

    }
}
