package com.dspread.xnpos;

import android.bluetooth.BluetoothSocket;

import java.util.Set;

import unnamed.FrameParser;

/**
 * A reader link over Bluetooth under its own names (connect, close, closeAndDisconnect, setAddress,
 * ...), with its connect settings; VPos's names lead to them. Its listener gets the frames the
 * reader sends on its own and a failed link.
 */
public abstract class PosConnection extends VPos {

    /** Connect settings: bond first; mode 1 connects even when bonding fails, a higher mode with an
     * option set bonds afresh; the wait for the link, in units of 10,000 one-millisecond turns. */
    private static final int CONNECT_MODE = 1, CONNECT_OPTION = 0, CONNECT_TIMEOUT = 2;

    protected QPOSService posListener;
    protected QPOSService connectListener;

    public abstract boolean isConnected();

    public abstract String getAddress();

    public abstract void disconnect(String name);

    public abstract void setAddress(String address);

    public abstract boolean connect();

    public abstract void resetReadBuffer();

    /** Closes the link (close only ends a command's exchange). */
    public abstract void closeAndDisconnect();

    public abstract Set<BluetoothSocket> getSockets();

    public abstract void setReceiveEnabled(boolean enabled);

    @Override
    public boolean open() {
        return connect();
    }

    @Override
    public void destroy() {
        closeAndDisconnect();
    }

    @Override
    public String getBluetoothAddress() {
        return getAddress();
    }

    @Override
    public void setBluetoothAddress(String address) {
        setAddress(address);
    }

    @Override
    public boolean isOpen() {
        return isConnected();
    }

    @Override
    public void clearBuffer() {
        resetReadBuffer();
    }

    @Override
    public void setCallback(QPOSService callback) {
        super.setCallback(callback);
        posListener = callback;
    }

    /** Waits for the reply to the command sent, null when none came in time. */
    public FrameParser waitResponse(int timeoutSeconds) {
        return receiveResult(timeoutSeconds);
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

    /** Receive mode: frames that come unasked go to the listener. */
    protected boolean isAsyncRead() {
        return isReceiver();
    }

    protected void setAsyncRead(boolean async) {
        setReceiver(async);
    }
}
