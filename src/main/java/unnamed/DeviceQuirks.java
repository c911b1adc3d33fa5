package unnamed;

import android.os.Build;

/** Per-phone switches of the Bluetooth links. */
public class DeviceQuirks {

    /** Whether the classic link runs in two-mode (it does on no phone known here). */
    public static boolean isTwoModeEnabled() {
        return false;
    }

    /** Whether the two-mode link opens a secure (bonded) socket. */
    public static boolean useSecureConnection() {
        return true;
    }

    /** Whether the link bonds by itself: not on the phones that the links let skip bonding. */
    public static boolean needsAutoBond() {
        return !Build.MODEL.equals("HUAWEI D2-6070") && !Build.MODEL.equals("Lenovo A798t");
    }
}
