package com.melvevia.threegsales.Authentication.dto;

/** The backend's answer to a login; statuscode 1 means the user is in. */
public class LoginResponse {
    private int statuscode;
    private String msg;
    private LoginData data;

    public int getStatuscode() {
        return statuscode;
    }

    public String getMsg() {
        return msg;
    }

    public LoginData getData() {
        return data;
    }
}
