package com.dspread.xnpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Collections;
import java.util.Set;

/**
 * A reader link over Bluetooth under its own names: the classic serial link's (connect, disconnect,
 * shutdown, setDeviceAddress...) and the vendor stack's (open, close, release, setAddress...).
 * A link writes one family; the other family's names lead to it, and VPos's names to both.
 */
public abstract class PosChannel extends VPos {

    /** Seconds a link waits for a device to bond. */
    private static final int BOND_TIME = 30;

    private boolean bondRequired = true;

    public abstract String getAddress();

    @Override
    public boolean open() {
        return connect();
    }

    public boolean connect() {
        return false;
    }

    @Override
    public void close() {
        disconnect();
    }

    public void disconnect() {
    }

    @Override
    public void destroy() {
        shutdown();
    }

    public void shutdown() {
        close();
    }

    @Override
    public String getDeviceAddress() {
        return getAddress();
    }

    @Override
    public void setDeviceAddress(String address) {
        setAddress(address);
    }

    public void setAddress(String address) {
    }

    @Override
    public boolean isOpen() {
        return isConnected();
    }

    public boolean isConnected() {
        return isDeviceConnected();
    }

    public boolean isDeviceConnected() {
        return false;
    }

    @Override
    public boolean prepare(Context context) {
        return initialize(context);
    }

    public boolean initialize(Context context) {
        return true;
    }

    @Override
    public void clearBuffer() {
        clearReceiveBuffer();
    }

    public void clearReceiveBuffer() {
        clearReadBuffer();
    }

    public void clearReadBuffer() {
    }

    @Override
    protected void resetInstance() {
        releaseInstance();
    }

    protected void releaseInstance() {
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

    // the stop flag, receive and update modes under the links' names

    protected boolean shouldAbort() {
        return getTimedOut();
    }

    protected boolean isUpdatePending() {
        return isUpdate();
    }

    protected boolean isFixedFrameMode() {
        return isUpdate();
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
}
