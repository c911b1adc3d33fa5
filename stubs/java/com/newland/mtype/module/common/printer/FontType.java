package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): the size of a font. */
public enum FontType {
    NORMAL, DOUBLE
}
