/*
 * Serial link to one device at a time. connect() first closes any earlier link with stop(), then
 * waits on a background thread for a bond in progress. It then opens an SPP socket through
 * ConnectThread.open and starts a ReadWriteThread that passes incoming bytes to the DataListener.
 * The connection state is a static field, so every instance reads and sets the same value. write,
 * stop and isConnected share the instance monitor with the worker thread's hand-off of the socket.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dspread.xnpos.bluetooth2mode.BluetoothState.ConnectState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The two-mode link's serial connection: connects a device on its own thread (after a bond in
 * progress ends), then hands what it reads to its DataListener and writes hex text. Its state is
 * the process's (getConnectedState).
 */
public class BluetoothConnService {

    public interface DataListener {
        void onDataReceived(byte[] buf, int length);
    }

    /**
     * Static and volatile, so it is shared by all instances and visible across threads.
     */
    private static volatile ConnectState connectedState = ConnectState.NOCONNECT;

    private final DataListener listener;
    /**
     * Every socket opened since the last stop; stop closes all of them.
     */
    private final Set<BluetoothSocket> sockets = new HashSet<>();
    private Context context;
    private boolean secure = true;
    private int bondTime;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private ReadWriteThread reader;

    public BluetoothConnService(Context context, DataListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static ConnectState getConnectedState() {
        return connectedState;
    }

    public static void setConnectedState(ConnectState state) {
        connectedState = state;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Seconds to wait for a bond in progress before connecting. */
    public void setBondTime(int seconds) {
        bondTime = seconds;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public synchronized void connect(BluetoothDevice device) {
        // Closes the previous link before this attempt. connect returns before the new socket is
        // open.
        stop();
        this.device = device;
        setConnectedState(ConnectState.NOCONNECT);
        new Thread(() -> {
            try {
                // Waits in 100 ms steps, at most bondTime × 10 steps. With bondTime 5 that is at
                // most 50 sleeps, and the wait ends early once the bond is no longer in progress.
                for (int i = 0; i < bondTime * 10 && device.getBondState() == BluetoothDevice.BOND_BONDING; i++) {
                    Thread.sleep(100);
                }
                BluetoothSocket opened = ConnectThread.open(device, secure);
                // Inside the lambda, this is the service itself, so the socket and reader are
                // installed under the same lock as stop and write.
                synchronized (this) {
                    socket = opened;
                    sockets.add(opened);
                    reader = new ReadWriteThread(opened, new ReadWriteThread.ReadListener() {
                        @Override
                        public void onDataReceived(byte[] buf, int len) {
                            listener.onDataReceived(buf, len);
                        }

                        @Override
                        public void onStateChanged(com.dspread.xnpos.bluetoothUtil.BluetoothStatus.ConnectionState state) {
                            // Any state change the reader reports is taken as a disconnect,
                            // whatever the state is.
                            setConnectedState(ConnectState.DISCONNECTED);
                        }
                    });
                    reader.start();
                }
                setConnectedState(ConnectState.CONNECTED);
            } catch (IOException | InterruptedException e) {
                AppLog.error("connect " + device.getAddress() + " failed: " + e.getMessage());
                setConnectedState(ConnectState.CONNECTED_FAIL);
            }
        }, "BluetoothConnService").start();
    }

    public synchronized boolean isConnected() {
        return socket != null && connectedState == ConnectState.CONNECTED;
    }

    /**
     * An empty hex string writes nothing and returns true. false means there is no socket or the
     * write failed.
     */
    public synchronized boolean write(String hex) {
        if (socket == null) {
            return false;
        }
        try {
            socket.getOutputStream().write(ByteUtil.hexToBytes(hex));
            return true;
        } catch (IOException e) {
            AppLog.error("write failed: " + e.getMessage());
            return false;
        }
    }

    /** Closes the link. */
    public synchronized void stop() {
        if (reader != null) {
            reader.running = false;
            reader.close();
            reader = null;
        }
        for (BluetoothSocket open : sockets) {
            try {
                open.close();
            } catch (IOException e) {
                AppLog.error("close: " + e.getMessage());
            }
        }
        sockets.clear();
        socket = null;
        // Only a live link becomes DISCONNECTED. NOCONNECT and CONNECTED_FAIL are left as they
        // are.
        if (connectedState == ConnectState.CONNECTED) {
            setConnectedState(ConnectState.DISCONNECTED);
        }
    }

    /** Closes the link when it goes to that address. */
    public synchronized void disconnect(String address) {
        // Does nothing when no device has been connected yet.
        if (device != null && device.getAddress().equals(address)) {
            stop();
        }
    }

    /**
     * The live set, not a copy, so callers see later changes.
     */
    public Set<BluetoothSocket> getSockets() {
        return sockets;
    }
}
