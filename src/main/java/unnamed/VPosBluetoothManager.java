/*
 * Maintains a single classic Bluetooth link to a remote device and exchanges framed byte packets
 * over it. connect() starts a ConnectThread, then polls the shared BluetoothStatus state until the
 * link is CONNECTED, fails, is told to quit, or times out; on success it starts a ReadWriteThread.
 * That thread hands incoming bytes to ConnectionCallback, which appends them to readBuffer. The
 * read paths and handleIncomingData then poll that buffer for a complete frame. write() resets the
 * buffer and sends data as hex strings in chunks, so any response is read from an empty buffer.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dspread.xnpos.PosConnection;
import com.dspread.xnpos.bluetoothUtil.BluetoothStatus;
import com.dspread.xnpos.bluetoothUtil.BluetoothStatus.ConnectionState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class VPosBluetoothManager extends PosConnection {

    /**
     * Lazily created singleton, built on the first getInstance() call; clearInstance() drops it so
     * the next call builds a new one.
     */
    private static VPosBluetoothManager instance;
    /**
     * Remote device that connect() last resolved from the address; it is set before the link is
     * actually up.
     */
    private static BluetoothDevice connectedDevice;
    /**
     * Capacity of readBuffer; incoming chunks that would push readLength past this are dropped.
     */
    private static final int BUFFER_SIZE = 10240;

    /**
     * Thread that handles socket reads and writes with the remote device.
     */
    private ReadWriteThread socketThread;
    /**
     * Static, so it is shared across instances; connect() sets it from the wait loop and close()
     * clears it under lock.
     */
    private static boolean connected;
    /**
     * Sockets to close on disconnect; connect() clears it before each attempt and adds the
     * ConnectThread socket once connected.
     */
    private Set<BluetoothSocket> socketSet = new HashSet<BluetoothSocket>();
    public static final String ACTION_NOTIFY_UI = "NOTIFY_UI";
    public static final String MSG_INCOMING = "INCOMING_MSG";
    public static final String MSG_OUTGOING = "OUTGOING_MSG";
    public static final String MSG_ALERT = "ALERT_MSG";
    /**
     * Remote MAC address used by connect(); an empty string means no target, and the disconnect
     * paths reset it to empty.
     */
    private String address = "";
    /**
     * Set by sendString() for any non-empty string; both read paths return an empty result at once
     * while it is false.
     */
    private boolean isWrite = false;
    private Object lock = new Object();

    /**
     * Default comes from DeviceQuirks; it is read and changed only through isAutoBond() and
     * setAutoBond().
     */
    private boolean autoBond = DeviceQuirks.needsAutoBond();

    public static final String TAG = "VPosBluetooth";

    private ConnectThread connectThread = null;
    private boolean closing = false;
    private boolean manualClose = false;
    private ReadWriteThread.ReadListener listener = null;
    private boolean connecting = false;

    public static final String KEY_DEVICE_ADDRESS = "device_address";
    public static final String KEY_DISCONNECTED_ADDRESS = "disconnected_device_address";
    public static final int MSG_CONNECT_STATE = 1000000001;
    public static final int MSG_READ = 1000000002;
    public static final int MSG_WRITE = 1000000003;
    public static final int MSG_DEVICE_NAME = 1000000004;
    public static final String KEY_TOAST = "toast";
    public static final int MSG_TOAST = 1000000005;
    public static final int MSG_ERROR = 1000000006;

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUSY = 2;

    /**
     * Accumulates incoming bytes from the reader thread; the first readLength bytes are valid and
     * every read path parses from index 0.
     */
    private byte[] readBuffer = new byte[BUFFER_SIZE];
    /**
     * Volatile because the reader thread's callback increments it while read(), readPacket() and
     * the connect loop poll it from another thread.
     */
    private volatile int readLength = 0;
    /**
     * Total frame size computed by readPacket() from the header, i.e. the declared body length
     * plus 4 header bytes.
     */
    private int expectedLength = 0;
    private int lastLength = 0;
    /**
     * Last complete frame copied out by readPacket(); it is returned again when the buffer does
     * not start with the frame marker.
     */
    private byte[] packetBuffer = new byte[0];
    /**
     * Always true in this class, so write() always splits data into chunks.
     */
    private boolean singlePacketMode = true;

    private boolean receiveEnabled = false;
    public boolean needQuit = false;

    /**
     * Maps two broadcast action strings to effects: the connect-success action forces the shared
     * state to CONNECTED, and the data action only logs.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                BluetoothStatus.setState(ConnectionState.CONNECTED);
            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                AppLog.info("ACTION_DATA_TO_GAME");
            }
        }
    };

    private VPosBluetoothManager() {
        listener = new ConnectionCallback();
    }

    protected static BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    class ConnectionCallback implements ReadWriteThread.ReadListener {
        private ConnectionCallback() {
        }

        /**
         * Runs on the ReadWriteThread. It appends n bytes after the existing data, so for example
         * 20 buffered bytes plus a 10-byte chunk give readLength 30. When async read is pending,
         * it clears that flag and parses the buffer at once.
         */
        @Override
        public void onDataReceived(byte[] b, int n) {
            // A chunk that would overflow the 10240-byte buffer is skipped whole, and readLength
            // is left unchanged.
            if (readLength + n <= BUFFER_SIZE) {
                System.arraycopy(b, 0, readBuffer, readLength, n);
                readLength += n;
                byte[] bb = new byte[n];
                System.arraycopy(b, 0, bb, 0, n);
                AppLog.debug("MESSAGE_READ" + ">>" + n + ", "
                        + ByteUtil.toHex(bb));
                if (isAsyncRead()) {
                    setAsyncRead(false);
                    handleIncomingData();
                }
            }

            return;
        }

        /**
         * Only CONNECTED_FAIL is forwarded, to both the POS listener and the connect listener if
         * they are set; other states are ignored here.
         */
        @Override
        public void onStateChanged(ConnectionState state) {
            if (state == ConnectionState.CONNECTED_FAIL) {
                if (posListener != null) {
                    posListener.onConnectFailed();
                }
                if (connectListener != null) {
                    connectListener.onConnectFailed();
                }
            }
        }
    }

    /**
     * Turns the buffered bytes into one listener callback. readPacket() signals "not connected"
     * with null, "nothing usable" with an empty array, and "more bytes than the header declares"
     * with a one-byte array. Each of these clears the buffer so the next packet starts at index 0.
     */
    private void handleIncomingData() {
        byte[] b = readPacket();
        if (b == null) {
            AppLog.debug("没有连接");
            resetReadBuffer();
            return;
        } else if (b.length == 0) {
            AppLog.debug("b.length == 0");
            resetReadBuffer();
            return;
        } else if (b.length == 1) {
            AppLog.debug("b.length ==1");
            resetReadBuffer();
            return;
        }

        // Receiving is switched off while the frame is parsed, and it is switched back on only if
        // the frame flag check passes.
        setReceiver(false);
        AppLog.verbose("doTrade()setReceiver(false);");
        // Clears the length tracking so the next readPacket() call computes it again from a fresh
        // header.
        expectedLength = 0;
        lastLength = 0;
        String tlv = null;
        FrameParser mFrameParser = parseFrame(b);
        if (mFrameParser != null) {
            if (mFrameParser.checkFlag()) {
                // The frame layout is: command at byte 2, text length at byte 3, the text, then a
                // TLV length byte and the TLV. For example, with a length of 3 the text is bytes 4
                // to 6, the TLV length is byte 7 and the TLV starts at byte 8.
                int cmd = ByteUtil.toInt(mFrameParser.copyRange(2, 1));
                int length = ByteUtil.toInt(mFrameParser.copyRange(3, 1));
                String data = new String(mFrameParser.copyRange(4, length));
                int tlvLen_offset = 4 + length;
                int tlvLen = ByteUtil.toInt(mFrameParser.copyRange(tlvLen_offset, 1));
                tlv = ByteUtil.toHex(mFrameParser.copyRange(tlvLen_offset + 1, tlvLen));
                AppLog.debug("mod:" + cmd);
                if (posListener != null) {
                    posListener.onMessage(cmd, data, tlv);
                }
                AppLog.debug("MESSAGE_READ" + ":" + ByteUtil.toHex(b));
                setReceiver(true);
            }
        }
    }

    protected void clearInstance() {
        instance = null;
    }

    @Override
    public boolean isConnected() {
        if (BluetoothStatus.getState() == ConnectionState.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Tears down the reader thread and every tracked socket, but only when an address is set and a
     * reader thread exists. It pauses 150 ms before the teardown and 200 ms after it, and it holds
     * the closing flag for the duration.
     */
    private void disconnectSocket() {
        closing = true;
        if (address != null && !"".equals(address)) {
            if (socketThread != null) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                socketThread.running = false;
                socketThread.close();
                BluetoothStatus.setState(ConnectionState.DISCONNECTED);
                // Dropping the thread reference makes a later disconnectSocket() call skip the
                // teardown, and it makes sendString() skip writing.
                socketThread = null;
                for (BluetoothSocket socket : socketSet) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                socketSet.clear();
                address = "";

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        closing = false;
    }

    @Override
    public void disconnect(String bleName) {
        if (socketThread != null) {
            socketThread.running = false;
            socketThread.close();
            for (BluetoothSocket socket : socketSet) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            socketSet.clear();
            address = "";
            BluetoothStatus.setState(ConnectionState.DISCONNECTED);
            if (address != null && !"".equals(address)
                    && address.equals(bleName)) {
                address = "";
            }
        }
    }

    /**
     * A null or empty address tears everything down (close, then socket disconnect) and marks the
     * close as manual. Any other value is only stored; nothing connects until connect() is called.
     */
    @Override
    public void setAddress(String addr) {

        AppLog.debug("[VPosBluetooth_2mode--]" + addr);
        if (addr == null || "".equals(addr)) {
            manualClose = true;
            AppLog.info("[VPosBluetooth-]------address is null");
            close();
            connected = false;
            disconnectSocket();
            address = "";
        } else {
            AppLog.info("[VPosBluetooth]------address is" + addr);
            address = addr;
        }
    }

    public static VPosBluetoothManager getInstance() {
        if (instance == null) {
            instance = new VPosBluetoothManager();
        }
        return instance;
    }

    /**
     * Waits for the device to become bonded, checking up to 120 times. While bonding is in
     * progress each check sleeps 500 ms, so the wait can reach about 60 s. When the device is
     * unbonded it requests a bond once, and a second unbonded state ends the loop with false. Two
     * specific models skip bonding and return true, and an exception anywhere also ends in true.
     */
    private boolean pairDevice(BluetoothDevice device) {
        try {
            if (Build.MODEL.equals("HUAWEI D2-6070")
                    || Build.MODEL.equals("Lenovo A798t")) {
                return true;
            }

            boolean bonded = false;
            boolean repair = false;
            AppLog.debug("VPosBluetoothbondtime====" + getConnectTimeout());
            // On one specific model an existing bond is removed first, so the loop below bonds the
            // device again.
            if (Build.MODEL.equals("BL-915441") && Build.BRAND.equals("BL-915441")
                    && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                BondHelper.removeBond(device);
                AppLog.error("+++++BluetoothDevice");
            }
            for (int i = 0; i < 120; i++) {
                if (bonded) {
                    return true;
                } else {

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        AppLog.debug("VPosBluetoothdevice bonded.");
                        bonded = true;
                        repair = false;
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        try {
                            AppLog.debug("VPosBluetoothbonding ...");
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        try {
                            if (repair) {
                                AppLog.debug("VPosBluetoothbond failed");
                                break;
                            } else {
                                AppLog.debug("VPosBluetoothstart bond device");
                                BondHelper.createBond(device);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                repair = true;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return bonded;
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Blocks the caller until the link is up or the attempt ends. It returns false at once if the
     * adapter is off or no address is set, and it returns true at once if the state is already
     * CONNECTED. Otherwise it may bond the device, starts a ConnectThread, and polls the shared
     * state every 1 ms. On CONNECTED it starts the reader thread on the ConnectThread's socket.
     */
    @Override
    public boolean connect() {
        connecting = true;
        BluetoothAdapter aAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!aAdapter.isEnabled()) {
            connecting = false;
            return false;
        }

        if (address == null || "".equals(address)) {
            connecting = false;
            return false;
        }

        if (BluetoothStatus.getState() == ConnectionState.CONNECTED) {

            connecting = false;
            connected = true;
            return true;
        } else {
            socketSet.clear();
            setAsyncRead(false);
            BluetoothDevice device = aAdapter.getRemoteDevice(address);
            connectedDevice = device;

            if (isAutoBondBeforeConnect()) {
                AppLog.debug("isAutoBondBeforeConnect");
                // With a connect mode above 1 and a non-zero option, any existing bond is removed,
                // and the method waits 2 s before pairing again.
                if (getConnectMode() > 1 && getConnectOption() != 0) {
                    AppLog.debug("conect bluetooth: " + getConnectMode() + " ,: "
                            + getConnectOption());
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        BondHelper.removeBond(device);
                        AppLog.debug("removebond+++++BluetoothDevice");
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A failed pairing aborts the connect only when the mode is not 1. This early
                // return skips resetting the connecting flag.
                if (pairDevice(device) || getConnectMode() == 1) {

                } else {
                    AppLog.error("pair fail");
                    return false;
                }
            }
            BluetoothStatus.setState(ConnectionState.CONNECTING);
            connectThread = new ConnectThread(device);
            connectThread.start();

            int i = 0;
            while (true) {
                // NOCONNECT keeps the loop waiting; only CONNECTED_FAIL ends it as a failure.
                if (BluetoothStatus.getState() == ConnectionState.NOCONNECT
                        || BluetoothStatus.getState() == ConnectionState.CONNECTED_FAIL) {
                    if (BluetoothStatus.getState() == ConnectionState.CONNECTED_FAIL) {
                        AppLog.debug("open false+++");
                        connected = false;
                        break;
                    }
                } else if (BluetoothStatus.getState() == ConnectionState.CONNECTED) {
                    // A 100 ms pause after CONNECTED, before the reader thread is created on the
                    // socket.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    socketThread = new ReadWriteThread(ConnectThread.socket,
                            listener);
                    socketThread.running = true;
                    socketThread.start();

                    connected = true;

                    socketSet.add(ConnectThread.socket);
                    break;
                }

                if (isNeedQuit()) {
                    connected = false;
                    break;
                }

                try {
                    Thread.sleep(1);// 1ms
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each pass sleeps at least 1 ms, and the loop allows getConnectTimeout() * 10000
                // passes. For example, a timeout value of 3 allows 30000 passes, which takes at
                // least 30 s.
                if (i++ < getConnectTimeout() * 10 * 1000)
                    continue;
                connected = false;

                AppLog.error("时间超出连接");
                break;
            }
        }
        // Any failure, timeout or quit releases sockets and the reader thread, so the next attempt
        // starts clean.
        if (connected == false) {
            disconnectSocket();
            connectThread = null;
        }
        if (!connected) {
            connecting = false;
        }
        return connected;
    }

    protected boolean isSocketConnected() {
        return BluetoothStatus.getState() == ConnectionState.CONNECTED;
    };

    protected boolean isAutoBond() {
        return autoBond;
    }

    protected void setAutoBond(boolean b) {
        autoBond = b;
    }

    /**
     * Sets async read, so the next chunk that arrives goes straight to handleIncomingData(), and
     * clears the connected flag.
     */
    @Override
    public void close() {
        AppLog.info("[VPosBluetooth] close()");

        setAsyncRead(true);

        if (connected) {
            synchronized (lock) {
                connected = false;
            }
        }
    }

    /**
     * Only the first 4 bytes are zeroed, because those are the bytes the frame marker and length
     * checks read. Old data past them is not cleared, but readLength 0 makes it invalid.
     */
    @Override
    public void resetReadBuffer() {
        readLength = 0;
        for (int i = 0; i < 4; i++) {
            readBuffer[i] = 0;
        }
    }

    /**
     * Update mode expects DP-headed frames with an XOR check byte. Otherwise frames start with
     * 0x4d. Any exception becomes an empty array.
     */
    @Override
    public byte[] read() {
        try {
            if (isUpdateMode()) {
                AppLog.debug("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                return readPlainResponse();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Busy-waits until the buffer holds a whole DP frame. The frame has a 12-byte header, with the
     * body length taken from bytes 4 and 5, so the total is 12 plus the body length. It returns
     * empty on a wrong header, a lost connection, a quit request, or a check-byte mismatch.
     */
    private byte[] readUpdateResponse() {
        byte[] data = new byte[0];
        try {

            if (!isWrite) {
                AppLog.debug("Read:!isWrite");
                return data;
            }
            int dataLength = 0;
            byte[] lenbuf = new byte[2];
            while (true) {
                if (isSocketConnected()) {

                    if (isNeedQuit()) {
                        return new byte[0];
                    }
                    if (readLength >= 6) {
                        if (readBuffer[0] == 'D') {
                            if (readBuffer[1] == 'P') {
                                int index = 4;
                                for (int i = 0; i < lenbuf.length; i++) {
                                    if (isNeedQuit()) {
                                        AppLog.debug("超时超时超时超时超时6");
                                        return new byte[0];
                                    }
                                    lenbuf[i] = readBuffer[index++];
                                }
                                dataLength = ByteUtil.toInt(lenbuf);

                            } else {
                                AppLog.debug("head[1] != 'P'");
                                return new byte[0];
                            }

                        } else {
                            AppLog.debug("head[0] != 'D'");
                            return new byte[0];
                        }
                    }
                    // Before 6 bytes have arrived, dataLength is still 0, which gives a 12-byte
                    // frame size; the loop keeps spinning until enough bytes arrive.
                    if (readLength >= 13 || dataLength == 0) {

                        int frameLength = 12 + dataLength;
                        if (readLength >= frameLength) {
                            byte[] temp = new byte[frameLength];
                            System.arraycopy(readBuffer, 0, temp, 0, frameLength);
                            AppLog.debug("Read: " + ByteUtil.toHex(temp));
                            byte crc = 0x00;
                            // The check byte is the XOR of every frame byte except byte 11, and
                            // the result must equal byte 11.
                            for (int index12 = 0; index12 < frameLength; index12++) {
                                if (index12 != 11) {
                                    crc ^= temp[index12];
                                }
                            }
                            AppLog.debug("crc: " + crc + ", check: " + temp[11]);
                            if (crc != temp[11]) {
                                AppLog.debug("-------crc error------------- " + crc);
                                return new byte[0];
                            }
                            return temp;
                        }
                    }
                } else {
                    AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");

                    return data;
                }
            }
        } catch (Exception e) {
            AppLog.verbose("Read:" + e.toString());
            data = new byte[0];
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Spins until the buffer holds exactly one 0x4d frame and returns a copy of it. It returns an
     * empty array if the first byte is not 0x4d, if more bytes arrived than the header declares,
     * or if the link drops or a quit is requested. It returns empty at once unless async read or a
     * prior write is pending.
     */
    private byte[] readPlainResponse() {
        byte[] b = new byte[0];
        try {
            if (!isAsyncRead() && !isWrite) {
                return b;
            }
            int dataLength = 0;
            while (true) {
                if (isSocketConnected()) {
                    if (readLength > 0) {
                        if (readLength != dataLength) {
                            byte[] temp = new byte[readLength];
                            System.arraycopy(readBuffer, 0, temp, 0,
                                    readLength);
                        }
                    }

                    if (readLength > 3) {
                        if (readBuffer[0] == 0x4d) {
                            // The low length byte is made unsigned; the high byte is used as read.
                            // The total adds 4 header bytes, so for example 4d 00 10 declares 16 +
                            // 4 = 20 bytes.
                            int posLenLow = readBuffer[2];
                            if (posLenLow < 0)
                                posLenLow += 256;
                            int posLenHigh = readBuffer[1];
                            int posLen = posLenLow + posLenHigh * 256 + 4;
                            if (posLen == readLength) {
                                b = new byte[readLength];
                                System.arraycopy(readBuffer, 0, b, 0,
                                        readLength);
                                break;
                            } else if (posLen < readLength) {
                                break;
                            }

                        } else {
                            break;
                        }
                    }

                    if (isNeedQuit()) {
                        AppLog.info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        return new byte[0];
                    }
                    dataLength = readLength;
                } else {
                    AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }

            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        AppLog.info("Read:" + ByteUtil.toHex(b));

        return b;
    }

    /**
     * A non-blocking version of the 0x4d frame check, used from the reader callback. It stores a
     * complete frame in packetBuffer and returns a one-byte marker array if the buffer holds more
     * than the declared length. While the frame is incomplete, it returns the previous
     * packetBuffer.
     */
    private byte[] readPacket() {
        try {
            if (isSocketConnected()) {
                if (readLength > 0) {
                    if (readLength != lastLength) {
                        byte[] current = new byte[readLength];
                        System.arraycopy(readBuffer, 0, current, 0, readLength);

                    }
                }

                lastLength = readLength;
                if (readLength > 3) {
                    if (readBuffer[0] == 0x4d) {
                        expectedLength = readBuffer[2];
                        if (expectedLength < 0)
                            expectedLength += 256;
                        int posLenHigh = readBuffer[1];

                        expectedLength = expectedLength + posLenHigh * 256 + 4;
                        if (expectedLength == readLength) {
                            packetBuffer = new byte[readLength];
                            System.arraycopy(readBuffer, 0, packetBuffer, 0,
                                    readLength);
                        } else if (expectedLength < readLength) {
                            return new byte[1];
                        }
                    } else {
                        return packetBuffer;
                    }
                }

                if (isNeedQuit()) {
                    AppLog
                            .info("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    packetBuffer = new byte[0];
                    return packetBuffer;
                }
            } else {
                AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
        } catch (Exception e) {
            packetBuffer = new byte[0];
            e.printStackTrace();
        }

        return packetBuffer;

    }

    private static final int PACKET_CHUNK_SIZE = 128;

    /**
     * Clears the receive buffer and the write-success flag before sending, so a reply cannot mix
     * with old bytes. In chunk mode, input that is empty or longer than 1024 bytes returns without
     * sending, and the success flag stays false.
     */
    @Override
    public void write(byte[] data) {

        boolean rtn = false;
        resetReadBuffer();
        setReceiver(false);
        setWriteSuccess(false);

        AppLog.verbose("Write:" + ByteUtil.toHex(data));
        if (singlePacketMode) {// 单包

            int packetLength = data.length;
            if (packetLength == 0)
                return;
            if (packetLength > 1024) {
                return;
            }
            // Full 128-byte chunks are sent first, 20 ms apart, then the remainder. For example,
            // 300 bytes go out as 128, 128 and then 44 bytes, and the last send decides the
            // success flag.
            int times = packetLength / PACKET_CHUNK_SIZE;
            int begin = 0;
            for (; times-- != 0;) {
                byte[] chunk = new byte[PACKET_CHUNK_SIZE];
                System.arraycopy(data, begin, chunk, 0, PACKET_CHUNK_SIZE);
                rtn = sendString(ByteUtil.toHex(chunk));
                if (!rtn) {
                    setWriteSuccess(false);
                    return;
                }
                packetLength -= PACKET_CHUNK_SIZE;
                begin += PACKET_CHUNK_SIZE;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (packetLength != 0) {
                byte[] chunk = new byte[packetLength];
                System.arraycopy(data, begin, chunk, 0, packetLength);
                rtn = sendString(ByteUtil.toHex(chunk));
            }

        } else {
            rtn = sendString(ByteUtil.toHex(data));
        }

        setWriteSuccess(rtn);
    }

    /**
     * Passes the hex string to the reader/writer thread when one exists. It reports success for
     * any non-empty string, which also arms the read paths through isWrite.
     */
    private boolean sendString(String str) {
        isWrite = false;
        if (str.length() > 0) {
            if (socketThread != null) {
                socketThread.write(str);

            }
            isWrite = true;
        }

        return isWrite;
    }

    /**
     * close() runs first, so the connected flag is cleared before the sockets are torn down.
     */
    @Override
    public void closeAndDisconnect() {
        close();
        disconnectSocket();
    }

    @Override
    public Set<BluetoothSocket> getSockets() {
        return socketSet;
    }

    @Override
    public void setReceiveEnabled(boolean enable) {
        receiveEnabled = enable;
    }

    protected void cleanUp() {

    }

    /**
     * Only asks the reader thread to stop; unlike disconnectSocket(), it leaves the thread
     * reference and the sockets in place.
     */
    protected void stopSocketThread() {
        if (socketThread != null) {
            socketThread.running = false;
        }
    }

}
