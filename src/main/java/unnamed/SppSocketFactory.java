/*
 * Makes RFCOMM Bluetooth sockets to one remote device. The device is looked up by address on the
 * default adapter when the factory is built, and each socket uses the standard Serial Port Profile
 * service UUID.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class SppSocketFactory {
    
    private BluetoothDevice device = null;
    
    public SppSocketFactory(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
    }
    
    /**
     * Returns null when there is no device or when creating the socket throws; the socket is only
     * created here, never connected.
     */
    public BluetoothSocket createSocket() {
        if (device == null) {
            return null;
        }
        
        BluetoothSocket sock = null;
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            sock = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            // fall out
        }

        return sock;
    }

}
