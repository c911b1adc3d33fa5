/*
 * Stand-in for the vendor Bluetooth stack's device handle (outside code that no registry serves),
 * written on android.bluetooth: only the members that the library and the stack's stand-in use.
 */
package com.dspread.xnpos.bt2mode.dbridge;

import android.bluetooth.BluetoothDevice;

/** A remote device, as the stack's events name it. */
public class BridgeDevice {

    private final BluetoothDevice device;

    public BridgeDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return device.getAddress();
    }
}
