/*
 * Stand-in for the USB serial driver library's Prolific PL2303 driver (no registry serves the library here):
 * the devices it serves; its port is the library's one port (UsbSerialPort).
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.Map;

public class BridgeUsbDriver extends UsbDriver {

    public BridgeUsbDriver(UsbDevice device) {
        super(device);
    }

    /** Vendor id to product ids (none: every product). */
    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(0x067B, new int[]{0x2303});
    }
}
