/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.vo.request;

/** A chip transaction that falls back to the magnetic stripe. */
public class FallbackTransaction extends Transaction {
}
