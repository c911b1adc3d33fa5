package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): the character set in the printer's font memory. */
public enum WordStockType {
    PIX_16, PIX_24
}
