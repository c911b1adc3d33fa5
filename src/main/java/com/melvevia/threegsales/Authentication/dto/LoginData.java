/*
 * The logged-in user, which Gson fills from the data object of a saved LoginResponse.
 * UtilMethods.session reads userID, sessionID and session from it and sends them in the body of
 * every later call. The remaining fields are plain profile text, plus the int wid.
 */
package com.melvevia.threegsales.Authentication.dto;

/** The logged-in user (outlet) and the session the backend gave it. */
public class LoginData {
    private String userID;
    private String sessionID;
    private String session;
    private int wid;
    private String name;
    private String outletName;
    private String mobileNo;
    private String emailID;
    private String address;

    public String getUserID() {
        return userID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getSession() {
        return session;
    }

    public int getWid() {
        return wid;
    }

    public String getName() {
        return name;
    }

    public String getOutletName() {
        return outletName;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getEmailID() {
        return emailID;
    }

    public String getAddress() {
        return address;
    }
}
