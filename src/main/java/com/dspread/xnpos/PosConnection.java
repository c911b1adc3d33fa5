package com.dspread.xnpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

import unnamed.FrameParser;

/**
 * A reader link over Bluetooth under its own names (connect, close, closeAndDisconnect, setAddress,
 * ...), with its connect settings; bl calls them under its own. Its listener gets the frames the
 * reader sends on its own and a failed link.
 */
public abstract class PosConnection extends bl {

    /** Connect settings: bond first; mode 1 connects even when bonding fails, a higher mode with an
     * option set bonds afresh; the wait for the link, in tens of thousands of turns (about 10 s each). */
    private static final int CONNECT_MODE = 1, CONNECT_OPTION = 0, CONNECT_TIMEOUT = 2;

    protected QPOSService posListener;
    protected QPOSService connectListener;

    public abstract boolean isConnected();

    public abstract String getAddress();

    public abstract void disconnect(String name);

    public abstract void setAddress(String address);

    public abstract boolean connect();

    /** Ends a command's exchange: frames that come unasked go to the listener. */
    public abstract void close();

    public abstract void resetReadBuffer();

    /** One frame, or no bytes when the read was stopped or failed. */
    public abstract byte[] read();

    public abstract void write(byte[] data);

    /** Closes the link. */
    public abstract void closeAndDisconnect();

    public abstract Set<BluetoothSocket> getSockets();

    public abstract void setReceiveEnabled(boolean enabled);

    @Override
    public void setCallback(QPOSService callback) {
        super.setCallback(callback);
        posListener = callback;
    }

    /** Waits for the reply to the command sent, null when none came in time. */
    public FrameParser waitResponse(int timeoutSeconds) {
        return e(timeoutSeconds);
    }

    protected boolean isAutoBondBeforeConnect() {
        return true;
    }

    protected int getConnectMode() {
        return CONNECT_MODE;
    }

    protected int getConnectOption() {
        return CONNECT_OPTION;
    }

    protected int getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    // the stop flag, receive mode, update mode and write result under the link's names

    public boolean isNeedQuit() {
        return A();
    }

    /** Receive mode starts on an empty buffer: a frame that came unasked is read from its first byte. */
    @Override
    public void setReceiver(boolean receiver) {
        if (receiver) {
            resetReadBuffer();
        }
        super.setReceiver(receiver);
    }

    protected boolean isAsyncRead() {
        return isReceiver();
    }

    protected void setAsyncRead(boolean async) {
        setReceiver(async);
    }

    protected boolean isUpdateMode() {
        return isUpdate();
    }

    protected void setWriteSuccess(boolean done) {
        setWriteDone(done);
    }

    // bl's names

    @Override
    public boolean c() {
        return connect();
    }

    @Override
    public void d() {
        close();
    }

    @Override
    public byte[] f() {
        return read();
    }

    @Override
    public boolean a(Context context) {
        setContext(context);
        return true;
    }

    @Override
    public void a(byte[] data) {
        write(data);
    }

    @Override
    public String h() {
        return getAddress();
    }

    @Override
    public boolean i() {
        return isConnected();
    }

    @Override
    public void b(String address) {
        setAddress(address);
    }

    @Override
    public void j() {
        closeAndDisconnect();
    }
}
