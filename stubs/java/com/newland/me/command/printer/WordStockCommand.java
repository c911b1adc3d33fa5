package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtypex.DeviceCommand;

/** Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): the font memory's character set, code 1A07. */
public class WordStockCommand extends DeviceCommand {

    public WordStockCommand(WordStockType wordStockType) {
        super(0x1A07, (byte) wordStockType.ordinal());
    }
}
