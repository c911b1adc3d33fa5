package com.newland.mtype.module.common.printer;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): the settings a print runs with; the code only ever asks for the device's own. */
public final class PrintContext {

    private static final PrintContext DEFAULT = new PrintContext();

    private PrintContext() {
    }

    public static PrintContext defaultContext() {
        return DEFAULT;
    }
}
