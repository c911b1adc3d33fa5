/*
 * Stand-in for the USB serial driver library's FTDI driver (no registry serves the library here):
 * the devices it serves; its port is the library's one port (UsbSerialPort).
 */
package com.dspread.xnpos.otg;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.Map;

import unnamed.UsbDriver;

public class OtgUsbDriver extends UsbDriver {

    public OtgUsbDriver(UsbDevice device) {
        super(device);
    }

    /** Vendor id to product ids (none: every product). */
    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(0x0403, new int[]{0x6001, 0x6010, 0x6011, 0x6014, 0x6015});
    }
}
