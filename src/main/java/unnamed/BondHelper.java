package unnamed;

import android.bluetooth.BluetoothDevice;

/** Bonding: asks the system to pair with a device, or to forget its bond (a hidden call). */
public class BondHelper {

    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }

    public static boolean removeBond(BluetoothDevice device) {
        try {
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            AppLog.error("removeBond: " + e);
            return false;
        }
    }
}
