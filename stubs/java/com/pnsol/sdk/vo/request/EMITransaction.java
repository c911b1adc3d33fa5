/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.request;

/** A transaction paid in instalments over a tenure of months. */
public class EMITransaction {
    private String transactionId;
    private Integer tenure;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTenure(Integer tenure) {
        this.tenure = tenure;
    }
}
