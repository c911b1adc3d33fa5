package com.dspread.xnpos;

/**
 * A device link that pushes what it reads to a listener (the magnetic-stripe reader's port), under
 * its own names for a link's reading and device path.
 */
public abstract class DeviceChannel extends VPos {

    public abstract void setDevicePath(String devicePath);

    public abstract byte[] readData();

    public abstract String getDeviceInfo();

    /** Raised while the link closes, so a read in progress stops. */
    protected void setClosing(boolean closing) {
        setTimedOut(closing);
    }

    @Override
    public byte[] read() {
        return readData();
    }

    @Override
    public void setDeviceAddress(String address) {
        setDevicePath(address);
    }

    @Override
    public String getDeviceAddress() {
        return getDeviceInfo();
    }
}
