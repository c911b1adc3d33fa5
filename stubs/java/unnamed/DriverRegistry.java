/*
 * Stand-in for the USB serial driver library's probe table (no registry serves the library here):
 * which driver serves a device, by its vendor and product ids. Each driver names its devices in a
 * static getSupportedDevices(): vendor id to product ids, none for every product of the vendor.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class DriverRegistry {

    private final Map<Integer, Map<Integer, Class<? extends UsbDriver>>> drivers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public void addDriver(Class<? extends UsbDriver> driver) {
        Map<Integer, int[]> devices;
        try {
            devices = (Map<Integer, int[]>) driver.getMethod("getSupportedDevices").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(driver + " names no devices", e);
        }
        for (Map.Entry<Integer, int[]> vendor : devices.entrySet()) {
            Map<Integer, Class<? extends UsbDriver>> products = drivers.computeIfAbsent(vendor.getKey(), k -> new LinkedHashMap<>());
            if (vendor.getValue().length == 0) {
                products.put(-1, driver);
            }
            for (int product : vendor.getValue()) {
                products.put(product, driver);
            }
        }
    }

    /** The driver for the device, null if none serves it. */
    public Class<? extends UsbDriver> findDriver(int vendorId, int productId) {
        Map<Integer, Class<? extends UsbDriver>> products = drivers.get(vendorId);
        if (products == null) {
            return null;
        }
        return products.containsKey(productId) ? products.get(productId) : products.get(-1);
    }
}
