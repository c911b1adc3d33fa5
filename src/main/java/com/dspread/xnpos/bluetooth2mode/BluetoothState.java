package com.dspread.xnpos.bluetooth2mode;

/** The states of the two-mode link's connection (unnamed.BluetoothConnService holds it). */
public class BluetoothState {

    public enum ConnectState {
        CONNECTED, NOCONNECT, CONNECTED_FAIL, DISCONNECTED
    }
}
