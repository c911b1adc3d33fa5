package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtypex.DeviceCommand;

/** Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): feeds the paper by lines or dots, code 1A03. */
public class PaperThrowCommand extends DeviceCommand {

    public PaperThrowCommand(ThrowType throwType, int throwLens) {
        super(0x1A03, (byte) throwType.ordinal(), (byte) (throwLens >> 8), (byte) throwLens);
    }
}
