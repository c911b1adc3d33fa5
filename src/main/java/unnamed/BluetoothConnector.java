package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pnsol.sdk.enums.ErrorCodeEnum;
import com.pnsol.sdk.exception.DeviceException;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnector {
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Context context;
    private BluetoothSocket socket;
    private boolean secure;

    public static final String METHOD_GET_UUIDS = "getUuids";

    public static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";


    /**
     * Construct a connector to a Bluetooth device.
     *
     * @param context    An Android Context.
     * @param macAddress The Bluetooth MAC address.
     * @param secure     Set to true for a RFCOMM Bluetooth socket, set to false for a insecure RFCOMM Bluetooth socket.
     * @throws DeviceException If the device does not support Bluetooth or the MAC address is invalid.
     */
    public BluetoothConnector(Context context, String macAddress, boolean secure) throws DeviceException {

        this.context = context;
        this.secure = secure;

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new DeviceException(ErrorCodeEnum.BLUETOOTH_DOES_NOT_SUPPORT_EXCEPTION.toString());
        }

        try {

            device = adapter.getRemoteDevice(macAddress);
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
            throw new DeviceException(ErrorCodeEnum.BLUETOOTH_MAC_ADDRESS_INVALID_EXCEPTION.toString());
        }
    }


    /**
     * Uses Bluetooth RFComm SPP UUID 00001101-0000-1000-8000-00805f9b34fb to create a Bluetooth socket and connect.
     *
     * @return The bluetooth socket.
     */
    public BluetoothSocket connect() throws DeviceException {
        if (device != null) {
            try {
                if (socket != null) {
                    socket.close(); // an earlier try's
                }
                //Bluetooth RFComm SPP UUID 00001101-0000-1000-8000-00805f9b34fb
                if (this.secure) {
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                } else {
                    socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                }
                if (isConnected()) {
                    adapter.cancelDiscovery();
                    if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                        socket.connect();
                    }
                } else {
                    return socket;
                }
                if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
                    throw new DeviceException(ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString());
                }
                if (BluetoothDevice.BOND_NONE == device.getBondState()) {
                    throw new DeviceException(ErrorCodeEnum.CARD_READER_STATE_BOND_NONE_EXCEPTION.toString());
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                throw new DeviceException(ErrorCodeEnum.BLUETOOTH_ILLEGAL_STATE_EXCEPTION.toString());
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ee) {
                    ee.printStackTrace();
                    throw new DeviceException(ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION_AFTER_APPLICATION_SLEEP_INTERRUPTED_EXCEPTION.toString());
                }
                throw new DeviceException(ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION.toString());
            }
        }
        return socket;
    }

    /**
     * Get the bluetooth device.
     *
     * @return The bluetooth device.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Check if a socket has been created.
     *
     * @return True if the socket is not null.
     */
    public boolean isConnected() {
        return socket != null;
    }

    /**
     * Close the bluetooth socket.
     */
    public void close() throws DeviceException {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new DeviceException(ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION.toString());
            }
        }
    }

}
