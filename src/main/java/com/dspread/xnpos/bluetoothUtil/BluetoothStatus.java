package com.dspread.xnpos.bluetoothUtil;

/**
 * The state of the classic Bluetooth link, for the whole process: ConnectThread and ReadWriteThread
 * set it, the links wait on it. ConnectionState (and BluetoothHelper.ConnectState) name its values.
 */
public class BluetoothStatus {

    public interface ConnectionState {
        BluetoothConnectState CONNECTED = BluetoothConnectState.CONNECTED;
        BluetoothConnectState DISCONNECTED = BluetoothConnectState.DISCONNECTED;
        BluetoothConnectState CONNECTING = BluetoothConnectState.CONNECTING;
        BluetoothConnectState NOCONNECT = BluetoothConnectState.NOCONNECT;
        BluetoothConnectState CONNECTED_FAIL = BluetoothConnectState.CONNECTED_FAIL;
    }

    public enum BluetoothConnectState implements ConnectionState {
        CONNECTED, DISCONNECTED, CONNECTING, NOCONNECT, CONNECTED_FAIL
    }

    private static volatile BluetoothConnectState state = BluetoothConnectState.NOCONNECT;

    public static BluetoothConnectState getState() {
        return state;
    }

    public static void setState(BluetoothConnectState state) {
        BluetoothStatus.state = state;
    }
}
