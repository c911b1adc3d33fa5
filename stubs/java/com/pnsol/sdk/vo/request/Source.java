/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.request;

/** Where a transaction comes from. */
public class Source {
    private String txnSource;

    public void setTxnSource(String txnSource) {
        this.txnSource = txnSource;
    }
}
