/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.request;

/** The signature of a paid transaction, sent to the receipt host. */
public class AckTransaction {
    private String transactionId;
    private String signature;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /** The signature image, Base64. */
    public void setSignature(String signature) {
        this.signature = signature;
    }
}
