package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtypex.DeviceCommand;

/**
 * Stand-in for the Newland ME SDK's printer command (a vendor jar no registry serves): prints data of a type (90 text, 77 a bitmap
 * chunk, 74 a script), code 1A08: the type byte, then the data; the answer is the result's index.
 */
public class PrintCommand extends DeviceCommand {

    public PrintCommand(byte type, PrintContext printContext, byte[] data) {
        super(0x1A08, withType(type, data));
    }

    private static byte[] withType(byte type, byte[] data) {
        byte[] params = new byte[data.length + 1];
        params[0] = type;
        System.arraycopy(data, 0, params, 1, data.length);
        return params;
    }

    @Override
    protected Object parse(byte[] data) {
        return new PrintResult(PrinterResult.values()[data[0]]);
    }

    public static class PrintResult {

        private final PrinterResult result;

        PrintResult(PrinterResult result) {
            this.result = result;
        }

        public PrinterResult getResult() {
            return result;
        }
    }
}
