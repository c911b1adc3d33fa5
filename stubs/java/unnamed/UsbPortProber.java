/*
 * Stand-in for the USB serial driver library's CDC-ACM driver, the USB serial class the card readers
 * speak (no registry serves the library here): the devices it serves; its port is the library's one
 * port (UsbSerialPort).
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.Map;

public class UsbPortProber extends UsbDriver {

    public UsbPortProber(UsbDevice device) {
        super(device);
    }

    /** Vendor id to product ids (none: every product). */
    public static Map<Integer, int[]> getSupportedDevices() {
        return Map.of(1003, new int[0], 2965, new int[0]);
    }
}
