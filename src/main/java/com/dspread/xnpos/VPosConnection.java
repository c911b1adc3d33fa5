package com.dspread.xnpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

/**
 * A reader link over Bluetooth that also takes the links the reader opens itself, under its own
 * names (connect, close4, destroy, getBluetoothAddress, ...); bl calls them under its own. Its
 * callback gets the frames the reader sends on its own and the links it opens or drops.
 */
public abstract class VPosConnection extends bl {

    /** Seconds the link waits for a device to bond. */
    private static final int BOND_TIME = 30;

    /** The app's context (a(Context) sets it): the link's broadcasts are received through it. */
    protected Context context;

    public abstract boolean isConnected();

    public abstract String getBluetoothAddress();

    public abstract void disconnectDevice(String address);

    public abstract void setAddress(String address);

    public abstract boolean connect();

    /** Stops a connect or read in progress. */
    public abstract void close4();

    public abstract void clearReadBuffer();

    /** One frame, or no bytes when the read was stopped or failed. */
    public abstract byte[] read();

    public abstract void write(byte[] data);

    /** Closes the link. */
    public abstract void destroy();

    /** Whether the link listens for the reader's own connects and drops (set before connect). */
    public abstract void setReceiverEnabled(boolean enabled);

    public abstract Set<BluetoothSocket> getSockets();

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

    protected void resetInstance() {
    }

    // the stop flag, update mode and write result under the link's names

    public void setNeedQuit(boolean quit) {
        h(quit);
    }

    public boolean isNeedQuit() {
        return A();
    }

    /** Receive mode starts on an empty buffer: a frame that came unasked is read from its first byte. */
    @Override
    public void setReceiver(boolean receiver) {
        if (receiver) {
            clearReadBuffer();
        }
        super.setReceiver(receiver);
    }

    protected boolean isUpdateMode() {
        return isUpdate();
    }

    protected void setWriteResult(boolean done) {
        setWriteDone(done);
    }

    // bl's names

    @Override
    public boolean c() {
        return connect();
    }

    @Override
    public void d() {
        close4();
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
        return getBluetoothAddress();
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
        destroy();
    }

    @Override
    protected void clearInstance() {
        resetInstance();
    }
}
