package com.newland.me.command.printer;

import com.newland.mtypex.DeviceCommand;

/** Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): the print density, code 1A04. */
public class DensityCommand extends DeviceCommand {

    public DensityCommand(int density) {
        super(0x1A04, (byte) density);
    }
}
