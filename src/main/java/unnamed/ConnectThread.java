package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dspread.xnpos.bluetoothUtil.BluetoothStatus;
import com.dspread.xnpos.bluetoothUtil.BluetoothStatus.BluetoothConnectState;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial link (SPP) to a device on its own thread: the link that waits sees
 * BluetoothStatus turn CONNECTED, and takes the socket from here, or CONNECTED_FAIL.
 */
public class ConnectThread extends Thread {

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static volatile BluetoothSocket socket;

    private final BluetoothDevice device;

    public ConnectThread(BluetoothDevice device) {
        super("ConnectThread");
        this.device = device;
    }

    @Override
    public void run() {
        try {
            socket = open(device, true);
            BluetoothStatus.setState(BluetoothConnectState.CONNECTED);
        } catch (IOException e) {
            AppLog.error("connect " + device.getAddress() + " failed: " + e.getMessage());
            BluetoothStatus.setState(BluetoothConnectState.CONNECTED_FAIL);
        }
    }

    /** A connected SPP socket to the device: secure (needs a bond) or insecure. */
    static BluetoothSocket open(BluetoothDevice device, boolean secure) throws IOException {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
