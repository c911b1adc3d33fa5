/*
 * Stand-in for the vendor Bluetooth stack's device (outside code that no registry serves), written
 * on android.bluetooth: only the members that the library and the stack's stand-in
 * (unnamed.BluetoothAdapterHelper, which sets its link and states) use.
 */
package com.dspread.xnpos.bt2mode.dbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/** A remote device with its link and the states of its connect and bond. */
public class BluetoothIBridgeDevice extends BridgeDevice {

    public enum ConnectStatus {STATUS_DISCONNECTED, STATUS_CONNECTED, STATUS_CONNECTFAILED}

    public enum BondStatus {STATE_BONDNONE, STATE_BONDING, STATE_BONDED, STATE_BONDFAILED, STATE_BOND_OVERTIME}

    private volatile ConnectStatus connectStatus = ConnectStatus.STATUS_DISCONNECTED;
    private volatile BondStatus bondStatus;
    private volatile BluetoothSocket socket;

    public BluetoothIBridgeDevice(BluetoothDevice device) {
        super(device);
    }

    public static BluetoothIBridgeDevice fromAddress(String address) {
        return new BluetoothIBridgeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    public boolean isConnected() {
        BluetoothSocket link = socket;
        return link != null && link.isConnected();
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(ConnectStatus status) {
        connectStatus = status;
    }

    /** The bond's state: the last bonding's outcome, else the system's bond with the device. */
    public BondStatus getBondStatus() {
        if (bondStatus != null) {
            return bondStatus;
        }
        switch (getDevice().getBondState()) {
            case BluetoothDevice.BOND_BONDED:
                return BondStatus.STATE_BONDED;
            case BluetoothDevice.BOND_BONDING:
                return BondStatus.STATE_BONDING;
            default:
                return BondStatus.STATE_BONDNONE;
        }
    }

    public void setBondStatus(BondStatus status) {
        bondStatus = status;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }
}
