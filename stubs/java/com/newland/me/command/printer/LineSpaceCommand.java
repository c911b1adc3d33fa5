package com.newland.me.command.printer;

import com.newland.mtypex.DeviceCommand;

/** Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): the space between lines in dots, code 1A06. */
public class LineSpaceCommand extends DeviceCommand {

    public LineSpaceCommand(int lineSpace) {
        super(0x1A06, (byte) lineSpace);
    }
}
