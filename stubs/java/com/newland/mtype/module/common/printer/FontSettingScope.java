package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): which dimension a font setting changes. */
public enum FontSettingScope {
    HEIGHT, WIDTH, HEIGHT_AND_WIDTH
}
