/*
 * Maps attached USB devices to driver objects. A registry of driver classes is searched by vendor
 * and product id, and the matching class is built by reflection through its UsbDevice constructor.
 * listDevices does this for every device the UsbManager reports and keeps only the devices that
 * have a driver. create builds a manager over the registry from buildRegistry.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dspread.xnpos.otg.OtgUsbDriver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class UsbDriverManager {

    private final DriverRegistry registry;

    public UsbDriverManager(DriverRegistry registry) {
        this.registry = registry;
    }

    public static UsbDriverManager create() {
        return new UsbDriverManager(buildRegistry());
    }

    public static DriverRegistry buildRegistry() {
        DriverRegistry registry = new DriverRegistry();
        registry.addDriver(UsbPortProber.class);
        registry.addDriver(SerialUsbDriver.class);
        registry.addDriver(OtgUsbDriver.class);
        registry.addDriver(BridgeUsbDriver.class);
        registry.addDriver(VendorUsbDriver.class);
        return registry;
    }

    /**
     * Devices with no registered driver are skipped. A driver class that fails to construct throws
     * out of the loop, and no partial list is returned.
     */
    public List<UsbDriver> listDevices(UsbManager usbManager) {
        List<UsbDriver> driverList = new ArrayList<UsbDriver>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbDriver driver = createDevice(device);
            if (driver != null) {
                driverList.add(driver);
            }
        }
        return driverList;
    }

    public UsbDriver createDevice(UsbDevice device) {
        int vId = device.getVendorId();
        int pId = device.getProductId();
        Class<? extends UsbDriver> deviceClass = registry.findDriver(vId, pId);
        if (deviceClass != null) {
            try {
                // Every registered class needs a public constructor taking exactly one UsbDevice.
                // Any reflective failure, including an exception thrown inside that constructor,
                // is rethrown as a RuntimeException.
                Constructor<? extends UsbDriver> constructor = deviceClass.getConstructor(UsbDevice.class);
                return constructor.newInstance(device);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        // Null means the registry holds no driver class for this vendor and product id pair.
        return null;
    }
}
