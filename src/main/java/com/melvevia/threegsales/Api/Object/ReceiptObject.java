/*
 * An immutable pair built in code; ReceiptDetailListAdapter reads both getters to fill a row's
 * label and value views.
 */
package com.melvevia.threegsales.Api.Object;

/** One label/value row of a transaction receipt. */
public class ReceiptObject {
    private final String label;
    private final String value;

    public ReceiptObject(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
