/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the constants that the library uses; each one's text is its name.
 */
package com.pnsol.sdk.enums;

/** Why the card reader's link failed. */
public enum ErrorCodeEnum {
    BLUETOOTH_DOES_NOT_SUPPORT_EXCEPTION,
    BLUETOOTH_MAC_ADDRESS_INVALID_EXCEPTION,
    CARD_READER_STATE_BOND_BONDING_EXCEPTION,
    CARD_READER_STATE_BOND_NONE_EXCEPTION,
    BLUETOOTH_ILLEGAL_STATE_EXCEPTION,
    BLUETOOTH_IO_EXCEPTION_AFTER_APPLICATION_SLEEP_INTERRUPTED_EXCEPTION,
    BLUETOOTH_IO_EXCEPTION
}
