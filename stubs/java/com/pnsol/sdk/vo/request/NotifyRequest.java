/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.request;

/** Asks the host to send a transaction's receipt by SMS and e-mail. */
public class NotifyRequest {
    private String transactionId;
    private String email;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
