/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.request;

/** The envelope of a request to the payment host: the session token, the user and the data. */
public class Request {
    private String token;
    private String userRefNo;
    private Object data;

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserRefNo(String userRefNo) {
        this.userRefNo = userRefNo;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
