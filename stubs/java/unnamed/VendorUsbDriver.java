/*
 * Stand-in for the USB serial driver library's WCH CH34x driver (no registry serves the library here):
 * the devices it serves; its port is the library's one port (UsbSerialPort).
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.Map;

public class VendorUsbDriver extends UsbDriver {

    public VendorUsbDriver(UsbDevice device) {
        super(device);
    }

    /** Vendor id to product ids (none: every product). */
    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(0x1A86, new int[]{0x7523, 0x5523});
    }
}
