/*
 * Carries command and reply bytes between the host and a POS device over a Bluetooth link from
 * BluetoothAdapterHelper, through a lazily created singleton PosChannel. Setup runs setPosService,
 * initialize, setAddress and open. open connects with the pairing requirement taken from
 * isBondRequired, waits for a bond result when one is required, and polls until the link is up.
 * write clears the shared receive buffer and sends a command, while onDataReceived appends the
 * adapter's chunks. read polls that buffer in one of two framings picked by isFixedFrameMode: a
 * frame prefixed with 77 and a length, or a 'D','P' frame with 12 bytes of overhead and an XOR
 * check byte. close raises the quit flag that stops the polling loops, and release destroys the
 * adapter.
 */
package unnamed;

import android.content.Context;

import com.dspread.xnpos.PosChannel;
import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.bt2mode.dbridge.BluetoothIBridgeDevice;

public class BluetoothIvtChannel extends PosChannel implements BluetoothAdapterHelper.PosDeviceListener {

    /**
     * Single shared channel returned by getInstance; clearInstance drops it, so the next
     * getInstance builds a fresh one with default field values.
     */
    private static BluetoothIvtChannel instance;
    /**
     * Capacity of receiveBuffer, 10 × 1024 = 10240 bytes; onDataReceived drops any chunk that
     * would go past it.
     */
    private static final int BUFFER_SIZE = 10 * 1024;

    private Context context;
    private QPOSService posService;

    private String deviceAddress = "";
    /**
     * Set true only when open sees the link up; write sends nothing while it is false, and it
     * decides whether the data receiver must be registered or unregistered.
     */
    private boolean connected = false;
    /**
     * Set by a successful send and cleared at the start of every write, so both read paths return
     * an empty array unless the latest command was sent.
     */
    private boolean writeDone = false;
    /**
     * Connect timeout passed to connectDevice; open's polling loop also allows timeout × 100
     * checks of about 10 ms each, so the default 20 gives roughly 20 s.
     */
    private int timeout = 20;

    private BluetoothAdapterHelper adapter;
    private BluetoothIBridgeDevice selectedDevice;
    private boolean connecting = false;
    private Object lock = new Object();
    private boolean bonded = false;
    private boolean autoConnect = true;
    /**
     * Filled by onDataReceived from offset 0; receivedLength counts the valid bytes and is
     * volatile so the reading thread sees each new count.
     */
    private byte[] receiveBuffer = new byte[BUFFER_SIZE];
    private volatile int receivedLength = 0;

    private BluetoothIvtChannel() {
    }

    /**
     * Must be set before initialize and open: initialize hands it to the event receiver, and
     * open's bonding loop reports progress through it.
     */
    protected void setPosService(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * Creates the adapter only when none exists, on the first call or after release, and wraps the
     * posService current at that moment in the event receiver; a creation error returns false.
     */
    @Override
    public boolean initialize(Context context) {
        if (adapter == null) {
            try {
                adapter = new BluetoothAdapterHelper(context);
                adapter.registerEventReceiver(new PosCallbackAdapter(posService));
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        this.context = context;
        return true;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    protected void clearInstance() {
        instance = null;
    }

    /**
     * Reports the device's live state rather than the connected field, and needs both the status
     * and isConnected to agree.
     */
    @Override
    public boolean isConnected() {
        if(selectedDevice != null){
           return selectedDevice.getConnectStatus() == BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected();
        }else{
            return false;
        }
    }

    @Override
    public String getAddress() {
        return deviceAddress;
    }

    /**
     * Disconnects and forgets the selected device, pausing 100 ms before and 300 ms after the
     * adapter call; does nothing without an adapter or a selected device.
     */
    private void disconnectBluetooth() {
        AppLog.info(">>>>>>>>>>>>disconnectbt");
        if (adapter == null) {
            return;
        }
        if (this.selectedDevice != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            adapter.disconnectDevice(selectedDevice);
            AppLog.info("disconnect bt success ");
            this.selectedDevice = null;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setAddress(String address) {
        if (address != null && !"".equals(address)) {
            // connected is cleared before the old device is dropped, so write refuses to send
            // until open succeeds for the new address.
            connected = false;
            disconnectBluetooth();
            this.deviceAddress = address;
        } else {
            // An empty address also unregisters the data receiver when connected and marks the
            // channel closed.
            this.deviceAddress = "";
            try{
                if (adapter != null) {
                    if (connected) {
                        adapter.unregisterDataReceiver(this);
                    }
                    connected = false;
                    disconnectBluetooth();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            
        }
        // Clearing the device in both branches makes open rebuild it from deviceAddress.
        this.selectedDevice = null;
    }

    public static BluetoothIvtChannel getInstance() {
        if (instance == null) {
            instance = new BluetoothIvtChannel();
        }
        return instance;
    }

    public boolean isBonded() {
        return bonded;
    }

    @Override
    public boolean open() {
        // Clears any quit request left by an earlier close so the loops below can run.
        setNeedQuit(false);
        AppLog.debug("VPosBluetooth_IVT: open: " + connected);
        if (getAddress() == null || "".equals(getAddress())) {
            AppLog.info("VPosBluetooth_IVT: bluetooth address is null");
            return false;
        }
        // initialize must have run, and release must not have run since, or there is no adapter to
        // connect with.
        if (adapter == null) {
            AppLog.info("VPosBluetooth_IVT: mAdapter is null");
            return false;
        }
        if (this.selectedDevice == null) {
            this.selectedDevice = BluetoothIBridgeDevice.fromAddress(deviceAddress);
        }
        AppLog.info("VPosBluetooth_IVT: open state isOpen : " + connected + " ,mSelectedDevice.isConnected(): " + this.selectedDevice.isConnected());
        // The receiver is registered before the connect attempt and skipped while connected is
        // already true.
        if (!connected) {
            AppLog.info("VPosBluetooth_IVT: ___________registerDataReceiver");
            adapter.registerDataReceiver(this);
        }
        // Fast path: if both the status and isConnected report the link up, open returns true
        // without a new connect.
        if (selectedDevice.getConnectStatus() == BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
            AppLog.info("VPosBluetooth_IVT: is connet----------------------");
            connected = true;
            return true;
        }
        synchronized (lock) {
            connected = false;
            connecting = true;
        }
        if (adapter.isEnabled()) {
            // The inherited isBondRequired decides both whether the adapter requires pairing and
            // whether open waits for a bond result below.
            adapter.setPairingRequired(isBondRequired());
            if (!adapter.connectDevice(selectedDevice, timeout)) {
                synchronized (lock) {
                    connecting = false;
                }
            }
        } else {
            synchronized (lock) {
                connecting = false;
            }
        }
        // connecting stays true only if the adapter is enabled and connectDevice accepts the
        // request; otherwise open goes straight to the cleanup at the end and returns false.
        if (connecting) {
            bonded = false;
            boolean needPrompBond;
            if (isBondRequired()) {
                needPrompBond = false;

                // Polls the bond status without sleeping until it settles. BONDED continues;
                // failed, timed-out and none statuses report the outcome; a quit request cancels
                // bonding. notifyBonding is sent once, however many BONDING reads occur.
                while (true) {
                    if (selectedDevice.getBondStatus() == BluetoothIBridgeDevice.BondStatus.STATE_BONDING) {
                        if (!needPrompBond) {
                            posService.notifyBonding();
                            needPrompBond = true;
                        }
                    } else if (selectedDevice.getBondStatus() == BluetoothIBridgeDevice.BondStatus.STATE_BONDED) {
                        bonded = true;
                        posService.notifyBonded();
                        break;
                    } else if (selectedDevice.getBondStatus() == BluetoothIBridgeDevice.BondStatus.STATE_BONDFAILED) {
                        posService.notifyBondFailed();
                        break;
                    } else if (selectedDevice.getBondStatus() == BluetoothIBridgeDevice.BondStatus.STATE_BOND_OVERTIME) {
                        posService.notifyBondTimeout();
                        break;
                    } else if (selectedDevice.getBondStatus() == BluetoothIBridgeDevice.BondStatus.STATE_BONDNONE) {
                        posService.notifyBondFailed();
                        break;
                    }
                    if (isNeedQuit()) {
                        adapter.cancelBond();
                        break;
                    }
                }
                AppLog.info("mSelectedDevice.getBondStatus(): " + selectedDevice.getBondStatus());
                // Any other final status, including after a quit, unregisters the receiver,
                // disconnects and returns false.
                if (selectedDevice.getBondStatus() != BluetoothIBridgeDevice.BondStatus.STATE_BONDED) {
                    connected = false;
                    adapter.unregisterDataReceiver(this);
                    disconnectBluetooth();
                    return false;
                }
            } else {
                bonded = true;
            }

            long connectedTime = System.currentTimeMillis();

            AppLog.verbose("VPosBluetooth_IVT: mSelectedDevice.getConnectStatus() = " + selectedDevice.getConnectStatus());
            // Discards any quit request raised before this point so the connection poll starts
            // clean.
            setNeedQuit(false);
            int cFailedCheckTimes = 0, cRetry = 0;

            while (true) {
                if (isNeedQuit()) {
                    connected = false;
                    break;
                } else {
                    // The first CONNECTFAILED waits 1.5 s, asks for a reconnect and restarts the
                    // timeout count; a second one, with cRetry already 1, gives up.
                    if (selectedDevice.getConnectStatus() == BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTFAILED) {
                        AppLog.verbose("connect status =  " + selectedDevice.getConnectStatus());
                        if (cRetry == 1) {
                            connected = false;
                            break;
                        }
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        adapter.reconnectDevice(selectedDevice);
                        cRetry++;
                        cFailedCheckTimes = 0;
                    }
                    // Success needs the status and isConnected to agree; each other pass sleeps 10
                    // ms and counts one check, so with timeout 20 the loop gives up after about
                    // 2000 checks.
                    if (selectedDevice.getConnectStatus() == BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED && selectedDevice.isConnected()) {
                        AppLog.debug(">>>>>>>>>>>>>>>>>connected time: " + (System.currentTimeMillis() - connectedTime));
                        connected = true;
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (cFailedCheckTimes++ >= timeout * 100) {
                            connected = false;
                            break;
                        }
                    }
                }
            }
            try {
                if (connected) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AppLog.verbose(">>>>>connect end status =  " + selectedDevice.getConnectStatus());
        }
        // Every failed path ends here, including a disabled adapter, a rejected connect, a timeout
        // or a quit: the receiver is unregistered and the device disconnected.
        if (adapter != null && !connected) {
            AppLog.info("VPosBluetooth_IVT:  is not open");
            adapter.unregisterDataReceiver(this);
            disconnectBluetooth();
        }
        return connected;
    }

    @Override
    public void close() {
        AppLog.debug("VPosBluetooth_IVT: close isOpen: " + connected);

        // The quit flag stops open's loops and both read loops, also when they run on another
        // thread; the link itself is not disconnected here.
        setNeedQuit(true);
        if (adapter != null) {
            if (connected) {
                adapter.unregisterDataReceiver(this);
                synchronized (lock) {
                    connected = false;
                }
            }

        }
        synchronized (lock) {
            connected = false;
        }
    }

    @Override
    public void clearReceiveBuffer() {
        // Resetting the count makes the next reply land at offset 0; the first four buffer bytes
        // are zeroed as well.
        receivedLength = 0;
        for (int i = 0; i < 4; i++) {
            receiveBuffer[i] = (byte) 0x00;
        }
    }

    /**
     * Returns an empty array or one complete frame, never a partial one; it polls with no sleep or
     * timer and ends on a complete or rejected frame, a lost link, a null device, the quit flag,
     * or a nulled adapter.
     */
    private byte[] readPacket() {
        byte[] data = new byte[0];
        try {
            if (!writeDone) {
                return data;
            }
            int lastReceivedLength = 0;
            while (adapter != null) {
                if (selectedDevice == null) {
                    break;
                }
                if (selectedDevice.getConnectStatus() != BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED && !selectedDevice.isConnected()) {
                    break;
                }
                // The volatile count is read once so the checks below all use one value.
                int received = receivedLength;
                if (received > 0 && received != lastReceivedLength) {
                    byte[] pack = new byte[received];
                    System.arraycopy(receiveBuffer, 0, pack, 0, received);
                }
                // A frame starts with byte 77 and holds a big-endian body length at indices 1 and
                // 2; for bytes 0x01 and 0x2C the frame is 256 + 44 + 4 = 304 bytes, returned only
                // once exactly 304 bytes have arrived.
                if (received > 3) {
                    if (receiveBuffer[0] != 77) {
                        return data;
                    }
                    // total frame length = declared length + 4
                    int length = receiveBuffer[2];
                    // Java bytes are signed, so 0xC8 reads as -56 and becomes 200 here.
                    if (length < 0) {
                        length += 256;
                    }
                    length += receiveBuffer[1] * 256 + 4;
                    if (length == received) {
                        data = new byte[received];
                        System.arraycopy(receiveBuffer, 0, data, 0, received);
                        return data;
                    }
                    // More bytes than the frame length means the buffer holds no single clean
                    // frame, so an empty array is returned.
                    if (length < received) {
                        return data;
                    }
                }
                if (isNeedQuit()) {
                    AppLog.debug("VPosBluetooth_IVT: read >> isNeedQuit");
                    return new byte[0];
                }
                lastReceivedLength = received;
            }
            AppLog.info("VPosBluetooth_IVT: read >> is not connected");
            return data;
        } catch (Exception ex) {
            data = new byte[0];
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Reads a frame whose bytes 0 and 1 must be 'D' and 'P' and whose bytes 4 and 5 give the data
     * length through ByteUtil.bytesToInt; the whole frame is that length plus 12 bytes, and byte
     * 11 must match the XOR of the others. Returns that frame or an empty array.
     */
    private byte[] readFixedFrame() {

        byte[] raw = new byte[0];
        try {
            if (!writeDone) {
                AppLog.info("Read:!isWrite");
                return raw;
            }
            byte[] dataLengthBuff = new byte[2];
            int dataLength = 0;

            while (adapter != null) {
                if (selectedDevice == null) {
                    break;
                }

                if (selectedDevice.getConnectStatus() != BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED && !selectedDevice.isConnected()) {
                    break;
                }

                // Unlike readPacket, the quit flag is tested before the buffer, so a quit ends
                // reading even when a frame is already complete.
                if (isNeedQuit()) {
                    return new byte[0];
                }
                // From six bytes on, the markers are checked and the length decoded again on every
                // pass, so dataLength holds the latest value; a wrong marker returns an empty
                // array at once.
                if (receivedLength >= 6) {
                    byte[] head = receiveBuffer;
                    if (head[0] != 'D') {
                        AppLog.info("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (head[1] != 'P') {
                        AppLog.info("head[1] != 'P'");
                        return new byte[0];
                    }


                    //拿长度
                    for (int i = 0, k = 4; i < dataLengthBuff.length; i++) {
                        if (isNeedQuit()) {
                            AppLog.info("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        dataLengthBuff[i] = receiveBuffer[k++];
                    }

                    //长度
                    dataLength = ByteUtil.bytesToInt(dataLengthBuff);

                }
                int received = receivedLength;
                // With a nonzero length the loop waits for at least 13 bytes; while dataLength is
                // 0, packageLength is 12, so nothing is returned before 12 bytes arrive.
                if (received < 13 && dataLength != 0) {
                    continue;
                }
                // For a data length of 20 the frame is 32 bytes, copied out once 32 or more bytes
                // have arrived; any bytes past it are ignored.
                int packageLength = dataLength + 12;
                if (received >= packageLength) {
                    raw = new byte[packageLength];
                    System.arraycopy(receiveBuffer, 0, raw, 0, packageLength);
                    AppLog.info("Read: " + ByteUtil.toHexString(raw));

                    // XOR of all bytes except the check byte at index 11
                    byte build = 0;
                    for (int i = 0; i < packageLength; i++) {
                        if (i != 11) {
                            build ^= raw[i];
                        }
                    }
                    AppLog.info("crc: " + build + ", check: " + raw[11]);
                    // For example, if every byte but index 11 XORs to 0x5A, raw[11] must be 0x5A
                    // or the frame is discarded and an empty array returned.
                    if (build != raw[11]) {
                        AppLog.info("-------crc error------------- " + build);
                        return new byte[0];
                    }
                    return raw;
                }

            }
            AppLog.info("VPosBluetooth_IVT: read >> is not connected");
            return raw;
        } catch (Exception e) {
            AppLog.error("Read:" + e.toString());
            raw = new byte[0];
            e.printStackTrace();
        }
        return raw;
    }

    @Override
    public byte[] read() {
        // The inherited isFixedFrameMode picks the framing; both readers share the buffer,
        // writeDone and the quit flag.
        if (isFixedFrameMode()) {
            return readFixedFrame();
        } else {
            return readPacket();
        }
    }

    @Override
    public void write(byte[] cmd) {
        AppLog.info(">>>>>>>>>>>>>>>>.VPosBluetooth_VER2 write: " + (selectedDevice != null && selectedDevice.isConnected()));
        // Cleared first so a refused write leaves read returning nothing.
        writeDone = false;
        if (!connected) {
            AppLog.debug("VPosBluetooth_IVT: BluetoothIBridgeDevice connected failed");
            return;
        }
        // The buffer is emptied before sending, so the reply to this command starts at offset 0.
        clearReceiveBuffer();
        if (selectedDevice != null && adapter != null && selectedDevice.getConnectStatus() == BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED) {
            adapter.sendData(selectedDevice, cmd, cmd.length);
            writeDone = true;
            AppLog.info("[write:" + ByteUtil.toHexString(cmd) + "]");
        } else {
            AppLog.debug("VPosBluetooth_IVT: write error");
        }
    }

    @Override
    public void onDataReceived(BluetoothIBridgeDevice instance_receive, byte[] data, int dawLen) {
        AppLog.verbose("VPosBluetooth_IVT: onDataReceived>>len = " + dawLen);
        if (receivedLength + dawLen <= BUFFER_SIZE) {
            System.arraycopy(data, 0, receiveBuffer, receivedLength, dawLen);
            receivedLength += dawLen;
        }
    }

    @Override
    public void release() {

        if (adapter != null) {
            try {
                adapter.destroy();
            } catch (Exception e) {

            }
        }
        adapter = null;

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
