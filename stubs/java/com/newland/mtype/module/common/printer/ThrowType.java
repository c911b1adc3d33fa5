package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): how a paper feed is counted. */
public enum ThrowType {
    BY_LINE, BY_PIXEL
}
