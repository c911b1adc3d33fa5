/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.exception;

/** A payment-host call failed. */
public class ServiceCallException extends Exception {
    public ServiceCallException(String message) {
        super(message);
    }
}
