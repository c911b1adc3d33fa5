/*
 * Stand-in for the USB serial driver library's Silicon Labs CP210x driver (no registry serves the library here):
 * the devices it serves; its port is the library's one port (UsbSerialPort).
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.Map;

public class SerialUsbDriver extends UsbDriver {

    public SerialUsbDriver(UsbDevice device) {
        super(device);
    }

    /** Vendor id to product ids (none: every product). */
    public static Map<Integer, int[]> getSupportedDevices() {
        return Collections.singletonMap(0x10C4, new int[]{0xEA60, 0xEA70, 0xEA71});
    }
}
