/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.exception;

/** The card reader or its link failed; the message is an ErrorCodeEnum's text. */
public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
