/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.response;

/** The answer to a receipt notification. */
public class NotifyResponse extends Response {
}
