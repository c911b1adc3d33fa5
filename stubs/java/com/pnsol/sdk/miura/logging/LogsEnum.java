/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.miura.logging;

/** The kinds of entry in the PED command log. */
public enum LogsEnum {
    log_request_command,
    log_request
}
