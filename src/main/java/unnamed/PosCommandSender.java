/*
 * Sends single reader commands over a ReaderTransport and turns the replies into posService
 * callbacks. Each public method builds a CommandFrame from two command codes, a wait value and an
 * optional payload, sends it, reads the reply with receiveResult, and passes the reply through
 * posService.checkReply before decoding anything. Where the reply status is examined, P1 of 0
 * means success. Results mostly go out through callbacks; the Table variants, queryPosId and
 * updateFirmwareWithKey also return a value. The EMV list and EMV data are cached in fields by
 * performEmvDataOperation or its Alt form and read back by runEmvDataOperation or
 * runEmvDataOperationUpper, so each cache is only current for the call that just filled it.
 * Firmware and long data are cut into fixed-size blocks and sent one frame per block, stopping at
 * the first reply that fails checkReply.
 */
package unnamed;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.ReaderTransport;

import java.util.HashMap;
import java.util.Hashtable;

public class PosCommandSender {
    /**
     * Number of firmware bytes per frame in sendFirmwarePackets; the frame buffer is two bytes
     * larger to hold the block number. The same constant is also passed as the first command code
     * of those frames and the closing frame, so changing it changes that code too.
     */
    private static final int BLOCK_SIZE = 64;
    /**
     * Receives every callback and performs all reply checks; every method here depends on it.
     */
    private QPOSService posService;
    /**
     * Hex text of the whole reply to the most recent getEmv operation; it stays empty until the
     * first one and each later getEmv overwrites it.
     */
    private String emvData = "";
    /**
     * Hex text of the most recent AttainList reply with its count byte adjusted; it is null until
     * an AttainList operation has run.
     */
    private String attainListResult;

    public PosCommandSender(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * Reports the entire reply body as hex through onTerminalInfo. P1 is not examined, so any
     * reply that passes checkReply is reported, and a failed check produces no callback from here.
     */
    public void queryTerminalInfo(ReaderTransport channel, byte[] data, int index) {
        channel.sendCommand(new CommandFrame(17, 16, index, data));
        FrameParser response = channel.receiveResult(index);
        if (posService.checkReply(response)) {
            String result = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            posService.onTerminalInfo(result);
        }
    }

    /**
     * Same flow as queryTerminalInfo but with sub-code 18. The result arrives through the same
     * onTerminalInfo callback, so a listener cannot tell the two apart by the callback alone.
     */
    public void queryDeviceSerial(ReaderTransport channel, byte[] data, int index) {
        channel.sendCommand(new CommandFrame(17, 18, index, data));
        FrameParser response = channel.receiveResult(index);
        if (posService.checkReply(response)) {
            String result = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            posService.onTerminalInfo(result);
        }
    }

    /**
     * Returns its result in the caller's table instead of a callback. The same table object is
     * filled and returned. On success it gets "code" true and "content" with the reply body as
     * hex. On failure only "code" is set to false, so a "content" entry left in a reused table
     * stays in place.
     */
    public Hashtable<String, Object> queryTerminalInfoTable(ReaderTransport channel, byte[] data, int index, Hashtable<String, Object> resultTable) {
        channel.sendCommand(new CommandFrame(17, 16, index, data));
        FrameParser response = channel.receiveResult(index);
        // The two-argument checkReply also receives the result table.
        if (posService.checkReply(response, resultTable)) {
            String content = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            resultTable.put("code", true);
            resultTable.put("content", content);
            return resultTable;
        } else {
            resultTable.put("code", false);
            return resultTable;
        }
    }

    /**
     * Table variant of queryDeviceSerial, using sub-code 18 with the same "code" and "content"
     * rules as queryTerminalInfoTable.
     */
    public Hashtable<String, Object> queryDeviceSerialTable(ReaderTransport channel, byte[] data, int index, Hashtable<String, Object> resultTable) {
        channel.sendCommand(new CommandFrame(17, 18, index, data));
        FrameParser response = channel.receiveResult(index);
        if (posService.checkReply(response, resultTable)) {
            String content = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            resultTable.put("code", true);
            resultTable.put("content", content);
            return resultTable;
        } else {
            resultTable.put("code", false);
            return resultTable;
        }
    }

    /**
     * Sub-code 17. The body goes to the same onTerminalInfo callback as the other query methods.
     */
    public void queryDeviceStatus(ReaderTransport channel, byte[] data, int index) {
        channel.sendCommand(new CommandFrame(17, 17, index, data));
        FrameParser response = channel.receiveResult(index);
        if (posService.checkReply(response)) {
            String result = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            posService.onTerminalInfo(result);
        }
    }

    /**
     * Maps P1 0 to UPDATE_SUCCESS and P1 8 to UPDATE_FAIL. Any other P1, or a failed checkReply,
     * produces no update callback.
     */
    public void updateFirmwareResult(ReaderTransport channel, byte[] data, int index) {
        channel.sendCommand(new CommandFrame(16, 240, index, data));
        FrameParser response = channel.receiveResult(index);
        if (posService.checkReply(response)) {
            if (response.getP1() == 0) {
                AppLog.debug("work++++++++++++++++++++++UPDATE_SUCCESS");
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            } else if (response.getP1() == 8) {
                AppLog.debug("work++++++++++++++++++++++UPDATE_FAIL");
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        }
    }

    /**
     * Same command and result mapping as updateFirmwareResult. On success it also calls
     * onFirmwareUpdated with the three ints, then secondText ahead of firstText, then two fixed
     * trailing arguments.
     */
    public void updateFirmwareAndNotify(ReaderTransport channel, byte[] data, int index, int firstValue, int secondValue, int thirdValue, String firstText, String secondText) {
        channel.sendCommand(new CommandFrame(16, 240, index, data));
        FrameParser response = channel.receiveResult(index);
        if (posService.checkReply(response)) {
            if (response.getP1() == 0) {
                AppLog.debug("work++++++++++++++++++++++UPDATE_SUCCESS");
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
                posService.onFirmwareUpdated(firstValue, secondValue, thirdValue, secondText, firstText, "20170101", 30);
            } else if (response.getP1() == 8) {
                AppLog.debug("work++++++++++++++++++++++UPDATE_FAIL");
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        }
    }

    /**
     * Streams data in 64-byte frames. The total length must be a multiple of 256; otherwise
     * INPUT_INVALID_FORMAT is reported and nothing is sent. For 512 bytes, eight data frames go
     * out, followed by one closing frame.
     */
    public void sendFirmwarePackets(ReaderTransport channel, byte[] data) {
        int remainingBytes = data.length;
        int totalBytes = data.length;
        byte[] blockData = new byte[BLOCK_SIZE + 2];

        AppLog.debug("len = " + totalBytes);

        // Because 256 is a multiple of BLOCK_SIZE, every pass of the inner copy loop finds 64
        // bytes left, so it never reads past the end of data.
        if (totalBytes % 256 == 0) {
            int dataIndex = 0;
            int blockIndex;

            while (remainingBytes > 0) {
                // dataIndex advances by 64 per frame, so the block numbers sent are 0, 4, 8 and so
                // on. For example, the third frame starts at dataIndex 128, which gives block 8.
                blockIndex = dataIndex / 16;

                // two-byte block number, high byte first
                if (ByteUtil.intToBytes(blockIndex).length > 1) {
                    blockData[0] = ByteUtil.intToBytes(blockIndex)[0];
                    blockData[1] = ByteUtil.intToBytes(blockIndex)[1];
                } else {
                    blockData[0] = 0;
                    blockData[1] = ByteUtil.intToBytes(blockIndex)[0];
                }

                // Rewrites all 64 payload bytes of the reused buffer, so nothing from the previous
                // frame survives into the next one.
                for (int j = 0; j < BLOCK_SIZE; ++j) {
                    blockData[j + 2] = data[dataIndex++];
                    --remainingBytes;
                }

                // If any frame fails checkReply, the transfer stops at that point and no update
                // result is reported from this method.
                channel.sendCommand(new CommandFrame(BLOCK_SIZE, 0, 10, blockData));
                FrameParser response = channel.receiveResult(10);
                if (!posService.checkReply(response)) {
                    return;
                }

                AppLog.debug("countSize = " + totalBytes);
                AppLog.debug("index = " + dataIndex);
            }

            // The closing frame has no payload and waits 180, much longer than the 10 used per
            // block.
            channel.sendCommand(new CommandFrame(BLOCK_SIZE, 16, 180));
            FrameParser finalResponse = channel.receiveResult(180);
            if (!posService.checkReply(finalResponse)) {
                return;
            }

            AppLog.debug("=======uc.result()=" + finalResponse.getP1());

            // Final status P1 0, 1, 3 and 4 map to the four update results; any other value
            // produces no callback.
            if (finalResponse.getP1() == 0) {
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            } else if (finalResponse.getP1() == 1) {
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            } else if (finalResponse.getP1() == 3) {
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
            } else if (finalResponse.getP1() == 4) {
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
            }
        } else {
            posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    /**
     * Sends the caller's hex data and decodes the key and its check value from the reply. Any P1
     * other than 0 reports a null map.
     */
    public void queryRandomKey(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(22, 208, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            HashMap<String, String> resultMap = new HashMap<>();

            // The reply holds a two-byte key length at offset 2 and the key at offset 4. The
            // reported length is the hex text of that field, for example "0010", not a decimal
            // count.
            String randomKeyLen = ByteUtil.bytesToHex(response.copyRange(2, 2));
            String randomKey = ByteUtil.bytesToHex(response.copyRange(4, ByteUtil.bytesToInt(response.copyRange(2, 2))));
            resultMap.put("randomKeyLen", randomKeyLen);
            resultMap.put("randomKey", randomKey);

            // The one-byte check-value length follows the key. With a 16-byte key, the length sits
            // at offset 20 and the check value starts at 21.
            String checkValueLen = ByteUtil.bytesToHex(response.copyRange(ByteUtil.bytesToInt(response.copyRange(2, 2)) + 4, 1));
            String checkValue = ByteUtil.bytesToHex(response.copyRange(ByteUtil.bytesToInt(response.copyRange(2, 2)) + 5,
                    ByteUtil.bytesToInt(response.copyRange(ByteUtil.bytesToInt(response.copyRange(2, 2)) + 4, 1))));
            resultMap.put("randomKeyCheckValueLen", checkValueLen);
            resultMap.put("randomKeyCheckValue", checkValue);
            posService.onRandomKey(resultMap);
        } else if (response.getP1() == 8) {
            posService.onRandomKey((HashMap<String, String>) null);
        } else {
            posService.onRandomKey((HashMap<String, String>) null);
        }
    }

    /**
     * P1 0 reports enabled true and P1 8 reports false. Other P1 values, or a failed checkReply,
     * produce no callback.
     */
    public void setCardReaderEnabled(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(16, 226, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            posService.onCardReaderEnabled(true);
        } else if (response.getP1() == 8) {
            posService.onCardReaderEnabled(false);
        }
    }

    /**
     * Returns null only when checkReply fails. Otherwise the ID is taken from hex characters 18 to
     * 25 of getBytes(), which is the four bytes starting at byte 9. It is returned even when P1 is
     * non-zero, although in that case the callback receives null.
     */
    public String queryPosId(ReaderTransport channel) {
        FrameParser response = sendPosIdRequest(channel);
        if (!posService.checkReply(response)) {
            return null;
        }

        String posId = ByteUtil.bytesToHex(response.getBytes()).substring(18, 26);
        if (response.getP1() == 0) {
            posService.onPosId(posId);
        } else {
            posService.onPosId(null);
        }
        return posId;
    }

    /**
     * queryPosId goes through this method, so an override here changes the reply that queryPosId
     * decodes. The request carries no payload.
     */
    protected FrameParser sendPosIdRequest(ReaderTransport channel) {
        channel.sendCommand(new CommandFrame(33, 240, 10));
        return channel.receiveResult(10);
    }

    /**
     * Prefixes the caller's hex with a one-byte operation code from 01 to 06. Clear and AttainList
     * send only the code. An operation not listed sends an empty payload. The reply is returned
     * without checkReply, so callers must check it themselves. The list and EMV caches are filled
     * before any such check.
     */
    protected FrameParser performEmvDataOperation(ReaderTransport channel, QPOSService.EMVDataOperation operation, String data) {
        String commandData = "";

        switch (operation) {
            case Clear:
                commandData = "01";
                break;
            case Add:
                commandData = "02" + data;
                break;
            case Delete:
                commandData = "03" + data;
                break;
            case AttainList:
                commandData = "04";
                break;
            case update:
                commandData = "05" + data;
                break;
            case getEmv:
                commandData = "06" + data;
                break;
            default:
                break;
        }

        channel.sendCommand(new CommandFrame(23, 160, 10, ByteUtil.hexToBytes(commandData)));
        FrameParser response = channel.receiveResult(10);

        // Only AttainList and getEmv replies update the shared caches; other operations leave them
        // as they were.
        if (operation == QPOSService.EMVDataOperation.AttainList) {
            attainListResult = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));

            // the first byte is the entry count; strip the filler pattern and lower the count
            String prefix = attainListResult.substring(0, 2);
            // Each pass removes at most one filler occurrence and lowers the leading count by one.
            // For example, a reply starting "03" that contains the pattern twice ends up starting
            // "01". Counts below 16 are padded to two uppercase hex digits, so 10 becomes "0A".
            for (int i = 0; i < attainListResult.length(); ++i) {
                if (attainListResult.contains("1000000000000000000000000000000000")) {
                    int prefixValue = Integer.parseInt(prefix, 16) - 1;
                    attainListResult = attainListResult.replaceFirst("1000000000000000000000000000000000", "");
                    prefix = prefixValue < 16 ? "0" + Integer.toHexString(prefixValue).toUpperCase() : Integer.toHexString(prefixValue).toUpperCase();
                }
            }
            // Drops the original count byte and puts the adjusted count in its place.
            attainListResult = prefix + attainListResult.substring(2);
        }

        if (operation == QPOSService.EMVDataOperation.getEmv) {
            emvData = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
        }

        return response;
    }

    /**
     * Same flow as performEmvDataOperation but with sub-code 161. There is no update case, so
     * update falls to the default and sends an empty payload. It fills the same two cache fields.
     */
    protected FrameParser performEmvDataOperationAlt(ReaderTransport channel, QPOSService.EMVDataOperation operation, String data) {
        String commandData = "";

        switch (operation) {
            case Clear:
                commandData = "01";
                break;
            case Add:
                commandData = "02" + data;
                break;
            case Delete:
                commandData = "03" + data;
                break;
            case AttainList:
                commandData = "04";
                break;
            case getEmv:
                commandData = "06" + data;
                break;
            default:
                break;
        }

        channel.sendCommand(new CommandFrame(23, 161, 10, ByteUtil.hexToBytes(commandData)));
        FrameParser response = channel.receiveResult(10);

        if (operation == QPOSService.EMVDataOperation.AttainList) {
            attainListResult = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));

            // the first byte is the entry count; strip the filler pattern and lower the count
            String prefix = attainListResult.substring(0, 2);
            for (int i = 0; i < attainListResult.length(); ++i) {
                if (attainListResult.contains("1000000000000000000000000000000000")) {
                    int prefixValue = Integer.parseInt(prefix, 16) - 1;
                    attainListResult = attainListResult.replaceFirst("1000000000000000000000000000000000", "");
                    prefix = prefixValue < 16 ? "0" + Integer.toHexString(prefixValue).toUpperCase() : Integer.toHexString(prefixValue).toUpperCase();
                }
            }
            attainListResult = prefix + attainListResult.substring(2);
        }

        if (operation == QPOSService.EMVDataOperation.getEmv) {
            emvData = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            AppLog.debug("aidEmvData" + emvData);
        }

        return response;
    }

    /**
     * On P1 0, AttainList and getEmv hand over the text just cached by performEmvDataOperation;
     * other operations report true. A non-zero P1 reports onEmvOperation(false) for every
     * operation, including list and get.
     */
    public void runEmvDataOperation(ReaderTransport channel, QPOSService.EMVDataOperation operation, String data) {
        FrameParser response = performEmvDataOperation(channel, operation, data);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            if (operation == QPOSService.EMVDataOperation.AttainList) {
                posService.onEmvData(attainListResult);
            } else if (operation == QPOSService.EMVDataOperation.getEmv) {
                posService.onEmvData(emvData);
            } else {
                posService.onEmvOperation(true);
            }
        } else {
            posService.onEmvOperation(false);
        }
    }

    /**
     * Looks for the first "9F1B" anywhere in the reply's hex text, skips four tag characters and
     * two length characters, and reads eight characters, which is four bytes. For example,
     * "...9F1B0400000000..." yields "00000000" and reports true. If the tag is absent, the value
     * stays empty and false is reported. P1 is not examined.
     */
    public void checkEmvTagZero(ReaderTransport channel, QPOSService.EMVDataOperation operation, String data) {
        FrameParser response = performEmvDataOperation(channel, operation, data);
        if (!posService.checkReply(response)) return;

        String fullResponse = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
        String tagValue = "";

        if (fullResponse.contains("9F1B")) {
            int startIndex = fullResponse.indexOf("9F1B");
            // Throws StringIndexOutOfBoundsException if fewer than eight hex characters follow the
            // tag and its length.
            tagValue = fullResponse.substring(startIndex + 6, startIndex + 6 + 8);
        }

        if (tagValue.equals("00000000")) {
            posService.onFloorLimitZero(true);
        } else {
            posService.onFloorLimitZero(false);
        }
    }

    /**
     * Writes tag 9F1B with length 04. enable true writes an all-zero value, which is the form
     * checkEmvTagZero reports as true; false writes a non-zero value.
     */
    public void setEmvFlag(ReaderTransport channel, QPOSService.EMVDataOperation operation, boolean enable) {
        String data = "9F1B040000000000";
        if (!enable) {
            data = "9F1B041000000000";
        }

        FrameParser response = performEmvDataOperation(channel, operation, data);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            posService.onEmvOperation(true);
        } else {
            posService.onEmvOperation(false);
        }
    }

    /**
     * Uppercases the caller's hex before sending and uses the 161 variant. Plain success for
     * operations other than list and get is reported through onEmvOperation2 instead of
     * onEmvOperation.
     */
    public void runEmvDataOperationUpper(ReaderTransport channel, QPOSService.EMVDataOperation operation, String data) {
        FrameParser response = performEmvDataOperationAlt(channel, operation, data.toUpperCase());
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            if (operation == QPOSService.EMVDataOperation.AttainList) {
                posService.onEmvData(attainListResult);
            } else if (operation == QPOSService.EMVDataOperation.getEmv) {
                posService.onEmvData(emvData);
            } else {
                posService.onEmvOperation2(true);
            }
        } else {
            posService.onEmvOperation2(false);
        }
    }

    /**
     * Left-pads the hex form of index to four digits, so 26 becomes "1a" and then "001a". Values
     * above 0xFFFF, and negative values, whose toHexString has eight digits, are sent unpadded.
     */
    public void queryDataByIndex(ReaderTransport channel, int index) {
        String hexIndex = Integer.toHexString(index);
        if (hexIndex.length() == 2) {
            hexIndex = "00" + hexIndex;
        } else if (hexIndex.length() == 3) {
            hexIndex = "0" + hexIndex;
        } else if (hexIndex.length() == 1) {
            hexIndex = "000" + hexIndex;
        }

        channel.sendCommand(new CommandFrame(33, 160, 20, ByteUtil.hexToBytes(hexIndex)));
        // The frame carries 20 while the reply wait is 30.
        FrameParser response = channel.receiveResult(30);
        if (!posService.checkReply(response)) return;

        // The whole body is reported on P1 0; any other P1 reports null.
        String result = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
        AppLog.info("rea===" + result);

        if (response.getP1() == 0) {
            posService.onDataByIndex(result);
        } else {
            posService.onDataByIndex(null);
        }
    }

    /**
     * Concatenates the ten fields after "0000" with no lengths or separators added, so each field
     * must already be hex text of the width the reader expects.
     */
    public void writeConfigFields(ReaderTransport channel, String firstField, String secondField, String thirdField, String fourthField, String fifthField, String sixthField, String seventhField, String eighthField, String ninthField, String tenthField) {
        String stagingName = "0000" + firstField + secondField + thirdField + fourthField + fifthField + sixthField + seventhField + eighthField + ninthField + tenthField;
        channel.sendCommand(new CommandFrame(16, 242, 30, ByteUtil.hexToBytes(stagingName)));
        FrameParser response = channel.receiveResult(30);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            posService.onConfigWritten(true);
        } else {
            posService.onConfigWritten(false);
        }
    }

    /**
     * Same block loop as sendFirmwarePackets but with 128-byte blocks. The length must be a
     * multiple of 128; otherwise onError is raised and false is returned. No closing frame is
     * sent, so the caller must send its own.
     */
    protected boolean sendFirmwareBlocks(ReaderTransport channel, byte[] data) {
        int remainingBytes = data.length;
        int totalBytes = data.length;
        byte[] blockData = new byte[128 + 2];

        AppLog.debug("len = " + totalBytes);

        if (totalBytes % 128 == 0) {
            int dataIndex = 0;
            int blockIndex;

            while (remainingBytes > 0) {
                // dataIndex advances by 128 per frame, so block numbers run 0, 8, 16 and so on.
                blockIndex = dataIndex / 16;

                // two-byte block number, high byte first
                if (ByteUtil.intToBytes(blockIndex).length > 1) {
                    blockData[0] = ByteUtil.intToBytes(blockIndex)[0];
                    blockData[1] = ByteUtil.intToBytes(blockIndex)[1];
                } else {
                    blockData[0] = 0;
                    blockData[1] = ByteUtil.intToBytes(blockIndex)[0];
                }

                for (int j = 0; j < 128; ++j) {
                    blockData[j + 2] = data[dataIndex++];
                    --remainingBytes;
                }

                // The frame carries 30 while the reply wait is 10. The first failed checkReply
                // returns false immediately, leaving the rest unsent.
                channel.sendCommand(new CommandFrame(64, 0, 30, blockData));
                FrameParser response = channel.receiveResult(10);
                boolean isSuccess = posService.checkReply(response);
                if (!isSuccess) {
                    return isSuccess;
                }

                AppLog.debug("countSize ======= " + totalBytes);
                AppLog.debug("index ======= " + dataIndex);
            }

            return true;
        } else {
            posService.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }
    }

    /**
     * Sends a fixed block payload through sendFirmwareBlocks, then the caller's data as command
     * 64/17. It returns false if the blocks fail, after reporting UPDATE_FAIL, or if the final
     * checkReply fails. Otherwise it returns true for every P1, even failure codes.
     */
    public boolean updateFirmwareWithKey(ReaderTransport channel, String data, int timeout) {
        // The fixed payload must decode to a multiple of 128 bytes, or sendFirmwareBlocks rejects
        // it.
        char[] hexData = "FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF".toCharArray();

        boolean blockResult = sendFirmwareBlocks(channel, ByteUtil.hexToBytes(String.valueOf(hexData)));
        if (!blockResult) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            return false;
        }

        channel.sendCommand(new CommandFrame(64, 17, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return false;

        AppLog.debug("=======uc.result()=" + response.getP1());

        // Final status P1 0, 1, 3 and 4 map to the four update results; other values produce no
        // callback but still return true.
        if (response.getP1() == 0) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (response.getP1() == 1) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (response.getP1() == 3) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (response.getP1() == 4) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }

        return true;
    }

    /**
     * The request frame carries no payload. On P1 0 the reply holds a value byte at 2, a name
     * length n at 3, the name from 4, then a value length at 4+n followed by the value.
     */
    public void queryReaderInfo(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(17, 80, timeout));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            int resultValue = ByteUtil.bytesToInt(response.copyRange(2, 1));
            int keyNameLen = ByteUtil.bytesToInt(response.copyRange(3, 1));

            // The name is decoded with the platform default charset. With n equal to 5, the value
            // length sits at offset 9 and the value starts at 10.
            String keyName = new String(response.copyRange(4, keyNameLen));
            String keyValue = ByteUtil.bytesToHex(response.copyRange(4 + keyNameLen + 1, ByteUtil.bytesToInt(response.copyRange(4 + keyNameLen, 1))));
            posService.onReaderInfo(resultValue, keyName, keyValue);
        } else if (response.getP1() == 8) {
            posService.onReaderInfo(-1, null, null);
        } else {
            posService.onReaderInfo(-1, null, null);
        }
    }

    /**
     * First key-exchange step, tagged "step" 1. Byte 0 holds the RN1 length L, RN1 follows, then a
     * POSID length at 1+L and the POSID from 2+L. For example, with L equal to 8 the POSID length
     * is at 9 and the POSID starts at 10.
     */
    public void beginKeyExchange(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(22, 224, timeout));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, String> resultTable = new Hashtable<>();
        resultTable.put("step", "1");

        if (response.getP1() == 0) {
            int rn1Len = ByteUtil.bytesToInt(response.copyRange(0, 1));
            String rn1 = ByteUtil.bytesToHex(response.copyRange(1, rn1Len));
            AppLog.info("===========" + rn1);

            String posId = ByteUtil.bytesToHex(response.copyRange(rn1Len + 1 + 1, ByteUtil.bytesToInt(response.copyRange(1 + rn1Len, 1))));
            resultTable.put("RN1", rn1);
            resultTable.put("POSID", posId);
            // A failed step still passes the table, holding only "step", so the listener can tell
            // which stage failed.
            posService.onKeyExchange(true, resultTable);
        } else if (response.getP1() == 8) {
            posService.onKeyExchange(false, resultTable);
        } else {
            posService.onKeyExchange(false, resultTable);
        }
    }

    /**
     * Second step, tagged "step" 2. The reply's byte 0 gives the RN2 length and RN2 follows from
     * byte 1. A failed checkReply returns with no callback.
     */
    public void continueKeyExchange(ReaderTransport channel, String data, int timeout) {
        AppLog.info(data + "--------------------------");
        channel.sendCommand(new CommandFrame(22, 225, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        AppLog.info("---------------------" + ByteUtil.bytesToHex(response.copyRange(0, response.getLength())));
        AppLog.info("---------------------uc.result()==" + response.getP1());

        Hashtable<String, String> resultTable = new Hashtable<>();
        resultTable.put("step", "2");

        if (response.getP1() == 0) {
            String rn2 = ByteUtil.bytesToHex(response.copyRange(1, ByteUtil.bytesToInt(response.copyRange(0, 1))));
            resultTable.put("RN2", rn2);
            posService.onKeyExchange(true, resultTable);
        } else if (response.getP1() == 8) {
            posService.onKeyExchange(false, resultTable);
        } else {
            posService.onKeyExchange(false, resultTable);
        }
    }

    /**
     * Third step, tagged "step" 3. Success and failure carry only the step entry.
     */
    public void completeKeyExchange(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(22, 226, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, String> resultTable = new Hashtable<>();
        resultTable.put("step", "3");

        if (response.getP1() == 0) {
            posService.onKeyExchange(true, resultTable);
        } else if (response.getP1() == 8) {
            posService.onKeyExchange(false, resultTable);
        } else {
            posService.onKeyExchange(false, resultTable);
        }
    }

    /**
     * P1 0 reports the whole body as hex; any other P1 reports null.
     */
    public void queryTerminalSerial(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(17, 32, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            String serial = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            posService.onTerminalSerial(serial);
        } else if (response.getP1() == 8) {
            posService.onTerminalSerial(null);
        } else {
            posService.onTerminalSerial(null);
        }
    }

    /**
     * Sends two frames, 16/240 with workKey and then 16/241 with transferKey. The second is sent
     * only after the first returns P1 0. Any non-zero P1 reports UPDATE_FAIL, while a failed
     * checkReply on either frame stops silently.
     */
    public void updateWorkAndTransferKeys(ReaderTransport channel, byte[] workKey, byte[] transferKey, int timeout) {
        AppLog.debug("start........workKey........");
        channel.sendCommand(new CommandFrame(16, 240, timeout, workKey));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            AppLog.debug("success........workKey........");
            AppLog.debug("start........transferKey........");
            channel.sendCommand(new CommandFrame(16, 241, timeout, transferKey));
            FrameParser response2 = channel.receiveResult(timeout);
            if (!posService.checkReply(response2)) return;

            if (response2.getP1() == 0) {
                AppLog.debug("success........transferKey........");
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            } else if (response2.getP1() == 8) {
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            } else {
                posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        } else if (response.getP1() == 8) {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else {
            posService.onUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    public void updateMasterKey(ReaderTransport channel, String data, int timeout) {
        // Reads the key type from hex characters 6 and 7 of data, which is the fourth byte, so
        // data must be at least eight hex characters long. For example, a fourth byte of 01 gives
        // type 1.
        int keyType = ByteUtil.bytesToInt(ByteUtil.hexToBytes(data.substring(6, 8)));
        AppLog.debug("typetypetypetypetypetypetypetypetyeptyep====" + keyType);
        channel.sendCommand(new CommandFrame(16, 227, timeout, ByteUtil.hexToBytes(data)));

        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable resultTable = new Hashtable();
        // The step sent to the listener is the key type in decimal, so type 1 gives "1".
        resultTable.put("step", keyType + "");

        if (response.getP1() == 0) {
            // Only type 1 reads a 16-byte random value from the start of the reply; other types
            // send an empty "random".
            if (keyType == 1) {
                String random = ByteUtil.bytesToHex(response.copyRange(0, 16));
                AppLog.debug("randomrandomrandomrandomrandom=======" + random);
                resultTable.put("random", random);
            } else {
                resultTable.put("random", "");
            }
            AppLog.debug("esc.onUpdateMasterKeyResult(true,resultTable);");
            posService.onKeyExchange(true, resultTable);
        } else if (response.getP1() == 8) {
            posService.onKeyExchange(false, resultTable);
        } else {
            posService.onKeyExchange(false, resultTable);
        }
    }

    public void sendRawCommand(ReaderTransport channel, String data, int timeout) {
        // Sends the caller's hex as command 33/16. Nothing is reported on success.
        channel.sendCommand(new CommandFrame(33, 16, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        posService.checkReply(response); // only the error check runs; the response is not used
    }

    /**
     * Reports only a success flag. The table passed to onDeviceSetting is always empty.
     */
    public void queryDeviceState(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(33, 0, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, Object> resultTable = new Hashtable<>();
        if (response.getP1() == 0) {
            posService.onDeviceSetting(true, resultTable);
        } else if (response.getP1() == 8) {
            posService.onDeviceSetting(false, resultTable);
        } else {
            posService.onDeviceSetting(false, resultTable);
        }
    }

    /**
     * Same reporting as queryDeviceState but with sub-code 64.
     */
    public void queryDeviceFlags(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(33, 64, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, Object> resultTable = new Hashtable<>();
        if (response.getP1() == 0) {
            posService.onDeviceSetting(true, resultTable);
        } else if (response.getP1() == 8) {
            posService.onDeviceSetting(false, resultTable);
        } else {
            posService.onDeviceSetting(false, resultTable);
        }
    }

    /**
     * On P1 0 the body is decoded as text with the default charset, not as hex. Any other P1
     * reports false with "00".
     */
    public void queryTerminalData(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(22, 240, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            String resultData = new String(response.copyRange(0, response.getLength()));
            posService.onTerminalData(true, resultData);
        } else if (response.getP1() == 8) {
            posService.onTerminalData(false, "00");
        } else {
            posService.onTerminalData(false, "00");
        }
    }

    /**
     * Command 34/0, reported the same way as queryDeviceState.
     */
    public void queryTerminalOption(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(34, 0, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, Object> resultTable = new Hashtable<>();
        if (response.getP1() == 0) {
            posService.onDeviceSetting(true, resultTable);
        } else if (response.getP1() == 8) {
            posService.onDeviceSetting(false, resultTable);
        } else {
            posService.onDeviceSetting(false, resultTable);
        }
    }

    /**
     * Sends 33/64 with data1 and, only if that reply has P1 0, sends 33/0 with data2.
     * onDeviceSetting(true) is reported only when both replies carry P1 0. A failed checkReply on
     * either frame stops with no callback.
     */
    public void updateTwoStage(ReaderTransport channel, String data1, String data2, int timeout) {
        channel.sendCommand(new CommandFrame(33, 64, timeout, ByteUtil.hexToBytes(data1)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, Object> resultTable = new Hashtable<>();
        if (response.getP1() == 0) {
            channel.sendCommand(new CommandFrame(33, 0, timeout, ByteUtil.hexToBytes(data2)));
            FrameParser response2 = channel.receiveResult(timeout);
            if (!posService.checkReply(response2)) return;

            if (response2.getP1() == 0) {
                posService.onDeviceSetting(true, resultTable);
            } else if (response.getP1() == 8) {
                posService.onDeviceSetting(false, resultTable);
            } else {
                posService.onDeviceSetting(false, resultTable);
            }
        } else if (response.getP1() == 8) {
            posService.onDeviceSetting(false, resultTable);
        } else {
            posService.onDeviceSetting(false, resultTable);
        }
    }

    /**
     * Command without payload. On P1 0 it decodes three length-prefixed tracks; any other P1
     * reports BAD_SWIPE with an empty table.
     */
    public void readTrackData(ReaderTransport channel, int timeout) {
        channel.sendCommand(new CommandFrame(16, 48, timeout));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, String> trackData = new Hashtable<>();
        if (response.getP1() == 0) {
            // Byte 0 is reported as "type" in decimal, while "formatID" is always "FF".
            int formatId = ByteUtil.bytesToInt(response.copyRange(0, 1));
            int startIndex = 2;

            // each track is a one-byte length followed by its data
            int track1Len = ByteUtil.bytesToInt(response.copyRange(1, 1));
            byte[] encTrack1Bytes = response.copyRange(startIndex, track1Len);
            // Track bytes are turned into text with the platform default charset.
            String encTrack1 = new String(encTrack1Bytes);
            // startIndex always points one past the next length byte. For track lengths 10 and 20:
            // track 1 is 2..11, track 2's length is at 12 and its data at 13..32, and track 3's
            // length is at 33.
            startIndex += (1 + track1Len);

            int track2Len = ByteUtil.bytesToInt(response.copyRange(startIndex - 1, 1));
            byte[] encTrack2Bytes = response.copyRange(startIndex, track2Len);
            String encTrack2 = new String(encTrack2Bytes);
            startIndex += (1 + track2Len);

            int track3Len = ByteUtil.bytesToInt(response.copyRange(startIndex - 1, 1));
            byte[] encTrack3Bytes = response.copyRange(startIndex, track3Len);
            String encTrack3 = new String(encTrack3Bytes);

            trackData.put("formatID", "FF");
            trackData.put("type", formatId + "");
            trackData.put("formatID", "FF");
            trackData.put("encTrack1", encTrack1);
            trackData.put("encTrack2", encTrack2);
            trackData.put("encTrack3", encTrack3);
            posService.onDoTradeResult(QPOSService.DoTradeResult.MCR, trackData);
        } else if (response.getP1() == 8) {
            posService.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, trackData);
        } else {
            posService.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, trackData);
        }
    }

    /**
     * Sends data in frames with command 17/19. Each payload is "0000", the low byte of firstValue,
     * the low byte of secondValue, a last-frame flag, a body length, any chained bytes, then the
     * chunk. Only the final frame's reply reaches onLongData with content.
     */
    public void sendLongData(ReaderTransport channel, int firstValue, int secondValue, int thirdValue, String data, int timeout) {
        byte[] byteData = ByteUtil.hexToBytes(data);
        int totalLength = byteData.length;
        String configDetail = "";
        int dataIndex = 0;
        FrameParser response;

        // data is sent in chunks of 320 bytes; each reply carries 8 bytes chained into the next chunk
        while (true) {
            int remainingBytes = totalLength - dataIndex;

            // The final frame is chosen once chained bytes plus remaining data fit in 320. For 700
            // bytes: frame 1 sends 320, frame 2 sends 8 chained bytes plus 320, and frame 3 sends
            // 8 plus the last 60, giving a body length of 68. Empty data sends one final frame
            // with a zero-length chunk.
            if (configDetail.length() / 2 + remainingBytes <= 320) {
                byte[] chunk = new byte[remainingBytes];
                System.arraycopy(byteData, dataIndex, chunk, 0, remainingBytes);

                String finalConfig = "0000" + ByteUtil.bytesToHex(new byte[]{(byte) firstValue});
                finalConfig = finalConfig + ByteUtil.bytesToHex(new byte[]{(byte) secondValue});
                // Flag 1 marks the final frame; intermediate frames use 0.
                finalConfig = finalConfig + ByteUtil.bytesToHex(new byte[]{1});
                finalConfig = finalConfig + ByteUtil.bytesToHex(ByteUtil.lengthToBytes(remainingBytes + configDetail.length() / 2));
                finalConfig = finalConfig + configDetail;
                finalConfig = finalConfig + ByteUtil.bytesToHex(chunk);

                channel.sendCommand(new CommandFrame(17, 19, timeout, ByteUtil.hexToBytes(finalConfig)));
                response = channel.receiveResult(timeout);
                AppLog.debug("---------send:" + finalConfig + "-----------------------------------");

                boolean success = posService.checkReply(response);
                if (success) {
                    if (response.getP1() == 0) {
                        String result = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
                        AppLog.debug(dataIndex + "~" + ((dataIndex + totalLength) - dataIndex - 1) + "------result:====" + result);
                        posService.onLongData(result);
                    } else if (response.getP1() == 8) {
                        posService.onLongData(null);
                    } else {
                        posService.onLongData(null);
                    }
                }
                return;
            }

            byte[] chunk = new byte[320];
            System.arraycopy(byteData, dataIndex, chunk, 0, 320);

            String finalConfig = "0000" + ByteUtil.bytesToHex(new byte[]{(byte) firstValue});
            finalConfig = finalConfig + ByteUtil.bytesToHex(new byte[]{(byte) secondValue});
            finalConfig = finalConfig + ByteUtil.bytesToHex(new byte[]{0});
            // Intermediate bodies are 320 data bytes plus the chained bytes, so 328 once chaining
            // starts.
            finalConfig = finalConfig + ByteUtil.bytesToHex(ByteUtil.lengthToBytes(configDetail.length() / 2 + 320));
            finalConfig = finalConfig + configDetail;
            finalConfig = finalConfig + ByteUtil.bytesToHex(chunk);

            channel.sendCommand(new CommandFrame(17, 19, timeout, ByteUtil.hexToBytes(finalConfig)));
            response = channel.receiveResult(timeout);
            AppLog.debug("---------send:" + finalConfig + "-----------------------------------");

            boolean success = posService.checkReply(response);
            if (!success) {
                return;
            }
            // A non-zero P1 on an intermediate frame ends the loop and reports null. A failed
            // checkReply returns with no callback.
            if (response.getP1() != 0) {
                break;
            }

            // The first 8 reply bytes are sent ahead of the next chunk.
            configDetail = ByteUtil.bytesToHex(response.copyRange(0, 8));
            dataIndex += 320;
            AppLog.debug(dataIndex - 64 + "~" + (dataIndex - 1) + "-------------result:====" + configDetail);
        }

        if (response.getP1() == 8) {
            posService.onLongData(null);
            AppLog.error(dataIndex + "-------------indexindexindexindex=================================");
        } else {
            posService.onLongData(null);
            AppLog.error(dataIndex + "-------------indexindexindexindex=================================");
        }
    }

    /**
     * P1 0 reports the body as hex; any other P1 reports false with an empty string.
     */
    public void queryTerminalString(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(23, 64, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            String result = ByteUtil.bytesToHex(response.copyRange(0, response.getLength()));
            posService.onTerminalString(true, result);
        } else if (response.getP1() == 8) {
            posService.onTerminalString(false, "");
        } else {
            posService.onTerminalString(false, "");
        }
    }

    /**
     * P1 0 reports true; any other P1 reports false.
     */
    public void setTerminalSwitch(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(23, 80, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            posService.onTerminalSwitch(true);
        } else if (response.getP1() == 8) {
            posService.onTerminalSwitch(false);
        } else {
            posService.onTerminalSwitch(false);
        }
    }

    public void queryPinStatus(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(23, 48, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            // Reports true only when the first reply byte's hex equals "0E". That matches only if
            // bytesToHex yields uppercase text.
            String statusValue = ByteUtil.bytesToHex(response.copyRange(0, 1));
            if (statusValue.equals("0E")) {
                posService.onPinStatus(true);
            } else {
                posService.onPinStatus(false);
            }
        } else if (response.getP1() == 8) {
            posService.onPinStatus(false);
        } else {
            posService.onPinStatus(false);
        }
    }

    /**
     * On P1 0 the reply holds the KSN length k at byte 4, the KSN from byte 5, the PIN block
     * length at 5+k, and the block from 6+k. For example, with k equal to 10 the block length is
     * at 15 and the block starts at 16.
     */
    public void readPinBlock(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(16, 113, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        Hashtable<String, String> resultTable = new Hashtable<>();
        if (response.getP1() == 0) {
            ByteUtil.bytesToInt(response.copyRange(2, 2));
            // byteAt returns a signed Java byte, so a length byte of 0x80 or above becomes
            // negative.
            byte pinKsnLen = response.byteAt(4);

            String pinKsn = ByteUtil.bytesToHex(response.copyRange(5, pinKsnLen));
            String pinBlock = ByteUtil.bytesToHex(response.copyRange(5 + pinKsnLen + 1, response.byteAt(5 + pinKsnLen)));
            resultTable.put("pinKsn", pinKsn);
            resultTable.put("pinBlock", pinBlock);
            posService.onPinBlock(resultTable);
        } else if (response.getP1() == 8) {
            posService.onPinBlock((Hashtable<String, String>) null);
        } else {
            posService.onPinBlock((Hashtable<String, String>) null);
        }
    }

    /**
     * On P1 0, byte 2 gives the length and the data starts at byte 3; the signed-byte widening
     * applies to that length too. Any other P1 reports false with null.
     */
    public void queryEncryptedData(ReaderTransport channel, String data, int timeout) {
        channel.sendCommand(new CommandFrame(16, 192, timeout, ByteUtil.hexToBytes(data)));
        FrameParser response = channel.receiveResult(timeout);
        if (!posService.checkReply(response)) return;

        if (response.getP1() == 0) {
            int encryptedDataLen = response.byteAt(2);
            String encryptedData = ByteUtil.bytesToHex(response.copyRange(3, encryptedDataLen));
            posService.onEncryptedData(true, encryptedData);
        } else {
            posService.onEncryptedData(false, null);
        }
    }
}
