/*
 * Maintains one Bluetooth link to a remote device, writes command bytes to it, and collects and
 * frames the bytes it sends back. connect() bonds the device if needed and starts a ConnectThread.
 * It then polls the global BluetoothStatus state until the link is up, has failed, is aborted or
 * has run out of iterations, and on success starts a ReadWriteThread. That thread's
 * BluetoothListener appends every incoming chunk to readBuffer and advances the volatile
 * readCount. Readers in other threads poll those two fields to cut out 'M' frames (readMessage,
 * readPacket) or 'D''P' frames with an XOR check (readDpPacket). write() empties the buffer before
 * sending, so a reply always starts at index 0; setDeviceAddress must supply an address before
 * connect() can succeed.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dspread.xnpos.PosChannel;
import com.dspread.xnpos.bluetoothUtil.BluetoothStatus;
import com.dspread.xnpos.bluetoothUtil.BluetoothStatus.BluetoothConnectState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class BluetoothChannel extends PosChannel {

    public static final String TAG = "VPosBluetooth";
    public static final String NOTIFY_UI_KEY = "NOTIFY_UI";
    public static final String INCOMING_MSG_KEY = "INCOMING_MSG";
    public static final String OUTGOING_MSG_KEY = "OUTGOING_MSG";
    public static final String ALERT_MSG_KEY = "ALERT_MSG";
    public static final String DEVICE_ADDRESS_KEY = "device_address";
    public static final String DISCONNECTED_ADDRESS_KEY = "disconnected_device_address";
    public static final int MSG_STATE_CHANGE = 1000000001;
    public static final int MSG_READ = 1000000002;
    public static final int MSG_WRITE = 1000000003;
    public static final int MSG_DEVICE_NAME = 1000000004;
    public static final String TOAST_KEY = "toast";
    public static final int MSG_CONNECTION_LOST = 1000000005;
    public static final int MSG_TOAST = 1000000006;
    public static final int STATE_NONE = 1;
    public static final int STATE_CONNECTED = 2;

    private static BluetoothChannel instance;
    /**
     * Static, so it is shared by every instance getInstance builds and is not reset by
     * releaseInstance; connect, disconnect and setDeviceAddress keep it in step with the link.
     */
    private static boolean connected;

    /**
     * Holds the socket of the current link; the disconnect paths close every entry and then clear
     * the set.
     */
    private Set<BluetoothSocket> sockets = new HashSet<BluetoothSocket>();
    private String address = "";
    /**
     * Set by writeString when a string was handed to the read/write thread; readDpPacket returns
     * nothing unless it is true, and readMessage also starts polling when it is true.
     */
    private boolean writing = false;
    private Object lock = new Object();
    private boolean twoMode = DeviceQuirks.isTwoModeEnabled();
    private ConnectThread connectThread = null;

    private boolean closing = false;
    /**
     * Capacity of the receive buffer, 10240 bytes; a chunk that would push readCount past it is
     * dropped whole.
     */
    private static final int BUFFER_SIZE = 1024 * 10;
    private ReadWriteThread connectedThread;
    private ReadWriteThread.ReadListener listener = null;

    private boolean connecting = false;
    private byte[] readBuffer = new byte[BUFFER_SIZE];
    /**
     * Volatile because the listener thread advances it while the reader methods in other threads
     * poll it.
     */
    private volatile int readCount = 0;
    /**
     * Total frame length computed by readPacket from the 'M' header; handleResponse resets it to 0
     * after it takes a whole frame.
     */
    private int expectedLength = 0;
    private int prevCount = 0;
    private byte[] packet = new byte[0];

    /**
     * When true, write() splits the data into BLOCK_SIZE pieces and enforces a 1024-byte limit;
     * otherwise all the data goes out as one hex string.
     */
    private boolean packetMode = true;
    private boolean receiveEnabled = false;
    private static final int BLOCK_SIZE = 128;
    public boolean ready = false;

    private BluetoothChannel() {

        this.listener = new BluetoothListener();
    }

    /**
     * Runs on the listener thread each time isPacketReady() holds, and reads one frame with
     * readPacket. A null result means there is no connection, and an empty array means no complete
     * frame. A one-byte array is the marker readPacket returns when more bytes arrived than the
     * header announced. All three empty the buffer.
     */
    private void handleResponse() {
        byte b[] = readPacket();
        if (b == null) {//disconnect
            AppLog.debug("没有连接");
            clearReadBuffer();
        } else if (b.length == 0) {
            AppLog.debug("b.length == 0");
            clearReadBuffer();
        } else if (b.length == 1) {
            AppLog.debug("b.length ==1");
            clearReadBuffer();
        } else {
            // Receiving stays switched off while the frame is parsed, and it is switched on again
            // only when the frame passes checkFlag.
            setReceiving(false);
            AppLog.logError("doTrade()setReceiver(false);");

            expectedLength = 0;
            prevCount = 0;

            FrameParser frameParser = parseFrame(b);

            if (frameParser != null && frameParser.checkFlag()) {
                // Frame layout: byte 2 is the command and byte 3 the length of the track text that
                // starts at byte 4. The byte after that text gives the length of the masked PAN
                // that follows. For example, len 5 puts the PAN length at byte 9 and the PAN from
                // byte 10.
                int cmd = ByteUtil.bytesToInt(frameParser.copyRange(2, 1));
                int len = ByteUtil.bytesToInt(frameParser.copyRange(3, 1));
                String encTracks = new String(frameParser.copyRange(4, len));
                int offset = 4 + len;
                int maskPanLength = ByteUtil.bytesToInt(frameParser.copyRange(offset, 1));
                String maskPAN = ByteUtil.bytesToHex(frameParser.copyRange(offset + 1, maskPanLength));
                AppLog.debug("mod:" + cmd);
                if (callback != null) callback.onMessage(cmd, encTracks, maskPAN);

                AppLog.debug("MESSAGE_READ:" + ByteUtil.bytesToHex(b));

                setReceiving(true);
            }
        }
    }

    /**
     * Clears the shared instance so the next getInstance call builds a new one; the static
     * connected flag keeps its value.
     */
    protected void releaseInstance() {
        instance = null;
    }

    @Override
    public boolean isDeviceConnected() {

        // Answers from the global BluetoothStatus state that connect() polls, not from the
        // connected field.
        if (BluetoothStatus.getState() == BluetoothConnectState.CONNECTED) {
            return true;
        } else
            return false;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    /**
     * Full teardown, used after a failed connect and on shutdown. It does nothing unless an
     * address is set and a read/write thread exists. In that case it stops and closes the thread,
     * marks the state DISCONNECTED, closes all sockets and empties the address.
     */
    private void disconnectInternal() {
        closing = true;
        if (this.address != null && !"".equals(this.address)) {
            if (connectedThread != null) {
                try {
                    // The pause before teardown and the one after closing the sockets, 150 ms and
                    // then 200 ms, make each teardown block its caller for at least 350 ms.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connectedThread.running = false;
                connectedThread.close();
                BluetoothStatus.setState(BluetoothConnectState.DISCONNECTED);
                connectedThread = null;

                for (BluetoothSocket socket :
                        sockets) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                sockets.clear();
                this.address = "";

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
    public void disconnectDevice(String address) {
        // Same teardown as disconnectInternal but without the pauses; it runs only while a
        // read/write thread exists, and it closes every socket whatever address is passed.
        if (connectedThread != null) {
            connectedThread.running = false;
            connectedThread.close();

            for (BluetoothSocket socket :
                    sockets) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            sockets.clear();
            this.address = "";

            BluetoothStatus.setState(BluetoothConnectState.DISCONNECTED);
            if (this.address != null && !"".equals(this.address)) {
                if (this.address.equals(address))
                    this.address = "";
            }

        }
    }


    private boolean addressCleared = false;

    @Override
    public void setDeviceAddress(String address) {
        AppLog.debug("[VPosBluetooth_2mode--]" + address);
        // A non-empty address only stores it for the next connect(); a null or empty address tears
        // the link down instead.
        if (address != null && !"".equals(address)) {
            AppLog.error("[VPosBluetooth_2mode--]------address is" + address);
            this.address = address;
        } else {
            this.addressCleared = true;
            AppLog.error("[VPosBluetooth_2mode--]------address is null");
            this.disconnect();
            connected = false;
            // disconnectInternal skips its work when the address is empty, so it runs while the
            // old address is still set, and the address is emptied only afterwards.
            disconnectInternal();
            this.address = "";
        }
    }

    protected void onClose() {

    }

    /**
     * Lazily creates the single shared instance on its first call and returns the same one until
     * releaseInstance clears it.
     */
    public static BluetoothChannel getInstance() {
        if (instance == null) {
            instance = new BluetoothChannel();
        }
        return instance;
    }

    /**
     * Polls the bond state for up to 120 rounds. A bonding round sleeps 500 ms, so waiting alone
     * can take about 60 s. The first BOND_NONE round requests a bond. A second BOND_NONE round
     * after that request counts as failure. A BONDED round sets paired, and the next round exits
     * the loop.
     */
    private boolean bondDevice(BluetoothDevice device) {
        boolean paired = false;
        boolean pairing = false;
        try {
            // These two models skip bonding and are reported as paired.
            if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t")) {
                return true;
            }

            AppLog.debug("VPosBluetoothbondtime====" + getBondTime());

            // wait up to 120 rounds for the device to become bonded
            for (int i = 0; i < 120; ++i) {
                if (paired) {
                    break;
                }
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    AppLog.debug("VPosBluetoothdevice bonded.");
                    paired = true;
                    pairing = false;
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    try {
                        AppLog.debug("VPosBluetoothbonding ...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {

                    try {
                        if (pairing) {
                            AppLog.debug("VPosBluetoothbond failed");
                            break;
                        }

                        AppLog.debug("VPosBluetoothstart bond device");
                        BondHelper.createBond(device);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        pairing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns false when bonding failed or the rounds ran out; an exception outside the
            // inner try ends the method with true.
            return paired;
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Maps the action "ACTION_CONNECT_SUCCESS" to the CONNECTED state, which is the state
     * connect() polls for; the other action is only logged.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                BluetoothStatus.setState(BluetoothConnectState.CONNECTED);
            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                AppLog.error("ACTION_DATA_TO_GAME");
            }

        }
    };


    @Override
    public boolean connect() {
        // Returns false at once when the adapter is off or no address is set. It returns true at
        // once if the global state already reads CONNECTED, without starting new threads.
        connecting = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connecting = false;
            return false;
        }
        if (this.address == null || "".equals(this.address)) {
            connecting = false;
            return false;
        }
        if (BluetoothStatus.getState() == BluetoothConnectState.CONNECTED) {
            connecting = false;
            connected = true;
            return true;
        }
        sockets.clear();

        // Sockets and the read state are reset before the new attempt, so a stale socket cannot be
        // closed later as if it were this link's.
        setReadState(false);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address);

        if (shouldBondDevice()) {
            bondDevice(device);
        }

        BluetoothStatus.setState(BluetoothConnectState.CONNECTING);
        connectThread = new ConnectThread(device);
        connectThread.start();
        // Counts loop rounds rather than milliseconds; each round sleeps at least 1 ms, so the
        // 20000-round limit means at least about 20 s of waiting.
        int time = 0;
        //connecting

        while (true) {
            // Only CONNECTED or CONNECTED_FAIL end the loop through the state. Other states fall
            // through to the abort and round checks.
            if (BluetoothStatus.getState() != BluetoothConnectState.NOCONNECT) {
                AppLog.error("!!!!!!!!BluetoothConnectState.NOCONNECT");
                if (BluetoothStatus.getState() == BluetoothConnectState.CONNECTED) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The read/write thread wraps the static socket left by ConnectThread, and
                    // that socket is recorded so the disconnect paths can close it.
                    connectedThread = new ReadWriteThread(ConnectThread.socket, listener);
                    connectedThread.running = true;
                    connectedThread.start();
                    connected = true;
                    sockets.add(ConnectThread.socket);
                    break;
                }
                if (BluetoothStatus.getState() == BluetoothConnectState.CONNECTED_FAIL) {
                    AppLog.debug("open false");
                    connected = false;
                    break;
                }
            }
            if (shouldAbort()) {
                connected = false;
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (time >= 20000) {
                connected = false;
                break;
            }
            time++;
        }

        // On any failure the partial link is torn down; connecting stays true after a success.
        if (!connected) {
            disconnectInternal();
            connectThread = null;
        }
        if (!connected) {
            connecting = false;
        }
        return connected;
    }


    protected boolean isConnectedState() {
        return BluetoothStatus.getState() == BluetoothConnectState.CONNECTED;
    }

    protected boolean isTwoMode() {
        return twoMode;
    }

    public void setTwoMode(boolean flag) {
        twoMode = flag;
    }


    @Override
    public void disconnect() {
        AppLog.error("[VPosBluetooth_2mode] close()");
        // Only resets the read state and the connected flag; threads and sockets stay open until
        // disconnectInternal or disconnectDevice runs.
        setReadState(true);
        if (connected) {
            synchronized (lock) {
                connected = false;
            }
        }

    }

    @Override
    public void clearReadBuffer() {
        // With readCount at 0, the next chunk is written from index 0. The first four bytes, where
        // the readers look for the frame header, are zeroed; later bytes keep old data but lie
        // beyond readCount.
        readCount = 0;
        for (int i = 0; i < 4; i++) {
            readBuffer[i] = 0;
        }
    }

    @Override
    public byte[] read() {
        try {
            // Update replies use the 'D''P' framing and all other replies use the 'M' framing; any
            // exception ends in an empty array.
            if (isUpdatePending()) {
                AppLog.debug("Read:readUpdateResponse");
                return readDpPacket();
            } else return readMessage();
        } catch (Exception localException) {
        }
        return new byte[0];
    }


    /**
     * Spins until the connection drops, shouldAbort() is true, or the buffer holds exactly a
     * 12-byte header plus the payload length read from header bytes 4 and 5.
     */
    private byte[] readDpPacket() {
        byte[] bytes = new byte[0];
        try {
            if (!writing) {
                AppLog.debug("Read:!isWrite");
                return bytes;
            }
            int packLen = 0;
            byte[] packLenBuf = new byte[2];
            while (isConnectedState()) {
                if (shouldAbort()) {
                    return new byte[0];
                }

                // The header is checked only once six bytes are in. A first byte other than 'D',
                // or a second byte other than 'P', ends the read with an empty array.
                if (readCount >= 6 && readBuffer[0] == 'D') {
                    if (readBuffer[1] == 'P') {
                        // payload length is taken from header bytes 4 and 5
                        int headerIndex = 4;
                        for (int i = 0; i < 2; ++i) {
                            if (shouldAbort()) {
                                AppLog.debug("超时超时超时超时超时超时6");
                                return new byte[0];
                            }
                            packLenBuf[i] = readBuffer[headerIndex];
                            headerIndex = headerIndex + 1;
                        }
                        packLen = ByteUtil.bytesToInt(packLenBuf);
                    } else {
                        AppLog.debug("head[1] != 'P'");
                        return new byte[0];
                    }
                } else if (readCount >= 6 && readBuffer[0] != 'D') {
                    AppLog.debug("head[0] != 'D'");
                    return new byte[0];
                }
                if (readCount < 13) {
                    if (packLen != 0)
                        continue;
                }
                // Example: a payload length of 4 returns when readCount is exactly 16. If more
                // bytes than that arrive, the equality never holds, and the loop ends only through
                // shouldAbort or a lost connection.
                if (readCount == packLen + 12) {
                    byte[] pack = new byte[packLen + 12];
                    System.arraycopy(readBuffer, 0, pack, 0, packLen + 12);
                    AppLog.debug("Read: " + ByteUtil.bytesToHex(pack));
                    // byte 11 holds the XOR of all other bytes
                    int checksum = 0;
                    // Each byte is sign-extended before the XOR, so the result is always the
                    // sign-extended form of one byte and compares correctly with the signed
                    // pack[11].
                    for (int k = 0; k < pack.length; k++) {
                        if (k != 11) {
                            checksum ^= pack[k];
                        }
                    }
                    AppLog.debug("crc: " + checksum + ", check: " + pack[11]);
                    if (checksum == pack[11]) {
                        return pack;
                    } else {
                        AppLog.debug("-------crc error------------- " + checksum);
                        return new byte[0];
                    }
                }
            }
            AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
        } catch (Exception localException) {
            AppLog.logError("Read:" + localException.toString());
            bytes = new byte[0];
            localException.printStackTrace();
        }
        return bytes;
    }

    private byte[] readMessage() {

        byte[] bytes = new byte[0];
        try {
            // Nothing is read unless a packet is ready or the last write was handed off; otherwise
            // an empty array is returned at once.
            if ((isPacketReady()) || (writing)) {
                int i = 0;
                while (true) {
                    if (!isConnectedState()) {
                        AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
                        return new byte[0];
                    }

                    // A single snapshot of the volatile counter is used, so every check in this
                    // round works on the same length.
                    int count = readCount;
                    if ((count > 0) && (count != i)) {
                        byte[] tmp = new byte[count];
                        System.arraycopy(readBuffer, 0, tmp, 0, tmp.length);
                    }
                    // 77 is the ASCII code of 'M'; any other first byte ends the read with an
                    // empty result.
                    if ((count > 3) && (readBuffer[0] != 77)) {
                        break;
                    }
                    // Byte 2 is taken as unsigned and byte 1 as signed. For example, bytes 0x00
                    // and 0x0A give 10 + 0 + 4 = 14, so the frame is complete at 14 buffered
                    // bytes.
                    if ((count > 3) && (readBuffer[0] == 77)) {
                        // total length = 2-byte length field + 4 header bytes
                        int expected = (readBuffer[2] < 0 ? 256 + readBuffer[2] : readBuffer[2]) + readBuffer[1] * 256 + 4;

                        if (expected == count) {
                            bytes = new byte[count];
                            System.arraycopy(readBuffer, 0, bytes, 0, bytes.length);
                            break;
                        }

                        // If more bytes arrived than the header announced, the loop ends and the
                        // result is empty.
                        if (expected < count) {
                            break;
                        }
                    }

                    if (shouldAbort()) {
                        bytes = new byte[0];
                        AppLog.error("[VPosBluetooth_2mode--]read >> isNeedQuit");
                        return bytes;
                    }
                    i = count;
                }
            }

        } catch (Exception localException) {
            bytes = new byte[0];
            localException.printStackTrace();
        }

        AppLog.error("Read:" + ByteUtil.bytesToHex(bytes));
        return bytes;


    }

    
    /**
     * Checks the buffer once without waiting. It returns null when the link is down and a one-byte
     * array on overrun. An empty array means the frame is incomplete, its first byte is not 'M',
     * or shouldAbort() holds. A full copy is returned once the length matches.
     */
    private byte[] readPacket() {
        try {
            if (!isConnectedState()) {
                AppLog.debug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            packet = new byte[0];
            if (readCount > 0 && readCount != prevCount) {
                byte[] tmp = new byte[readCount];
                System.arraycopy(readBuffer, 0, tmp, 0, tmp.length);
            }

            // Records how many bytes this check saw; handleResponse resets it to 0 once a frame is
            // taken.
            prevCount = readCount;

            if (readCount > 3 && readBuffer[0] == 'M') {
                expectedLength = (readBuffer[2] < 0 ? 256 + readBuffer[2] : readBuffer[2]) + readBuffer[1] * 256 + 4;

                if (expectedLength == readCount) {
                    packet = new byte[readCount];
                    System.arraycopy(readBuffer, 0, packet, 0, packet.length);
                } else if (expectedLength < readCount) {
                    // The one-byte array is a marker that handleResponse tells apart from the
                    // empty result.
                    return new byte[1];
                }
            } else if (readCount > 3 && readBuffer[0] != 'M') {
                return this.packet;

            }

            if (shouldAbort()) {
                AppLog.error("[VPosBluetooth_2mode--]read >> isNeedQuit");
                packet = new byte[0];
            }
        } catch (Exception e) {
            packet = new byte[0];
            e.printStackTrace();
        }

        return packet;
    }


    @Override
    public void write(byte[] data) {
        // The read buffer is emptied before sending, so the reply lands at index 0 where the
        // readers expect its header. The write result stays false until the send finishes.
        clearReadBuffer();
        setReceiving(false);
        setWriteResult(false);
        AppLog.logError("Write:" + ByteUtil.bytesToHex(data));
        boolean result = false;
        if (packetMode) {
            int len = data.length;
            // Data that is empty or longer than 1024 bytes is not sent, and the write result stays
            // false.
            if (len == 0 || len > 1024) {
                return;
            }

            // send in blocks of BLOCK_SIZE, then the remainder
            int count = len / BLOCK_SIZE;
            int i = 0;

            // Example: 300 bytes go out as two 128-byte blocks, each followed by a 20 ms pause,
            // and then a 44-byte remainder. Any failed block stops the send early.
            while (count-- != 0) {
                byte[] d = new byte[BLOCK_SIZE];
                System.arraycopy(data, i, d, 0, BLOCK_SIZE);
                result = writeString(ByteUtil.bytesToHex(d));
                if (!result) {
                    setWriteResult(false);
                    return;
                }

                len -= BLOCK_SIZE;
                i += BLOCK_SIZE;

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A length that is an exact multiple of 128 leaves no remainder, and the last block's
            // result stands.
            if (len != 0) {
                byte[] d = new byte[len];
                System.arraycopy(data, i, d, 0, len);
                result = writeString(ByteUtil.bytesToHex(d));
            }
        } else {
            result = writeString(ByteUtil.bytesToHex(data));
        }

        setWriteResult(result);
    }


    /**
     * The flag is cleared first and set only after a non-empty string is passed to the read/write
     * thread; it records that hand-off, and the readers use it as a gate.
     */
    private boolean writeString(String str) {
        writing = false;
        if (str.length() > 0) {
            if (connectedThread != null) {
                connectedThread.write(str);
                writing = true;
            }
        }
        return writing;
    }

    @Override
    public void shutdown() {
        // Marks the link closed first, then runs the full teardown, which still sees the stored
        // address.
        disconnect();
        disconnectInternal();
    }

    @Override
    public Set<BluetoothSocket> getSockets() {
        return this.sockets;
    }

    @Override
    public void setReceiveEnabled(boolean b) {
        this.receiveEnabled = b;
    }

    /**
     * Only tells the read/write thread to stop running; the socket and the thread object stay in
     * place.
     */
    protected void pauseReading() {
        if (connectedThread != null) {
            connectedThread.running = false;
        }
    }


    class BluetoothListener implements ReadWriteThread.ReadListener {
        private BluetoothListener() {
        }

        @Override
        public void onDataReceived(byte[] buffer, int length) {
            // Example: with 10200 bytes buffered, a 100-byte chunk would exceed 10240, so all of
            // it is dropped and readCount stays 10200.
            if (readCount + length > BUFFER_SIZE) {
                return;
            }

            // The chunk is copied first and readCount is raised afterwards, so a polling reader
            // that sees the new count also finds the bytes in place.
            System.arraycopy(buffer, 0, readBuffer, readCount, length);
            readCount += length;

            byte[] d = new byte[length];
            System.arraycopy(buffer, 0, d, 0, length);
            AppLog.debug("MESSAGE_READ>>" + length + ", " + ByteUtil.bytesToHex(d));

            // Each chunk that completes a packet triggers the frame handling on this same thread.
            if (isPacketReady()) {
                setReadState(false);
                handleResponse();
            }
        }

        @Override
        public void onStatusChanged(BluetoothConnectState status) {
            // Only a failed connection is forwarded to the callback; other states are ignored
            // here.
            if (status == BluetoothConnectState.CONNECTED_FAIL) {
                if (callback != null) {
                    callback.onConnectFailed();
                }
            }
        }

    }
}
