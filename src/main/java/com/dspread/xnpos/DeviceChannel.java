package com.dspread.xnpos;

import android.content.Context;

/**
 * A device link that pushes what it reads to a listener (the magnetic-stripe reader's port), under
 * its own names; the transport base bl calls them under its own.
 */
public abstract class DeviceChannel extends bl {

    public abstract boolean open();

    public abstract void setDevicePath(String devicePath);

    public abstract void close();

    public abstract void release();

    public abstract void write(byte[] data);

    public abstract byte[] readData();

    public abstract String getDeviceInfo();

    public abstract boolean isReady();

    /** Raised while the link closes, so a read in progress stops. */
    protected void setClosing(boolean closing) {
        h(closing);
    }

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
        return readData();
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
        return getDeviceInfo();
    }

    @Override
    public boolean i() {
        return isReady();
    }

    @Override
    public void b(String address) {
        setDevicePath(address);
    }

    @Override
    public void j() {
        release();
    }

    @Override
    protected void clearInstance() {
    }
}
