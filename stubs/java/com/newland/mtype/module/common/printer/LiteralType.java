package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): the characters that a font setting applies to. */
public enum LiteralType {
    CHINESE, WESTERN
}
