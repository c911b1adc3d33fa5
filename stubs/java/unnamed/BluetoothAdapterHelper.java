/*
 * Stand-in for the vendor Bluetooth stack's adapter (outside code that no registry serves), written
 * on android.bluetooth so that the phone's Bluetooth (Robolectric's shadows under test) plays beneath
 * it: only the members that the library calls, and the event receivers that PosCallbackAdapter serves.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dspread.xnpos.bt2mode.dbridge.BluetoothIBridgeDevice;
import com.dspread.xnpos.bt2mode.dbridge.BluetoothIBridgeDevice.BondStatus;
import com.dspread.xnpos.bt2mode.dbridge.BluetoothIBridgeDevice.ConnectStatus;
import com.dspread.xnpos.bt2mode.dbridge.BridgeDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bonds (when pairing is required) and connects a device's serial link on its own thread, setting
 * the device's bond and connect states as it goes; hands what the link reads to the data receivers;
 * sends and disconnects. Event receivers hear of devices found and the end of a discovery, and of a
 * link that came up, failed, dropped or was closed.
 */
public class BluetoothAdapterHelper {

    /** Gets what a device's link reads. */
    public interface PosDeviceListener {
        void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int length);
    }

    /** Gets the stack's device events. */
    public interface DeviceListener {
        void onDeviceFound(BridgeDevice device);

        void onDeviceFailed(BridgeDevice device, String reason);

        void onComplete();

        void onDeviceReady(BridgeDevice device);

        void onDeviceClosed(BridgeDevice device, String reason);

        void onDeviceError(BridgeDevice device, String reason);
    }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final List<PosDeviceListener> receivers = new CopyOnWriteArrayList<>();
    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean pairingRequired;
    private volatile boolean bondCancelled;
    private BroadcastReceiver discovery;

    public BluetoothAdapterHelper(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("the phone has no Bluetooth");
        }
        this.context = context;
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    public void setPairingRequired(boolean required) {
        pairingRequired = required;
    }

    public void registerDataReceiver(PosDeviceListener receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterDataReceiver(PosDeviceListener receiver) {
        receivers.remove(receiver);
    }

    /** Adds an event receiver; the system's discovery broadcasts reach it from then on. */
    public synchronized void registerEventReceiver(DeviceListener listener) {
        listeners.add(listener);
        if (discovery == null) {
            discovery = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        listeners.forEach(l -> l.onDeviceFound(new BridgeDevice(device)));
                    } else {
                        listeners.forEach(DeviceListener::onComplete);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discovery, filter);
        }
    }

    /**
     * Starts connecting (bonding first when pairing is required and the device has no bond, for up
     * to timeoutSeconds); false when Bluetooth is off.
     */
    public boolean connectDevice(BluetoothIBridgeDevice device, int timeoutSeconds) {
        if (!adapter.isEnabled()) {
            return false;
        }
        boolean bond = pairingRequired && device.getDevice().getBondState() != BluetoothDevice.BOND_BONDED;
        device.setBondStatus(bond ? BondStatus.STATE_BONDING : null);
        device.setConnectStatus(ConnectStatus.STATUS_DISCONNECTED);
        bondCancelled = false;
        new Thread(() -> {
            if (!bond || bond(device, timeoutSeconds)) {
                link(device);
            }
        }, "bridge connect").start();
        return true;
    }

    public void reconnectDevice(BluetoothIBridgeDevice device) {
        device.setConnectStatus(ConnectStatus.STATUS_DISCONNECTED);
        new Thread(() -> link(device), "bridge reconnect").start();
    }

    /** Gives up the bonding in progress. */
    public void cancelBond() {
        bondCancelled = true;
    }

    public void sendData(BluetoothIBridgeDevice device, byte[] data, int length) {
        try {
            device.getSocket().getOutputStream().write(data, 0, length);
        } catch (IOException | NullPointerException e) {
            listeners.forEach(l -> l.onDeviceError(device, "send failed: " + e.getMessage()));
        }
    }

    public void disconnectDevice(BluetoothIBridgeDevice device) {
        if (close(device)) {
            listeners.forEach(l -> l.onDeviceClosed(device, "closed"));
        }
    }

    public synchronized void destroy() {
        receivers.clear();
        listeners.clear();
        if (discovery != null) {
            context.unregisterReceiver(discovery);
            discovery = null;
        }
    }

    private boolean bond(BluetoothIBridgeDevice device, int timeoutSeconds) {
        BluetoothDevice remote = device.getDevice();
        boolean asked = remote.createBond();
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (remote.getBondState() != BluetoothDevice.BOND_BONDED) {
            if (bondCancelled || !asked && remote.getBondState() == BluetoothDevice.BOND_NONE) {
                device.setBondStatus(BondStatus.STATE_BONDFAILED);
                return false;
            }
            if (System.currentTimeMillis() > end) {
                device.setBondStatus(BondStatus.STATE_BOND_OVERTIME);
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        device.setBondStatus(BondStatus.STATE_BONDED);
        return true;
    }

    /** Connects the device's link, then reads it till it drops or is closed. */
    private void link(BluetoothIBridgeDevice device) {
        BluetoothSocket socket;
        try {
            adapter.cancelDiscovery();
            socket = device.getDevice().createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (IOException e) {
            device.setConnectStatus(ConnectStatus.STATUS_CONNECTFAILED);
            listeners.forEach(l -> l.onDeviceFailed(device, e.getMessage()));
            return;
        }
        device.setSocket(socket);
        device.setConnectStatus(ConnectStatus.STATUS_CONNECTED);
        listeners.forEach(l -> l.onDeviceReady(device));
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                for (PosDeviceListener receiver : receivers) {
                    receiver.onDataReceived(device, buffer, n);
                }
            }
        } catch (IOException e) {
            // the link dropped
        }
        if (device.getSocket() == socket && close(device)) {
            listeners.forEach(l -> l.onDeviceError(device, "link lost"));
        }
    }

    private synchronized boolean close(BluetoothIBridgeDevice device) {
        BluetoothSocket socket = device.getSocket();
        device.setSocket(null);
        device.setConnectStatus(ConnectStatus.STATUS_DISCONNECTED);
        if (socket == null) {
            return false;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
        return true;
    }
}
