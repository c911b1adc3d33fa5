/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.request;

/** A request value object that the library only turns into JSON. */
public class AcquirerBin {
}
