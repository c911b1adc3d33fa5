package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): the printer's state; the device answers its index. */
public enum PrinterStatus {
    NORMAL, BUSY, OUT_OF_PAPER
}
