package com.dspread.xnpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Collections;
import java.util.Set;

/**
 * A reader link over Bluetooth under its own names: the classic serial link's (connect, close3,
 * shutdown, setDeviceAddress...) and the vendor stack's (open, close, release, setAddress...).
 * A link writes one family; the other family's names lead to it, and bl calls them under its own.
 */
public abstract class PosChannel extends bl {

    /** Seconds a link waits for a device to bond. */
    private static final int BOND_TIME = 30;

    private boolean bondRequired = true;

    public abstract String getAddress();

    /** One frame, or no bytes when the read was stopped or failed. */
    public abstract byte[] read();

    public abstract void write(byte[] data);

    public boolean open() {
        return connect();
    }

    public boolean connect() {
        return false;
    }

    public void close() {
        close3();
    }

    public void close3() {
    }

    public void release() {
        shutdown();
    }

    public void shutdown() {
        close();
    }

    public void setAddress(String address) {
        setDeviceAddress(address);
    }

    public void setDeviceAddress(String address) {
    }

    public boolean isConnected() {
        return isDeviceConnected();
    }

    public boolean isDeviceConnected() {
        return false;
    }

    public boolean initialize(Context context) {
        setContext(context);
        return true;
    }

    public void clearReceiveBuffer() {
        clearReadBuffer();
    }

    public void clearReadBuffer() {
    }

    public void disconnectDevice(String address) {
    }

    public Set<BluetoothSocket> getSockets() {
        return Collections.emptySet();
    }

    public void setReceiveEnabled(boolean enabled) {
    }

    /** Whether the link bonds with the device before it connects. */
    public void setNeedBond(boolean bond) {
        bondRequired = bond;
    }

    protected boolean isBondRequired() {
        return bondRequired;
    }

    protected boolean shouldBondDevice() {
        return bondRequired;
    }

    protected int getBondTime() {
        return BOND_TIME;
    }

    /** Seconds a connect or a reply may take. */
    public void setTimeout(int timeout) {
        setResponseTimeout(timeout);
    }

    public int getTimeout() {
        return getResponseTimeout();
    }

    protected void releaseInstance() {
    }

    // the stop flag, receive mode, update mode and write result under the links' names

    public void setNeedQuit(boolean quit) {
        h(quit);
    }

    public boolean isNeedQuit() {
        return A();
    }

    protected boolean shouldAbort() {
        return A();
    }

    protected boolean isUpdatePending() {
        return isUpdate();
    }

    protected boolean isFixedFrameMode() {
        return isUpdate();
    }

    /** Receive mode starts on an empty buffer: a frame that came unasked is read from its first byte. */
    @Override
    public void setReceiver(boolean receiver) {
        if (receiver) {
            clearReceiveBuffer();
        }
        super.setReceiver(receiver);
    }

    protected void setReceiving(boolean receiving) {
        setReceiver(receiving);
    }

    protected void setReadState(boolean ready) {
        setReceiver(ready);
    }

    protected boolean isPacketReady() {
        return isReceiver();
    }

    protected void setWriteResult(boolean done) {
        setWriteDone(done);
    }

    // bl's names

    @Override
    public boolean c() {
        return open();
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
        return initialize(context);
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
        release();
    }

    @Override
    protected void clearInstance() {
        releaseInstance();
    }
}
