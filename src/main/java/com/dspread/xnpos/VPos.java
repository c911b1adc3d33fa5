package com.dspread.xnpos;

import android.content.Context;

/**
 * A reader link under its plain names (tty, USB, audio jack): open, close, read one frame, write.
 * The transport base ReaderTransport calls them under its own; its stop flag is the one a read loop watches,
 * under the several names the links give it. Where a link names its device's address or path
 * one way, the other names lead there.
 */
public abstract class VPos extends ReaderTransport {

    /** Whether playback on the audio jack gets its bass boost (from the audio tuning). */
    protected boolean audioControl;
    private boolean active;

    public abstract boolean open();

    public abstract void close();

    /** One frame, or no bytes when the read was stopped or failed. */
    public abstract byte[] read();

    public abstract void write(byte[] data);

    public boolean prepare(Context context) {
        return true;
    }

    public void setDeviceAddress(String address) {
        setPath(address);
    }

    public String getDeviceAddress() {
        return getPath();
    }

    public void setPath(String path) {
        setBluetoothAddress(path);
    }

    public String getPath() {
        return getBluetoothAddress();
    }

    public void setBluetoothAddress(String address) {
    }

    public String getBluetoothAddress() {
        return null;
    }

    public boolean isOpen() {
        return false;
    }

    public boolean isReady() {
        return isOpen();
    }

    public boolean isUsb() {
        return false;
    }

    public void clearBuffer() {
    }

    public void reset() {
    }

    public void destroy() {
        close();
    }

    public void release() {
        destroy();
    }

    protected void resetInstance() {
    }

    @Override
    protected void clearInstance() {
        resetInstance();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // the stop flag under the links' names

    public void setNeedQuit(boolean quit) {
        setTimedOut(quit);
    }

    public boolean isNeedQuit() {
        return getTimedOut();
    }

    protected boolean needQuit() {
        return getTimedOut();
    }

    protected void setCancelled(boolean cancelled) {
        setTimedOut(cancelled);
    }

    protected boolean isCancelled() {
        return getTimedOut();
    }

    protected void setExitRead(boolean exit) {
        setTimedOut(exit);
    }

    protected boolean isExitRead() {
        return getTimedOut();
    }

    protected void setStopped(boolean stopped) {
        setTimedOut(stopped);
    }

    protected void setWriteSuccess(boolean success) {
        setWriteDone(success);
    }

    protected void setWriteResult(boolean done) {
        setWriteDone(done);
    }

    protected boolean isUpdateMode() {
        return isUpdate();
    }

    /** Receive mode starts on an empty buffer: a frame that comes unasked is read from its first byte. */
    @Override
    public void setReceiver(boolean receiver) {
        if (receiver) {
            clearBuffer();
        }
        super.setReceiver(receiver);
    }

    // ReaderTransport's names

    @Override
    public boolean openLink() {
        return open();
    }

    @Override
    public void closeLink() {
        close();
    }

    @Override
    public byte[] receiveFrame() {
        return read();
    }

    @Override
    public boolean prepareLink(Context context) {
        setContext(context);
        return prepare(context);
    }

    @Override
    public void writeLink(byte[] data) {
        write(data);
    }

    @Override
    public String getLinkAddress() {
        return getDeviceAddress();
    }

    @Override
    public boolean isLinkReady() {
        return isReady();
    }

    @Override
    public void setLinkAddress(String address) {
        setDeviceAddress(address);
    }

    @Override
    public void releaseLink() {
        release();
    }
}
