/*
 * Drives a card reader over a byte stream: each request is an int array frame written one value at
 * a time to output, and replies are taken from the shared MsrFrameBuffer, which is filled
 * elsewhere. Frames built here share one layout: three 0x68 values, a sequence value at index 3,
 * payload length low and high at 4 and 5, 0x68, a command code at 7, the payload, then 0xb5 0x16.
 * sendCommandFrame stamps the sequence, writes the frame and polls the buffer for the reply, and
 * the command methods route through it. Timeouts come from second-of-minute marks kept in shared
 * fields.
 */
package unnamed;

import android.os.Build;
import android.text.format.Time;

import java.io.IOException;
import java.io.OutputStream;

public class CardController {
    /**
     * Shared reply buffer: each send stores its sequence in parsedCount, then searches with
     * findFrame and takes the match with extractFrame.
     */
    MsrFrameBuffer reader;
    OutputStream output;
    final String TAG = "cardserver";
    /**
     * One Time object reused by both timers; each check calls setToNow and reads only its second
     * field.
     */
    Time clock = new Time();
    /**
     * Second-of-minute when the current request began, set by markStart on every send.
     */
    int startSecond;
    /**
     * Kept apart from startSecond so the 10-second window in waitForCard is not restarted by the
     * markStart inside each checkCard round trip.
     */
    int waitStartSecond;

    /**
     * Next sequence value; starts at 0x10, grows by one per send and is masked to its low 8 bits
     * when stamped, so the wire value wraps after 0xff.
     */
    int frameSeq = 0x10;
    /**
     * Sequence used by the last card-inserted query, set in checkCardInserted and searched for by
     * readMsrTrack with code 0x52.
     */
    int blockIndex = 0x10;
    /**
     * Reply timeout in whole seconds for sendCommandFrame and sendFrameAndReceive.
     */
    private final int shortTimeout = 5;
    private final int retryLimit = 2;
    /**
     * Count of exchangeApdu calls.
     */
    int commandCount = 0;

    public CardController(MsrFrameBuffer reader, OutputStream output) {
        this.output = output;
        this.reader = reader;
    }

    /**
     * Writes the ACTIVATE bytes with no sequence and no wait, pauses 100 ms, then sends a fixed
     * frame with command code 0x58 whose index 3 is overwritten by the sequence. Each reply value
     * becomes one char of the result, so a timeout yields three NUL chars.
     */
    public String initCard(int[] data, int i) {
        writeRaw(Commands.ACTIVATE);
        int k[] =
                {0x68, 0x68, 0x68, 0, 2, 0, 0x68, 0x58, 4, 254, 0x11, 0x16};
        sleep(100);
        int[] cardState = sendCommandFrame(k);
        DebugLog.logInfo("cardState.length:" + cardState.length + "  ");
        StringBuilder sbr = new StringBuilder();
        for (int m : cardState) {
            sbr.append(String.format("%c", (char) m));
        }
        DebugLog.logDebug(TAG, "CardControlInit = " + sbr.toString());
        return sbr.toString();
    }

    /**
     * @param prepare 选择发送的检测命令
     * @return 设备应答 0x33 时为 true
     */
    public boolean checkCard(boolean prepare) {

        int[] cardState;
        if (prepare == true) {
            cardState = sendCommandFrame(Commands.CHECK_CARD_PREPARED);
        } else {
            cardState = sendCommandFrame(Commands.CHECK_CARD);
        }
        // A timed-out send returns three zeros, so a timeout reads as false here.
        if (cardState[0] == 0x33) {
            return true;
        } else
            return false;

    }

    /**
     * Goes through sendFrameAndReceive, which also stops waiting once the reader reports capturing
     * and does not call onFrameStart on timeout.
     */
    public int[] getCardData() {
        return sendFrameAndReceive(Commands.CARD_DATA);
    }

    public int[] getCardStatus() {
        return sendCommandFrame(Commands.CARD_STATUS);
    }


    public boolean checkCardInserted() {
        int[] cardState;
        // Records the sequence this query is about to use so readMsrTrack can later look for the
        // swipe reply tagged with it.
        blockIndex = frameSeq;
        cardState = sendCommandFrame(Commands.CARD_INSERTED);

        // Inserted when the first reply value equals the request's own ninth value;
        // sendCommandFrame only rewrites index 3, so index 8 keeps the constant's value.
        if (cardState[0] == Commands.CARD_INSERTED[8]) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Waits for a 0x52 reply tagged with the sequence of the most recent send, since every send
     * stores that value in reader.parsedCount.
     */
    public int[] readMsrData() {
        return waitMsrData(reader.parsedCount);

    }

    /**
     * Checks once, without waiting, for a 0x52 reply tagged with blockIndex and returns an empty
     * array when none is there yet.
     */
    public int[] readMsrTrack() {
        int[] track = new int[0];
        if (reader.findFrame(blockIndex, 0x52) > 0) {
            track = reader.extractFrame();
            if (track.length < 1) {
                DebugLog.logDebug(TAG, "msr proc err ");
                return track;
            }
        }
        return track;
    }

    /**
     * The reply is discarded; the result is true even after a timeout.
     */
    public boolean activateCard() {
        sendCommandFrame(Commands.ACTIVATE);
        return true;
    }

    /**
     * Polls checkCard(false) with a 5 ms pause until it reports 0x33, returning false once the
     * wait mark is more than 10 seconds old; a checkCard that times out takes over 5 seconds
     * itself, so the whole wait can run past 10 seconds.
     */
    public boolean waitForCard() {
        markWait();
        while (true) {
            if (checkCardRemoved()) break;

            sleep(5);

            // 最长等待 10 秒
            if (hasWaitElapsed(10)) {
                DebugLog.logInfo("quck", "time is over -wait card");

                return false;
            }
        }
        return true;
    }


    /**
     * A good reply starts with 0x02 and has more than one value; that status value is stripped, so
     * a 5-value reply gives a 4-value array. Anything else, including the three zeros of a
     * timeout, gives an empty array.
     */
    public int[] resetCard() {
        int[] response = sendCommandFrame(Commands.RESET_CARD);
        if (response[0] == 0x02 && response.length != 1) {
            int[] atr = new int[response.length - 1];
            System.arraycopy(response, 1, atr, 0, atr.length);
            return atr;
        } else {
            DebugLog.logInfo(TAG, "card reset fail");
            return new int[0];
        }
    }

    /**
     * Wraps the APDU with command code 0x55: 8 header values, the APDU, then 0xb5 0x16, so a
     * 5-byte APDU gives a 15-value frame. Only the low byte of the APDU length goes into index 4;
     * index 5 stays 0.
     */
    public int[] transceive(int[] apduCommand) {
        int[] request = {0x68, 0x68, 0x68, 0, 0x05, 0, 0x68, 0x55, 0, 0x84, 0, 0, 0x08, 0xb5, 0x16};
        int[] frame = new int[request.length - 5 + apduCommand.length];
        System.arraycopy(request, 0, frame, 0, 8);
        frame[4] = apduCommand.length & 0xff;
        System.arraycopy(apduCommand, 0, frame, 8, apduCommand.length);
        frame[frame.length - 1] = 0x16;
        frame[frame.length - 2] = 0xb5;

        return sendCommandFrame(frame);
    }

    public boolean checkCardRemoved() {
        return checkCard(false);
    }

    /**
     * Logs the APDU and the reply as hex, then pauses 500 ms after every exchange before
     * returning.
     */
    public int[] exchangeApdu(int[] apduCommand) {
        commandCount++;
        DebugLog.logSend(TAG, "send:{" + formatHex(apduCommand) + "}");
        int[] result = transceive(apduCommand);
        DebugLog.logReceive(TAG, "rec:{" + formatHex(result) + "}");
        sleep(500);

        return result;
    }


    /**
     * Each value is written as a comma and two hex digits, so {0x0a, 0xff} becomes ,0a,ff with a
     * leading comma.
     */
    private StringBuilder formatHex(int... bytes) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format(",%02x", bytes[i]));
        }
        return sb;
    }

    /**
     * [key_download_sub description] 分段下载密钥
     *
     * @param block   [每次下载密钥的块编号]
     * @param pby_Buf [密钥数据的缓冲区]
     * @param key_len [密钥长度,最大 32BYTE]
     * @return 下载失败时为 false
     */
    public boolean downloadKey(int block, int[] pby_Buf, int key_len) //分段下载密钥 cmd=0x57
    {

        int[] temp_Buf = null;
        int[] temp_RBuf = null;
        int[] request = {0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x57, 0x00, 0x84, 0x00, 0x00,
                0x08, 0xb5, 0x16};
        // Each block is 32 bytes, so block 3 maps to address 96, sent as 0x60 then 0x00.
        int addr = block * 32;
        // Block 0, addresses above 4096 and keys longer than 32 bytes are rejected before anything
        // is sent; block 128, address 4096, still passes.
        if ((addr > (4 * 1024)) || (key_len > 32) || (addr == 0)) {
            DebugLog.logInfo("key_download :if(addr>(4*1024)  || (key_len > 24))" + key_len + "," + pby_Buf.length);
            return false;
        }
        // Payload is the 4-value address and length header followed by the key; pby_Buf must hold
        // at least key_len values or the copy throws.
        temp_Buf = new int[4 + key_len];
        temp_Buf[0] = (addr) & 0x00FF; //低字节
        temp_Buf[1] = (addr >> 8) & 0x00FF; //高字节
        temp_Buf[2] = (key_len) & 0x00FF; //低字节
        temp_Buf[3] = 0x0000; //高字节
        System.arraycopy(pby_Buf, 0, temp_Buf, 4, key_len); // copy the key to the temp key buffer
        // Frame is 8 header values, the payload and the 2-value tail, so a 16-byte key makes a
        // 30-value frame with 20 at index 4 and command code 0x57.
        temp_RBuf = new int[request.length - 5 + temp_Buf.length];
        System.arraycopy(request, 0, temp_RBuf, 0, 8);
        temp_RBuf[4] = ((temp_Buf.length) & 0xff);
        System.arraycopy(temp_Buf, 0, temp_RBuf, 8, temp_Buf.length);
        temp_RBuf[temp_RBuf.length - 1] = 0x16;
        temp_RBuf[temp_RBuf.length - 2] = 0xb5;
        int[] resulte = sendCommandFrame(temp_RBuf);
        // Only a 3-value reply starting with 0 counts as failure, which is also what a timed-out
        // send returns.
        if ((resulte.length == 3) && (resulte[0] == 0)) {
            DebugLog.logDebug("  key_download fail:" + resulte.length);
            return false;
        } else
            return true;

    }


    /**
     * [key_download_sub description] 分段下载密钥
     *
     * @param block   [块编号]
     * @param pby_Buf [密钥数据的缓冲区]
     * @param key_len [密钥长度]
     * @return 设备响应
     */
    private int[] sendKeyBlock(int block, int[] pby_Buf, int key_len) //分段下载密钥 cmd=0x56
    {

        int[] temp_Buf = null;
        int[] temp_RBuf = null;
        int[] request = {0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x56, 0x00, 0x84, 0x00, 0x00,
                0x08, 0xb5, 0x16};
        int addr = block * 32;

        if ((addr > (4 * 1024)) || (key_len > 32))
        {
            DebugLog.logInfo("key_download:if(addr>(4*1024)  || (key_len > 24))");
        }
        temp_Buf = new int[4 + key_len];

        for (int i = 0; i < temp_Buf.length; i++)
            temp_Buf[i] = 0;
        temp_Buf[0] = (addr) & 0x00FF; //块地址 低字节
        temp_Buf[1] = (addr >> 8) & 0x00FF; //高字节
        temp_Buf[2] = (key_len) & 0x00FF; //低字节
        temp_Buf[3] = (key_len & 0XFF00) >> 8; //高字节
        // Length goes in as two values, low at index 4 and high at 5: a 32-byte key gives a
        // 36-value payload, so 0x24 then 0x00.
        int resultLength = temp_Buf.length + request.length - 5;
        temp_RBuf = new int[resultLength];
        request[4] = ((temp_Buf.length) & 0xff);
        request[5] = (((temp_Buf.length) & 0xff00) >> 8);
        System.arraycopy(request, 0, temp_RBuf, 0, 8);
        System.arraycopy(temp_Buf, 0, temp_RBuf, 8, temp_Buf.length);
        temp_RBuf[resultLength - 1] = 0x16;
        temp_RBuf[resultLength - 2] = 0xb5;
        int[] resulte = sendCommandFrame(temp_RBuf);
        return resulte;
    }

    /**
     * [key_upload description] 上传密钥
     *
     * @param block      [每次上传密钥的块编号]
     * @param key_p_data [密钥数据的缓冲区,接收缓冲区]
     * @param key_len    [密钥数据长度]
     * @return 设备响应
     */
    public int[] uploadKey(int block, int[] key_p_data, int key_len) {
        int[] temp_Buf = null;
        int[] temp_RBuf = null;

        int[] APDU_REAL = {0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x56, 0x00, 0x84, 0x00, 0x00,
                0x08, 0xb5, 0x16};

        int addr = 0;
        addr = block * 32;
        if ((addr > (4 * 1024)) || (key_len > 24)) {
            DebugLog.logInfo("key_upload_sub (addr>(4*1024)  || (key_len > 24))" + key_len);

        }
        // Only the 4-value header is sent, address low and high then key_len low and high; block 2
        // with key_len 16 gives 0x40, 0x00, 0x10, 0x00.
        temp_Buf = new int[4]; //取前面的4个
        for (int i = 0; i < temp_Buf.length; i++)
            temp_Buf[i] = 0;

        //占位四个字节
        temp_Buf[0] = (addr) & 0x00FF; //块地址 低字节
        //assign the length & offset to the buffer
        temp_Buf[1] = (addr >> 8) & 0x00FF; // high byte
        temp_Buf[2] = (key_len) & 0x00FF; // low byte
        temp_Buf[3] = (key_len & 0XFF00) >> 8; //high byte


        // Payload length is fixed at 4, so the frame is 14 values with 4 at index 4 and command
        // code 0x56.
        int ResultLenLen = 4;
        int resultLength = ResultLenLen + APDU_REAL.length - 5;
        temp_RBuf = new int[ResultLenLen + APDU_REAL.length - 5];
        APDU_REAL[4] = ((ResultLenLen) & 0xff);
        APDU_REAL[5] = (((ResultLenLen) & 0xff00) >> 8);
        System.arraycopy(APDU_REAL, 0, temp_RBuf, 0, 8);
        System.arraycopy(temp_Buf, 0, temp_RBuf, 8, temp_Buf.length);
        temp_RBuf[resultLength - 1] = 0x16;
        temp_RBuf[resultLength - 2] = 0xb5;
        int[] resulte = sendCommandFrame(temp_RBuf);
        return resulte;
    }

    /**
     * 发送数据包 返回
     *
     * @param data
     * @return
     */
    public int[] sendCommand(int[] data) {
        int[] response;

        // Writes into the shared static Commands.PDU_HEADER, which every later user of that array
        // sees; the frame actually sent is data itself.
        Commands.PDU_HEADER[4] = data.length;
        response = sendCommandFrame(data);

        // An empty extracted reply comes back as a fresh empty array; a timeout still returns the
        // three-zero array.
        if (response.length != 0) {
            return response;
        }
        return new int[0];
    }


    /**
     * Same send path as sendCommandFrame, but the wait also ends, with three zeros, once
     * reader.getCapturing() is true, and a timeout leaves the reader untouched. Being
     * synchronized, it cannot interleave its writes and sequence updates with the other
     * synchronized methods on this object.
     */
    private synchronized int[] sendFrameAndReceive(int... frame) {
        //写入指令等待响应
        int[] response = new int[3];
        markStart();
        StringBuilder sb = new StringBuilder();
        try {
            //设置包序列,请求包序列
            int seq = frameSeq;
            frame[3] = seq & 0xff;
            reader.parsedCount = seq & 0xff;
            frameSeq++;

            for (int i = 0; i < frame.length; i++) {
                output.write(frame[i]);
                sb.append(" " + Integer.toHexString(frame[i]));
            }
            DebugLog.logVerbose(TAG, "tamp send = " + sb.toString());

            //如果未超时 or 未接收到帧头 or 未缓存完成
            while ((reader.findFrame(reader.parsedCount & 0xff, frame[7]) <= 0)) {
                if (!hasElapsed(shortTimeout) && !reader.getCapturing()) {
                    sleep(50);
                } else {
                    return response;
                }
            } //end of while

            response = reader.extractFrame();
            DebugLog.logVerbose(TAG, "tamp  get frame ");

            reader.onFrameEnd();
            return response;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Returns the extracted reply, or a new three-zero array on timeout or IOException.
     */
    private synchronized int[] sendCommandFrame(int... frame) {
        //写入指令等待响应
        int[] response = new int[3];
        markStart();
        StringBuilder sb = new StringBuilder();
        try {
            //设置包序列,请求包序列
            int seq = frameSeq;
            // Passing an existing array to these varargs methods hands over that same array, so
            // index 3 of a caller's frame, shared constants included, is overwritten with the
            // sequence.
            frame[3] = seq & 0xff;
            // parsedCount tells the reply buffer, and later readMsrData, which sequence this
            // request used.
            reader.parsedCount = seq & 0xff;
            frameSeq++;

            for (int i = 0; i < frame.length; i++) {
                // OutputStream.write keeps only the low 8 bits of each int.
                output.write(frame[i]);
                sb.append(" " + Integer.toHexString(frame[i]));
            }
            DebugLog.logInfo(TAG, "command send = " + sb.toString());

            //如果未超时 or 未接收到帧头 or 未缓存完成
            while ((reader.findFrame(reader.parsedCount & 0xff, frame[7]) <= 0)) {
                // Replies are matched on the sequence and the command code at index 7; the check
                // repeats every 50 ms until the second counter has moved on by more than
                // shortTimeout.
                if (!hasElapsed(shortTimeout)) {
                    sleep(50);
                } else {
                    DebugLog.logInfo(TAG, "798 over time ");
                    // On timeout the reader gets onFrameStart before the three-zero array is
                    // returned; on success onFrameEnd follows the extraction instead.
                    reader.onFrameStart();
                    return response;
                }
            } //end of while

            response = reader.extractFrame();
            DebugLog.logDebug(TAG, "command  =  get frame " + response.length);

            reader.onFrameEnd();
            return response;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Sends nothing: waits for a 0x52 reply tagged with the given sequence, checking every 31 ms
     * until the second counter has moved on by more than 15, and returns an empty array on
     * timeout.
     */
    private synchronized int[] waitMsrData(int parsedCount) {
        //刷卡数据
        int[] response = new int[0];
        markStart();
        while ((reader.findFrame(parsedCount, 0x52) <= 0)) {
            if (!hasElapsed(15)) {
                sleep(31);
            } else {
                DebugLog.logInfo(TAG, "command  = TimeIsOver(30");
                return response;
            }
        } //end of while
        response = reader.extractFrame();
        if (response.length < 1) {
            DebugLog.logDebug(TAG, "msr proc err ");
            return response;
        }

        return response;
    }

    /**
     * Writes the frame unchanged, with no sequence stamp and no wait; the returned three-zero
     * array carries no reply data.
     */
    private int[] writeRaw(int... frame) {
        int[] response = new int[3];
        try {
            for (int i = 0; i < frame.length; i++) {
                output.write(frame[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    void markStart() {
        clock.setToNow();
        startSecond = clock.second;
    }

    /**
     * Compares second-of-minute values, adding 60 when the minute rolled over: start 58 and now 3
     * gives 63 - 58 = 5, not yet over a base of 5. Only spans under a minute are told apart.
     */
    boolean hasElapsed(int base) {
        clock.setToNow();
        int s = clock.second;
        if (s < startSecond) {
            s += 0x3c;
        }

        return s - startSecond > base;
    }

    void markWait() {
        clock.setToNow();
        waitStartSecond = clock.second;
    }

    /**
     * Same rollover rule as hasElapsed, measured from the waitForCard mark.
     */
    boolean hasWaitElapsed(int base) {
        clock.setToNow();
        int s = clock.second;
        if (s < waitStartSecond) {
            s += 0x3c;
        }

        return s - waitStartSecond > base;
    }

    /**
     * An interruption is printed and swallowed; Thread.sleep clears the interrupt flag when it
     * throws, so the interrupt is not passed on.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // SN号处理--------------------
    public String getSerialNumber() {
        // Build.SERIAL is used when present; an empty value or unknown in any letter case falls
        // back to a fixed string.
        String sn = Build.SERIAL;
        if (sn.isEmpty() || sn.equalsIgnoreCase("unknown")) {
            DebugLog.logInfo("tesqt", "SecureGet_SN isEmpty()");
            sn = "hdx5567891234560";
        }
        return sn;
    }

    /***
     * 加密模块
     * @param decType 算法类型
     * @param decryptMod 模式, 0 时需要 8 字节的 key
     * @param decryptKey 加密key
     * @param inputData 加密数据
     * @return 设备返回的数据
     */
    public byte[] secureEncrypt(int decType, int decryptMod, byte[] decryptKey, byte[] inputData) {
        // Payload is a direction value (1 here, 0 in secureDecrypt), the input length, the
        // algorithm type, the input and, in mode 0, the 8-byte key. Mode 0 goes out with command
        // code 0x60 and any other mode with 0x59, so 16 input bytes with a key make a 27-value
        // payload.
        int headerLength = 3 + inputData.length;
        // In mode 0 a null, empty or non-8-byte key returns an empty array without sending.
        if (decryptMod == 0) {
            if (decryptKey == null)
                return new byte[0];
            if (decryptKey.length == 0)
                return new byte[0];
            if (decryptKey.length != 8)
                return new byte[0];

            int[] commandData = null;

            commandData = new int[headerLength + decryptKey.length];
            commandData[0] = 0x01;
            commandData[1] = inputData.length;
            commandData[2] = decType;
            System.arraycopy(toUnsignedInts(inputData), 0, commandData, 3, inputData.length);
            System.arraycopy(toUnsignedInts(decryptKey), 0, commandData, 3 + inputData.length, decryptKey.length);

            int[] result = sendCommandFrame(buildFrame(commandData, 0x60));

            // Reply values are cut to bytes; a timeout comes back as three zero bytes.
            return toBytes(result);
        } else {
            int[] commandData = null;
            commandData = new int[headerLength];
            commandData[0] = 0x01;
            commandData[1] = inputData.length;
            commandData[2] = decType;
            System.arraycopy(toUnsignedInts(inputData), 0, commandData, 3, inputData.length);

            int[] result = sendCommandFrame(buildFrame(commandData, 0x59));

            return toBytes(result);
        }
    }

    /***
     * 解密模块
     * @param decType 算法类型
     * @param decryptMod 模式, 0 时需要 8 字节的 key
     * @param decryptKey 加密key
     * @param inputData 加密数据
     * @return 设备返回的数据
     */
    public byte[] secureDecrypt(int decType, int decryptMod, byte[] decryptKey, byte[] inputData) {
        // Builds the same payload as secureEncrypt except for 0x00 as its first value; key checks,
        // modes and command codes match.
        int headerLength = 3 + inputData.length;
        if (decryptMod == 0) {

            if (decryptKey == null)
                return new byte[0];
            if (decryptKey.length == 0)
                return new byte[0];
            if (decryptKey.length != 8)
                return new byte[0];
            int[] commandData = null;
            commandData = new int[headerLength + decryptKey.length];
            commandData[0] = 0x00;
            commandData[1] = inputData.length;
            commandData[2] = decType;
            System.arraycopy(toUnsignedInts(inputData), 0, commandData, 3, inputData.length);
            System.arraycopy(toUnsignedInts(decryptKey), 0, commandData, 3 + inputData.length, decryptKey.length);

            int[] result = sendCommandFrame(buildFrame(commandData, 0x60));

            return toBytes(result);

        } else {
            int[] commandData = null;
            commandData = new int[headerLength];
            commandData[0] = 0x00;
            commandData[1] = inputData.length;
            commandData[2] = decType;
            System.arraycopy(toUnsignedInts(inputData), 0, commandData, 3, inputData.length);

            int[] result = sendCommandFrame(buildFrame(commandData, 0x59));

            return toBytes(result);
        }
    }

    /**
     * Copies the first 8 template values, sets payload length low and high at 4 and 5 and the
     * command code at 7, then appends 0xb5 0x16; index 3 stays 0 for the send to fill. A 300-value
     * payload gives 0x2c, 0x01 and a 310-value frame.
     */
    public int[] buildFrame(int[] commandData, int cmd) {
        int[] commandFrame = null;
        int[] hkByte0_7 =
                {0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x55, 0x00, 0x84, 0x00, 0x00, 0x08,
                        0xb5, 0x16};
        commandFrame = new int[hkByte0_7.length + commandData.length - 5];
        System.arraycopy(hkByte0_7, 0, commandFrame, 0, 8);
        System.arraycopy(commandData, 0, commandFrame, 8, commandData.length);
        commandFrame[4] = commandData.length & 0xff;
        commandFrame[5] = (commandData.length >> 8) & 0xff;
        commandFrame[7] = cmd & 0xff;
        commandFrame[commandFrame.length - 1] = 0x16;
        commandFrame[commandFrame.length - 2] = 0xb5;
        return commandFrame;
    }

    /**
     * Maps each signed byte to the range 0 to 255.
     */
    public int[] toUnsignedInts(byte... value) {
        int[] ints = new int[value.length];

        for (int i = 0; i < value.length; i++) {
            ints[i] = toUnsigned(value[i]);
        }

        return ints;
    }

    /**
     * Keeps only the low 8 bits, so 0x1ff becomes (byte) 0xff, that is -1.
     */
    public byte[] toBytes(int... value) {
        byte[] ints = new byte[value.length];

        for (int i = 0; i < value.length; i++) {
            ints[i] = (byte) (value[i] & 0xff);
        }

        return ints;
    }

    /**
     * For a negative byte, 0x80 joined with the low 7 bits equals b & 0xff: -1 gives 255 and -128
     * gives 128.
     */
    int toUnsigned(byte b) {
        int ltr = b;

        if (ltr < 0) {
            ltr = 0x80 | (b & 0x7f);
        }

        return ltr;
    }

}
