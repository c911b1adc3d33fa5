package com.newland.mtype;

/** Stand-in for the Newland ME SDK's module kinds (a vendor jar no registry serves). */
public enum ModuleType {
    COMMON_PRINTER
}
