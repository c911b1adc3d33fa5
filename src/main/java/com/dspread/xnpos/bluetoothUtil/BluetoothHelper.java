package com.dspread.xnpos.bluetoothUtil;

/** The link state of BluetoothStatus, under the names of ReadWriteThread. */
public class BluetoothHelper {

    public interface ConnectState extends BluetoothStatus.ConnectionState {
    }

    public static void setConnectState(BluetoothStatus.BluetoothConnectState state) {
        BluetoothStatus.setState(state);
    }
}
