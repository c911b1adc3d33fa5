/*
 * Gson fills each row from one element of the array that FundOrderReport returns, keyed by these
 * field names. Every value, amount and entry date included, stays as the backend's text;
 * UtilMethods.formatedAmount can show such an amount with two decimals and hands back non-numeric
 * text unchanged.
 */
package com.melvevia.threegsales.Api.Response;

/** One row of the fund request (fund order) report. */
public class FundOrderReportObject {
    private String accountHolder;
    private String bank;
    private String accountNo;
    private String amount;
    private String transactionId;
    private String mode;
    private String entryDate;
    private String status;
    private String description;

    public String getAccountHolder() {
        return accountHolder;
    }

    public String getBank() {
        return bank;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getAmount() {
        return amount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getMode() {
        return mode;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
