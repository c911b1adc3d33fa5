package com.dspread.xnpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

/**
 * A reader link over Bluetooth that also takes the links the reader opens itself, under its own
 * names (connect, disconnect, destroy, setAddress, ...); VPos's names lead to them. Its callback gets
 * the frames the reader sends on its own and the links it opens or drops.
 */
public abstract class VPosConnection extends VPos {

    /** Seconds the link waits for a device to bond. */
    private static final int BOND_TIME = 30;

    /** The app's context (prepareLink(Context) sets it): the link's broadcasts are received through it. */
    protected Context context;

    public abstract boolean isConnected();

    @Override
    public abstract String getBluetoothAddress();

    public abstract void disconnectDevice(String address);

    public abstract void setAddress(String address);

    public abstract boolean connect();

    /** Stops a connect or read in progress. */
    public abstract void disconnect();

    public abstract void clearReadBuffer();

    /** Whether the link listens for the reader's own connects and drops (set before connect). */
    public abstract void setReceiverEnabled(boolean enabled);

    public abstract Set<BluetoothSocket> getSockets();

    @Override
    public boolean open() {
        return connect();
    }

    @Override
    public void close() {
        disconnect();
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
        clearReadBuffer();
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected void setContext(Context context) {
        this.context = context;
    }

    /** Whether the link bonds with the device before it connects. */
    protected boolean isNeedBond() {
        return true;
    }

    protected int getBondTime() {
        return BOND_TIME;
    }
}
