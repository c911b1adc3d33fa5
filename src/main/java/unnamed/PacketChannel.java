/*
 * Runs request/response exchanges over a byte transport whose writeBytes and readBytes come from
 * subclasses. Each receive resets shared state and starts a ReceiveTask thread, which reads one
 * frame into the volatile frame field and raises packetReceived. The caller polls that flag in 1
 * ms steps until it is set or the countdown runs out. receiveResult builds on this: while the
 * device answers with status 35 it re-sends a query, and when an answer carries 0x36 it keeps
 * asking for parts and joins their bytes into one frame. The frame, flag and timeout fields are
 * shared by caller and reader thread, so overlapping receives overwrite each other's state.
 */
package unnamed;

public abstract class PacketChannel {

    private static final int STATE_NONE = 0;
    private static final int STATE_BUSY = 1;


    private static final int STATUS_CODE_32 = 32;
    private static final int STATUS_CODE_33 = 33;
    private static final int STATUS_CODE_34 = 34;
    private static final int STATUS_CODE_35 = 35;
    private static final int STATUS_CODE_36 = 36;
    private static final int STATUS_CODE_37 = 37;
    private static final int STATUS_CODE_38 = 38;
    private static final int STATUS_CODE_39 = 39;
    private static final int STATUS_CODE_40 = 40;
    private static final int STATUS_CODE_41 = 41;
    /**
     * Set only by the reader thread after it has stored a frame; it is volatile so the polling
     * loop sees the change.
     */
    private volatile boolean packetReceived = false;
    private boolean aborted = false;
    private boolean timedOut = false;
    /**
     * Added, in seconds, to every wait that receiveResult starts.
     */
    private int extraTimeoutSeconds = 5;
    private int responseTimeout = 10;
    /**
     * Written by the reader thread and by receiveResult when it assembles a multi-part answer;
     * cleared by reset.
     */
    private volatile ApduBuffer frame = null;

    abstract public void writeBytes(byte[] data);

    abstract public boolean openDevice(String devName);

    abstract public void closeDevice();

    abstract public byte[] readBytes();


    /**
     * Must run before the reader thread starts, or a flag or frame left over from the previous
     * exchange would end the wait at once.
     */
    private void reset() {
        setTimedOut(false);
        frame = null;
        setAborted(false);
        packetReceived = false;
    }

    public boolean getAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    public boolean getTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    private ApduBuffer readFrame() {
        byte[] buf = readBytes();
        ApduBuffer apduBuffer = new ApduBuffer(buf);
        return apduBuffer;
    }

    private void transmit(byte[] data) {
        writeBytes(data);
    }

    public void sendCommand(CommandFrame commandFrame) {
        transmit(commandFrame.getBytes());
    }

    private FrameParser receiveCommand(int timeout) {
        System.out.println("receiveCommand");

        reset();
        FrameParser Resultcommand = null;
        Thread t = new Thread(new ReceiveTask());
        t.start();
        // Counts 1 ms sleeps, so timeout 10 allows 10000 iterations. The real wait is at least
        // that long, because each sleep can overrun.
        int tie = timeout * 1000;
        while (!packetReceived) {
            tie--;
            sleepMs(1);
            // Another thread can end the wait early by calling setTimedOut(true).
            if (tie == 0 || getTimedOut()) {
                System.out.println("[Vpos] receiveCommand: timeout: " + getTimedOut() + ", tie: " + tie);
                setTimedOut(true);
                t.interrupt();
                try {
                    // join waits for the reader thread to end, so this return comes only after
                    // readBytes returns or throws.
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("--------------receiveCommand-----------");
                return null;
            }
        }
        // If the reader thread throws, packetReceived stays false and the wait above ends by
        // timeout rather than here.
        if (frame == null || frame.getBuffer().length == 0) {
            System.out.println("pppp");
            return null;
        }
        // A bad checksum also returns null, with aborted set. Callers must check getAborted to
        // tell it apart from a timeout.
        if (frame.isChecksumValid()) {
            Resultcommand = new FrameParser(frame);
            setAborted(false);
        } else {
            setAborted(true);
        }
        System.out.println("uc:" + Resultcommand);
        return Resultcommand;
    }


    public FrameParser receiveResult(int timeout) {
        System.out.println("receiveCommandWaitResult" + timeout);
        FrameParser command = null, mcommand = null, commandTemp = null;

        try {
            // The first wait gets timeout plus extraTimeoutSeconds, which is 15 seconds for
            // timeout 10 with the default 5.
            command = receiveCommand(extraTimeoutSeconds + timeout);
            if (command != null) {

                setTimedOut(false);
                // This counts retry rounds, not time: each round sleeps 1 ms but may then wait up
                // to 18 s in receiveCommand. In practice the loop ends on an answer other than 35
                // or on a null.
                int i = (timeout + extraTimeoutSeconds) * 1000;
                // Ask again while the device answers with status 35
                while (true) {
                    if (command.getP2() == STATUS_CODE_35) {
                        i--;
                        sleepMs(1);
                        if (i == 0 || getTimedOut()) {
                            mcommand = null;
                            break;
                        }
                        CommandFrame commandFrame = new CommandFrame(0x22, 0x00, 0x00, 0x0f);
                        sendCommand(commandFrame);
                        command = receiveCommand(extraTimeoutSeconds + 13);
                        // When the query gets no answer, one last query with a different final
                        // byte gets a 2-second wait. Its result, null or not, ends the loop.
                        if (command == null) {
                            sendCommand(new CommandFrame(0x22, 0x00, 0x00, 0x02));
                            command = receiveCommand(2);
                            mcommand = command;
                            break;
                        }
                    } else {
                        mcommand = command;
                        break;
                    }
                }
                // 0x36 is hex (54), not one of the decimal STATUS_CODE values.
                if (mcommand != null && mcommand.getP2() == 0x36) {

                    // The assembled frame takes its tag from the first part's getCla and its type
                    // from its getIns.
                    int typeTemp = mcommand.getCla();
                    int tagTemp = mcommand.getIns();
                    byte[] stbytes = new byte[20480]; //20k
                    int len = 0;
                    // The whole bytes of each part, as copyRange returns them, are appended. More
                    // than 20480 bytes in total makes arraycopy throw, and the catch then returns
                    // the last frame read.
                    System.arraycopy(mcommand.copyRange(0, mcommand.getLength()), 0, stbytes, len, mcommand.getLength());
                    len = len + mcommand.getLength();
                    System.out.println("Vpos: read>>: " + ByteUtil.bytesToHex(mcommand.copyRange(0, mcommand.getLength())));
                    i = 15000;
                    // Collect the parts of a multi-part answer (0x36) into one buffer
                    while (true) {
                        // Each round asks for the next part with command 0x36 and waits up to 20
                        // s. The loop stops when a part arrives without 0x36 or when a wait
                        // returns null.
                        if (mcommand.getP2() == 0x36) {
                            i--;
                            sleepMs(1);
                            if (i == 0 || getTimedOut()) {
                                commandTemp = null;
                                break;
                            }

                            CommandFrame commandFrame = new CommandFrame(0x36, 0x00, 0x00, 0x0f);
                            sendCommand(commandFrame);
                            commandTemp = receiveCommand(extraTimeoutSeconds + 15);
                            if (commandTemp != null) {
                                mcommand = commandTemp;
                                System.arraycopy(commandTemp.copyRange(0, commandTemp.getLength()), 0, stbytes, len, commandTemp.getLength());
                                len = len + commandTemp.getLength();
                                continue;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }

                    }

                    // Only a final part without 0x36 leads here. If the last wait returned null,
                    // commandTemp is null and the method returns null, dropping the collected
                    // bytes.
                    if (commandTemp != null) {
                        byte[] temp = new byte[len];
                        System.arraycopy(stbytes, 0, temp, 0, len);
                        // The assembled frame always has a 20480-byte payload area whatever len
                        // is, while its payload length field holds len. It also replaces the
                        // shared frame field.
                        frame = new ApduBuffer(20480);
                        frame.setCommand((byte) 0x24);
                        frame.setTag((byte) typeTemp);
                        frame.setType((byte) tagTemp);
                        frame.setFlag((byte) 0x0f);
                        frame.setPayload(temp);
                        frame.updateChecksum();
                        return new FrameParser(frame);
                    }
                } else {
                    // Reached for single answers, including null when the status-35 loop gave up.
                    return mcommand;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure hand back the last frame that was read
            return mcommand != null ? mcommand : command;
        }
        return null;
    }

    /**
     * An interruption is printed and swallowed, so the interrupt flag is cleared and the calling
     * loop keeps going.
     */
    private static void sleepMs(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    class ReceiveTask implements Runnable {
        private ReceiveTask() {
        }

        @Override
        public void run() {
            System.out.println("run========");
            try {
                // readBytes blocks this thread, not the caller. The frame is stored before the
                // flag is raised, so the poller never sees the flag without a frame.
                frame = readFrame();
                packetReceived = true;
                System.out.println("p" + frame + " receivePacketOk:" + packetReceived);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
