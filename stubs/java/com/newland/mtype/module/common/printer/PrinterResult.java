package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): the result of a print; the device answers its index. */
public enum PrinterResult {
    SUCCESS, DATA_ERROR, GENERAL_ERROR
}
