/*
 * Stand-in for the USB serial driver library (usb-serial-for-android's shape; no registry serves it
 * here): a driver for one kind of USB serial chip, with the device and its one port. Only the
 * members the library calls.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public abstract class UsbDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    protected UsbDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort(this));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
