package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtypex.DeviceCommand;

/** Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): asks the printer's state, code 1A02; the answer is its index. */
public class StatusCommand extends DeviceCommand {

    public StatusCommand() {
        super(0x1A02);
    }

    @Override
    protected Object parse(byte[] data) {
        return new StatusResult(PrinterStatus.values()[data[0]]);
    }

    public static class StatusResult {

        private final PrinterStatus status;

        StatusResult(PrinterStatus status) {
            this.status = status;
        }

        public PrinterStatus getStatus() {
            return status;
        }
    }
}
