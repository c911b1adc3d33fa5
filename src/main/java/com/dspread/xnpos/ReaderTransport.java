package com.dspread.xnpos;

import android.content.Context;

import unnamed.ApduBuffer;
import unnamed.CommandFrame;
import unnamed.FrameParser;
import unnamed.PacketChannel;

/**
 * The reader's transport base: a link that writes frames to a card reader and reads its replies.
 * PacketChannel holds the send/wait half (busy polling, replies in parts); a link supplies the
 * device half: openLink(), closeLink(), receiveFrame() for one frame, writeLink(byte[]).
 */
public abstract class ReaderTransport extends PacketChannel {

    /** Gets the frames the reader sends on its own (see setReceiver). */
    protected QPOSService callback;
    private Context context;
    private boolean writeDone;
    private boolean receiver;
    private boolean update;

    /** Opens the link. */
    public abstract boolean openLink();

    /** Closes the link. */
    public abstract void closeLink();

    /** Reads one frame (no bytes when the read was stopped). */
    public abstract byte[] receiveFrame();

    /** Prepares the link. */
    public abstract boolean prepareLink(Context context);

    /** Writes bytes. */
    public abstract void writeLink(byte[] data);

    /** The device's address or path. */
    public abstract String getLinkAddress();

    public abstract boolean isLinkReady();

    /** Sets the device's address or path. */
    public abstract void setLinkAddress(String address);

    /** Releases the link. */
    public abstract void releaseLink();

    protected abstract void clearInstance();

    @Override
    public void writeBytes(byte[] data) {
        writeLink(data);
    }

    @Override
    public byte[] readBytes() {
        return receiveFrame();
    }

    @Override
    public boolean openDevice(String devName) {
        setLinkAddress(devName);
        return openLink();
    }

    @Override
    public void closeDevice() {
        closeLink();
    }

    /** The facade that gets the frames the reader sends on its own. */
    public void setCallback(QPOSService callback) {
        this.callback = callback;
    }

    protected Context getContext() {
        return context;
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    /** Whether the last write went out. */
    public boolean isWriteDone() {
        return writeDone;
    }

    protected void setWriteDone(boolean writeDone) {
        this.writeDone = writeDone;
    }

    /** Whether frames that come unasked go to the callback (a write turns it off). */
    public boolean isReceiver() {
        return receiver;
    }

    public void setReceiver(boolean receiver) {
        this.receiver = receiver;
    }

    /** Firmware-update mode: replies are 'D','P' frames instead of 'M' frames. */
    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /** The frame's decoder, null for no bytes. */
    protected FrameParser parseFrame(byte[] frame) {
        return frame == null || frame.length == 0 ? null : new FrameParser(new ApduBuffer(frame));
    }
}
