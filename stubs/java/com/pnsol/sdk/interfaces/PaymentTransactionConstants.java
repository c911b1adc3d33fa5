/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.interfaces;

/** The SDK's transaction constants; the library names none of them. */
public interface PaymentTransactionConstants {
}
