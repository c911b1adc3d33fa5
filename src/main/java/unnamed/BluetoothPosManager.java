/*
 * Keeps one process-wide instance that scans for nearby Bluetooth devices and holds a single
 * serial-port (RFCOMM) link to one of them. startDiscovery registers a broadcast receiver, which
 * passes found devices and the end of the scan to whichever of QPOSService or DspFingerPrint the
 * instance was created with. connect starts a ConnectThread that opens the socket and calls
 * onConnected, which starts a ConnectedThread that reads the link byte by byte into two shared
 * receive buffers. write clears those buffers before sending, and readPacket later splits
 * length-prefixed frames from them. The state and the buffers are guarded by the instance's
 * monitor, which both worker threads also take.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dspread.xnpos.DspFingerPrint;
import com.dspread.xnpos.QPOSService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothPosManager {
    private static final boolean DEBUG = true;

    private static final String TAG = "BluetoothPOS";

    /**
     * The well-known Serial Port Profile UUID, used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID =
            UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

    private static BluetoothAdapter bluetoothAdapter = null;
    private static BluetoothPosManager instance = null;
    private List<BluetoothDevice> discoveredDevices;
    private BroadcastReceiver discoveryReceiver = null;
    /**
     * Only the target passed to the getInstance call that creates the instance is stored; later
     * calls with either argument change neither field, so events go to that first target.
     */
    private static QPOSService posService;
    private static DspFingerPrint fingerPrintDevice;

    private int pendingOffset = 0;

    private Context context;

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Holds one of the STATE_ constants and is read and written under the instance lock.
     */
    private int state;
    /**
     * Every byte read from the link goes into both receivedBytes and receiveStream. readPacket
     * consumes receivedBytes frame by frame, while receiveStream keeps growing until resetBuffer
     * or write clears it.
     */
    private byte[] receivedBytes = new byte[0];
    private ByteArrayOutputStream receiveStream = new ByteArrayOutputStream();
    private boolean discoveryCancelled = false;

    private boolean discoveryDone=false;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_FAILED = 4;
    private Context appContext;

    private BluetoothPosManager() {
        state = STATE_NONE;
    }

    /**
     * The instance is created only if the default adapter is enabled; otherwise the method returns
     * null and can be called again later. Once the instance exists, the argument is ignored.
     */
    public static BluetoothPosManager getInstance(QPOSService posService) {
        if (instance == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                return null;
            }
            BluetoothPosManager.posService=posService;
            instance = new BluetoothPosManager();
        }
        return instance;
    }

    public static BluetoothPosManager getInstance(DspFingerPrint fingerPrintDevice) {
        if (instance == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                return null;
            }
            BluetoothPosManager.fingerPrintDevice=fingerPrintDevice;
            instance = new BluetoothPosManager();
        }
        return instance;
    }

    /**
     * Unlike unregisterDiscoveryReceiver, this is synchronized and also skips the call when no
     * context has been stored yet.
     */
    public synchronized void unregisterReceiver(){
        if(null != discoveryReceiver && context != null){
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }

    public List<BluetoothDevice> getDiscoveredDevices() {
        if (discoveredDevices != null) {
            return discoveredDevices;
        }
        return null;
    }

    public void clearDiscoveredDevices(){
        if(discoveredDevices != null){
            discoveredDevices.clear();
        }
    }

    /**
     * Set only on paths that check fingerPrintDevice, so it stays false when only a QPOSService is
     * attached.
     */
    public boolean isDiscoveryDone(){
        return discoveryDone;
    }




    /**
     * timeout is in seconds. It is checked only when a broadcast arrives, so a scan that receives
     * no broadcasts is not cut off until the next event.
     */
    public void startDiscovery(Context context, final long timeout) {
        discoveryCancelled = false;
        discoveryDone=false;
        final long startTime=System.currentTimeMillis();
        // The old context is kept because a receiver from an earlier scan was registered with it
        // and has to be unregistered through that same context.
        Context registeredWith = this.context;
        this.context = context;
        if (null == discoveredDevices) {
            discoveredDevices = new ArrayList<BluetoothDevice>();
        }
        discoveredDevices.clear();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The adapter is fetched again here when it was released.
        if (null == bluetoothAdapter) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // When Bluetooth is off, the user is asked to turn it on and no scan starts, so
        // startDiscovery has to be called again afterwards.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.context.startActivity(enableBTIntent);
            return;
        }
        if (discoveryReceiver != null) {
            registeredWith.unregisterReceiver(discoveryReceiver);
        }
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Integer division: with a timeout of 10, the scan ends on the first broadcast at
                // 11000 ms or later.
                if((System.currentTimeMillis()-startTime)/1000>timeout){
                    unregisterDiscoveryReceiver();
                    AppLog.debug("--------时间结束");
                    if(posService!=null){
                        posService.onBluetoothDiscoveryFinished();
                    }
                    if (fingerPrintDevice != null) {
                        discoveryDone=true;
                        fingerPrintDevice.onBluetoothDiscoveryFinished();
                    }
                    return;
                }else if (discoveryCancelled) {
                    unregisterDiscoveryReceiver();
                    if(posService!=null){
                        posService.onBluetoothDiscoveryFinished();
                    }
                    if (fingerPrintDevice != null) {
                        discoveryDone=true;
                    }
                }

                // After a cancel the broadcast being delivered is still handled below; after the
                // time is up it is not.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // A found device counts as listed if its address matches a stored one, or if
                    // any stored device's name now reads null; either way no callback fires for
                    // it.
                    boolean device_already_in_list = false;

                    for (BluetoothDevice d : discoveredDevices) {
                        if (d.getAddress().equals(device.getAddress())) {
                            device_already_in_list = true;
                            break;
                        } else if (d.getName() == null) {
                            device_already_in_list = true;
                        }
                    }
                    if (!device_already_in_list) {
                        // Nameless devices are not stored, but they are still reported to the
                        // callbacks when not matched.
                        if(device.getName()!=null && device.getName().length() > 0 && !device.getName().equals("")){
                            discoveredDevices.add(device);
                        }
                        if(posService!=null){
                            posService.onBluetoothDeviceFound(device);

                        }
                        if (fingerPrintDevice != null) {
                            discoveryDone=true;
                            fingerPrintDevice.onBluetoothDeviceFound(device);
                        }
                    }

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // The adapter's own end-of-scan broadcast ends the scan the same way the
                    // timeout does.
                    unregisterDiscoveryReceiver();
                    if(posService!=null){
                        posService.onBluetoothDiscoveryFinished();
                    }
                    if (fingerPrintDevice != null) {
                        discoveryDone=true;
                        fingerPrintDevice.onBluetoothDiscoveryFinished();
                    }
                }

            }
        };

        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        this.context.registerReceiver(discoveryReceiver, filter);

        // Results arrive asynchronously through the receiver registered just above, which has to
        // be in place before the scan begins.
        bluetoothAdapter.startDiscovery();
    }

    private void releaseAdapter() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter = null;
        }
    }

    /**
     * Stops the adapter's scan and drops the receiver; the receiver also checks the flag if it
     * handles another broadcast.
     */
    public void cancelDiscovery() {
        discoveryCancelled = true;
        cancelAdapterDiscovery();
        unregisterDiscoveryReceiver();
    }

    private void cancelAdapterDiscovery() {
        if (null != bluetoothAdapter) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Clearing the field makes repeated calls harmless, since only a non-null receiver is
     * unregistered.
     */
    private void unregisterDiscoveryReceiver() {
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }

    protected int getBufferSize() {
        int ibuffer = receiveStream.size();
        return ibuffer;
    }

    /**
     * Returns everything received since the last reset, not just the current frame.
     */
    protected byte[] getReceivedBytes() {
        return receiveStream.toByteArray();
    }

    /**
     * Clears only receiveStream; receivedBytes, which readPacket uses, is left as it is.
     */
    protected void resetBuffer() {
        receiveStream.reset();
    }

    protected int getBufferLength() {
        return receiveStream.size();
    }


    /**
     * Splits one frame off receivedBytes. Byte 2 holds the payload length and the frame adds 4
     * bytes, so 0x05 gives a 9-byte frame. Leftover bytes stay for the next call. With fewer than
     * 4 bytes, or less than the whole frame, this returns an empty array.
     */
    public synchronized byte[] readPacket() {
        byte[] cur_pkt = new byte[0];
        if (receivedBytes.length < 4)
            return cur_pkt;

        try {
            // Masking with 0xff reads the length byte as 0..255, so a frame is at most 259 bytes.
            int packet_length = (receivedBytes[2] & 0xff) + 4;
            if (packet_length > receivedBytes.length)
                return cur_pkt;
            cur_pkt = new byte[packet_length];

            System.arraycopy(receivedBytes, 0, cur_pkt, 0, packet_length);

            AppLog.debug("cur_pkt.length : received_chars.length "+packet_length + " -- " + receivedBytes.length );
            if (packet_length != receivedBytes.length) {
                byte[] second_half_packet = new byte[receivedBytes.length
                        - packet_length];

                System.arraycopy(receivedBytes, packet_length,
                        second_half_packet, 0,
                        second_half_packet.length);
                // Keeps the extra bytes, which may be the start of the next frame, at the front of
                // the buffer.
                receivedBytes = second_half_packet;

                AppLog.info("BT second half packet len is "
                        + second_half_packet.length);
            } else {
                receivedBytes = new byte[0];
                AppLog.debug("BT second half packet len 0");
            }
        } catch (Exception ex) {
            // Should the copy fail, the whole buffer is discarded.
            AppLog.debug("ex:"+ex.toString());
            ex.printStackTrace();
            AppLog.debug(ByteUtil.bytesToHex(receivedBytes));
            receivedBytes = new byte[0];
            AppLog.debug("Something wrong in BT buffer");
        }

        return cur_pkt;
    }

    public synchronized void setState(int state) {
        AppLog.debug("setState() " + this.state + " -> " + state);
        this.state = state;

        AppLog.info("State changed to " + this.state);
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Cancels both worker threads and sets CONNECTING without starting an attempt; only connect
     * starts one.
     */
    public synchronized void start() {
        AppLog.debug("start");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(STATE_CONNECTING);
    }

    /**
     * Ignored while connected; otherwise the MAC string is turned into a device through the
     * adapter and passed to connect(BluetoothDevice).
     */
    public synchronized void connect(String mac) {
        if (STATE_CONNECTED == state) {
            return;
        }
        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        // Start the thread to connect with the given device
        connect(device);
    }

    /**
     * Returns true at once for a bonded device. Otherwise it calls the platform's createBond
     * through reflection and returns true whenever that call does not throw, whatever it returns,
     * since bonding completes asynchronously.
     */
    public boolean bondDevice(String mac) {

        try {

            BluetoothDevice mDevice = bluetoothAdapter.getRemoteDevice(mac);
            AppLog.debug("mDevice.getBondState(): " + mDevice.getBondState());
            if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }

            ((Boolean) mDevice.getClass().getMethod("createBond").invoke(mDevice)).booleanValue();
            return true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Cancels any pending attempt and closes any live link before starting a new attempt, so at
     * most one socket is in use. Because this method holds the lock, a fast failure in the new
     * thread cannot set FAILED until CONNECTING has been set here.
     */
    public synchronized void connect(BluetoothDevice device) {

        if (STATE_CONNECTED == state) {
            return;
        }
        AppLog.debug("connect to: " + device);
        if (state == STATE_CONNECTING) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    protected void setContext(Context context) {
        this.appContext = context;
    }

    /**
     * Called from ConnectThread once the socket is open. appContext must have been set through
     * setContext before this, because the broadcast is sent through it.
     */
    public synchronized void onConnected(BluetoothSocket socket,
                                         BluetoothDevice device) {

        AppLog.debug("connected");

        Intent intent = new Intent();
        intent.setAction("com.bluetooth");
        intent.putExtra("connStatus", true);
        appContext.sendBroadcast(intent);

        // Ends any other attempt started in the meantime, and any previous link, before the new
        // reader thread starts.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        AppLog.info("Connected to " + device.getName());
        setState(STATE_CONNECTED);
    }

    /**
     * Closing a socket also aborts a blocked read in ConnectedThread, which then calls
     * connectionLost and exits.
     */
    public synchronized void stop() {
        AppLog.debug("stop");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(STATE_NONE);
    }

    /**
     * The thread reference is taken under the lock, but the blocking write happens outside it, so
     * the reader thread can keep storing bytes. Both buffers are cleared first, so readPacket and
     * getReceivedBytes only see bytes that arrive after this write.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                AppLog.debug("Write to NOT connected BT, ignored");
                return;
            }
            r = connectedThread;
            receivedBytes = new byte[0];
            receiveStream.reset();
        }

        r.write(out);
    }

    /**
     * Used when the socket cannot be opened; a dropped link goes through connectionLost instead
     * and returns the state to NONE.
     */
    private void connectionFailed() {

        setState(STATE_FAILED);

        AppLog.error("Connection Failed");

    }

    private void connectionLost() {
        setState(STATE_NONE);

        AppLog.error("Connection Lost");

    }

    /**
     * Opens the RFCOMM socket on its own thread, because socket.connect blocks until it succeeds
     * or fails.
     */
    class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmp = null;

            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                AppLog.logException(e);
            }
            socket = tmp;
        }

        public void run() {
            AppLog.info("BEGIN mConnectThread");
            setName("ConnectThread");

            // The scan is stopped first because an ongoing discovery slows a connection attempt.
            bluetoothAdapter.cancelDiscovery();

            try {

                socket.connect();

            } catch (IOException e) {
                connectionFailed();
                try {
                    socket.close();
                } catch (IOException e2) {
                    AppLog.logException(e2);
                }

                return;
            }
            // Cleared under the lock before onConnected, so that onConnected, which cancels any
            // connectThread, does not close this socket.
            synchronized (BluetoothPosManager.this) {
                connectThread = null;
            }

            onConnected(socket, device);
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Owns the open socket: run reads until the stream ends or fails, and write sends on the
     * caller's thread.
     */
    class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;


        public ConnectedThread(BluetoothSocket socket) {
            AppLog.debug("create ConnectedThread");
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                AppLog.logException(e);
                // When the streams cannot be obtained, the state is set to NONE right away.
                connectionLost();
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            AppLog.info("BEGIN mConnectedThread");
            int bytes = -1;
            while (true) {
                try {
                    // read blocks for one byte and returns -1 at end of stream; an IOException is
                    // handled the same way, which ends the loop through connectionLost.
                    bytes = inputStream.read();
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLog.debug("mmInStream.read() IOException <<<");
                    bytes = -1;
                }

                if (bytes == -1) {
                    AppLog.debug("mmInStream.read() connectionLost <<<");
                    connectionLost();
                    break;
                }
                // Each byte is appended to both buffers under the manager's lock, which readPacket
                // and write also take, so they never see a half-updated buffer.
                synchronized (BluetoothPosManager.this) {
                    receiveStream.write(bytes);
                    receivedBytes = Arrays.copyOf(receivedBytes, receivedBytes.length + 1);
                    receivedBytes[receivedBytes.length - 1] = (byte) bytes;
                }
            }

        }

        /**
         * Runs on the caller's thread; a failed write sets the state to NONE, and the data is
         * logged in either case.
         */
        public void write(byte[] buffer) {

            try {
                outputStream.write(buffer);
                outputStream.flush();
            } catch (IOException e) {
                AppLog.logException(e);
                connectionLost();
            }
            AppLog.info("WRITE:" + ByteUtil.bytesToHex(buffer));
            LogFileWriter.writeLog("WRITE:" + ByteUtil.bytesToHex(buffer));
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                AppLog.logException(e);
                connectionLost();
            }
        }
    }
}
