package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtypex.DeviceCommand;

/** Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): the font of Chinese or Western characters, code 1A05. */
public class FontCommand extends DeviceCommand {

    public FontCommand(LiteralType literalType, FontSettingScope scope, FontType fontType) {
        super(0x1A05, (byte) literalType.ordinal(), (byte) scope.ordinal(), (byte) fontType.ordinal());
    }
}
