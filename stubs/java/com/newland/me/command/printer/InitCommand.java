package com.newland.me.command.printer;

import com.newland.mtypex.DeviceCommand;

/** Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): resets the printer's settings, code 1A01. */
public class InitCommand extends DeviceCommand {

    public InitCommand() {
        super(0x1A01);
    }
}
