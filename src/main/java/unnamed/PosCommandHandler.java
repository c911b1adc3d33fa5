/*
 * Sends reader commands under command class 0x17 and turns each reply into a callback on the
 * QPOSService held here. Every method follows the same order: build a CommandFrame, send it
 * through the given ReaderTransport, wait for the reply with the same timeout, let checkReply vet
 * it, and only then decode the payload by fixed byte offsets.
 */
package unnamed;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.ReaderTransport;

public class PosCommandHandler {
    private QPOSService posService;

    public PosCommandHandler(QPOSService service) {
        this.posService = service;
    }

    /**
     * The hex string is decoded into the frame payload under sub-command 0x10; a reply rejected by
     * checkReply ends the call with no callback.
     */
    public void sendAndParseResponse(ReaderTransport executor, String rawCommandData, int timeout) {
        CommandFrame commandFrame = new CommandFrame(0x17, 0x10, timeout, ByteUtil.hexToBytes(rawCommandData));
        executor.sendCommand(commandFrame);

        FrameParser frame = executor.receiveResult(timeout);
        if (!posService.checkReply(frame))
            return;

        // Byte 0 selects the outcome: 0 reports failure through onCardTrackData, and any other
        // value is parsed as a custom-command reply whose body starts at byte 3.
        byte flag = frame.byteAt(0);
        if (0 == flag) {
            posService.onCardTrackData(false, null, 0);
        } else {
            AppLog.debug("Read: " + ByteUtil.bytesToHex(frame.getBytes()));
            int cmd = ByteUtil.toUnsignedInt(new byte[]{frame.byteAt(1)});
            int len = ByteUtil.toUnsignedInt(new byte[]{frame.byteAt(2)});
            // With flag 0x11 both header bytes are shifted up by 0xFF, so a command byte of 0x02
            // is reported as 257.
            if (0x11 == flag) {
                cmd += 0xFF;
                len += 0xFF;
            }

            String rawReturnData = ByteUtil.bytesToHex(frame.copyRange(3, len));

            posService.onCustomCommand(true, rawReturnData, cmd);
        }
    }

    public void readDeviceStatus(ReaderTransport executor, int timeout) {
        CommandFrame commandFrame = new CommandFrame(0x17, 0x20, timeout);
        executor.sendCommand(commandFrame);

        FrameParser frame = executor.receiveResult(timeout);
        if (!posService.checkReply(frame))
            return;

        posService.onDeviceStatus(true);
    }

    public void readCardData(ReaderTransport executor, int timeout) {
        CommandFrame commandFrame = new CommandFrame(0x17, 0x00, timeout);
        executor.sendCommand(commandFrame);

        FrameParser frame = executor.receiveResult(timeout);
        AppLog.debug("end uc: " + ByteUtil.bytesToHex(frame.copyRange(0, frame.getLength())));

        if (!posService.checkReply(frame))
            return;

        if (0 == frame.byteAt(0)) {
            posService.onCardData(false, null, null, 0);

        } else {
            String cardDataNextDecoded;

            // Reply layout: byte 0 is the status, then the KSN range, the card type at byte 11,
            // the data length at byte 12 and the data from byte 13.
            String magCardKsn = ByteUtil.bytesToHex(frame.copyRange(1, 10));
            byte magCardType = frame.byteAt(11);
            // Masking keeps lengths of 0x80 and above positive, so 0x90 gives 144.
            int len = frame.byteAt(12) & 0xFF;

            cardDataNextDecoded = ByteUtil.bytesToHex(frame.copyRange(13, len));

            posService.onCardData(true, magCardKsn, cardDataNextDecoded, magCardType);
        }
    }
}
