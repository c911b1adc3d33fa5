/*
 * Exercises each Bluetooth link of the card reader SDK through its public calls. Robolectric plays
 * the phone's Bluetooth through PhoneBluetooth, and StandInReader answers the frames. Every link
 * reports to one QPOSService, whose listener appends a result name and its arguments to got. await
 * polls that list while idling the main looper and removes the entry it finds. This lets one name
 * be awaited again, and lets got.isEmpty() show that no unexpected result came. start makes a new
 * reader and phone link before each test and resets the static BluetoothStatus; stop closes both.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.bluetoothUtil.BluetoothStatus;
import com.pnsol.sdk.enums.ErrorCodeEnum;
import com.pnsol.sdk.exception.DeviceException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import stubs.device.PhoneBluetooth;
import stubs.device.StandInReader;

/**
 * The reader's Bluetooth links from their public calls, the phone's Bluetooth played by Robolectric
 * and the reader by the stand-in; results as QPOSService's listener gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinksTest {

    /**
     * The bracketed hex that terminalInfo reports. The test also expects the reply packet's first
     * 30 bytes, printed as hex, to equal it.
     */
    private static final String INFO = "[5354414E442D494E205245414445523B465720312E302E333B4857205632]";

    private StandInReader reader;
    private PhoneBluetooth phone;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, because results may be added by link threads or by the main looper while the
     * test thread iterates over the list and removes from it.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * Each result is recorded as its name followed by Arrays.deepToString of its values, e.g. a
     * result with no values is recorded as the name plus "[]".
     */
    private final QPOSService pos = new QPOSService((name, values) -> got.add(name + Arrays.deepToString(values)));

    @Before
    public void start() throws Exception {
        reader = new StandInReader(0);
        phone = PhoneBluetooth.reach(reader);
        // BluetoothStatus is static, so a CONNECTED_FAIL left by one test would otherwise still be
        // there for the next.
        BluetoothStatus.setState(BluetoothStatus.BluetoothConnectState.NOCONNECT);
    }

    @After
    public void stop() throws Exception {
        phone.close();
        reader.close();
    }

    /** Waits up to 5 s (the main looper running) for the listener to get that result; takes it. */
    private String await(String name) {
        // 500 rounds, each with a 10 ms sleep plus a looper idle, make the limit of about 5 s.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String result : got) {
                // Matching on the name plus "[" keeps a name from also matching a longer result
                // name that starts with it.
                if (result.startsWith(name + "[")) {
                    // Removing the entry consumes it, so a later await needs a new result and the
                    // emptiness checks see only unclaimed results.
                    got.remove(result);
                    // Returns only the bracketed values, e.g. "[]" for an event that has none.
                    return result.substring(name.length());
                }
            }
            sleep(10);
        }
        throw new AssertionError(name + " not in " + got);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private void queryTerminalInfo(com.dspread.xnpos.ReaderTransport link) {
        // Sends the terminal-info query over whichever link is passed in, with no data.
        new PosCommandSender(pos).queryTerminalInfo(link, new byte[0], 5);
        assertEquals(INFO, await("terminalInfo"));
        // the link's read thread looks at receive mode only after the reply is read: let it get there
        // before the test switches modes, as a reader's next frame comes much later than its reply
        sleep(100);
    }

    /** The reader's own frame: mode 2, text "swiped", that data (hex). */
    private void readerSends(String data) throws Exception {
        // The listener is expected to report the frame as "message" carrying mode, text and the
        // data bytes in hex, e.g. "[2, swiped, 1234]".
        reader.push(2, "swiped", ByteUtil.hexToBytes(data));
        assertEquals("[2, swiped, " + data + "]", await("message"));
    }

    private void broadcast(String action) {
        // The device extra is the reader's device. Idling the main looper then runs the registered
        // receivers before the caller looks for their results.
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, PhoneBluetooth.device()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classicLinkBondsQueriesHandsOnTheReadersFramesAndCloses() throws Exception {
        // With bond creation set to succeed, the BONDED state checked after openLink shows that
        // the link bonded the device itself.
        shadowOf(PhoneBluetooth.device()).setCreatedBond(true);
        BluetoothChannel link = BluetoothChannel.getInstance();
        link.setCallback(pos);
        link.setDeviceAddress(PhoneBluetooth.READER);
        assertTrue(link.openLink());
        assertEquals(BluetoothDevice.BOND_BONDED, PhoneBluetooth.device().getBondState());
        queryTerminalInfo(link);
        // closeLink leaves reading on: the reader's next frame still reaches the listener.
        link.closeLink();
        readerSends("1234");
        phone.pieces(5); // this link drops a frame that comes in parts, and doesn't hand on the last one again
        reader.push(2, "swiped", new byte[]{0x56, 0x78});
        // Gives the frame sent in five parts time to be read and dropped before shutdown.
        sleep(300);
        link.shutdown();
        sleep(200);
        assertFalse(link.isDeviceConnected());
        // Neither the shutdown nor the dropped split frame may leave any result.
        assertTrue("a closed link is no failure: " + got, got.isEmpty());
    }

    @Test
    public void managerLinkQueriesHandsOnTheReadersFramesAndReportsADrop() throws Exception {
        VPosBluetoothManager link = VPosBluetoothManager.getInstance();
        link.setCallback(pos);
        link.setAddress(PhoneBluetooth.READER);
        assertTrue(link.connect());
        queryTerminalInfo(link);
        // close likewise keeps the reader's frames coming.
        link.close();
        readerSends("1234");
        phone.drop();
        // Losing the phone link makes this link report connectFailed with no values and mark
        // itself not connected.
        assertEquals("[]", await("connectFailed"));
        assertFalse(link.isConnected());
        link.closeAndDisconnect();
    }

    @Test
    public void twoModeLinkQueriesHandsOnTheReadersFramesAndHearsTheLinkDrop() throws Exception {
        shadowOf(PhoneBluetooth.device()).setCreatedBond(true);
        BluetoothTwoModeChannel link = BluetoothTwoModeChannel.getInstance();
        link.setCallback(pos);
        // prepareLink and setReceiverEnabled come before connect, so the link is set up for its
        // receiver before it opens.
        link.prepareLink(context);
        link.setReceiverEnabled(true);
        link.setAddress(PhoneBluetooth.READER);
        assertTrue(link.connect());
        queryTerminalInfo(link);
        // Switches receive mode after the query has been answered, with the wait in
        // queryTerminalInfo already done.
        link.setReceiver(true);
        readerSends("1234");
        // Unlike the classic link, this one puts a frame sent in five parts back together, so
        // "5678" still arrives whole.
        phone.pieces(5);
        readerSends("5678");
        // Both frames were already consumed by await, so any message left over would be a
        // duplicate.
        assertFalse(got.toString(), got.stream().anyMatch(result -> result.startsWith("message")));
        phone.drop();
        // The test sends the ACL_DISCONNECTED broadcast itself, with the reader as the device; the
        // link turns it into "disconnected".
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals("[]", await("disconnected"));
        sleep(200);
        assertFalse(link.isConnected());
        link.destroy();
    }

    @Test
    public void aConnectTheReaderRefusesFails() throws Exception {
        // Closing the phone's socket makes the reader refuse connections, and the bond is set to
        // BONDED so that connecting is the only step left.
        phone.socket().close();
        shadowOf(PhoneBluetooth.device()).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothChannel classic = BluetoothChannel.getInstance();
        classic.setDeviceAddress(PhoneBluetooth.READER);
        assertFalse(classic.openLink());
        // A failed openLink also leaves CONNECTED_FAIL in the shared BluetoothStatus.
        assertEquals(BluetoothStatus.BluetoothConnectState.CONNECTED_FAIL, BluetoothStatus.getState());
        VPosBluetoothManager manager = VPosBluetoothManager.getInstance();
        manager.setAddress(PhoneBluetooth.READER);
        assertFalse(manager.connect());
    }

    @Test
    public void vendorLinkBondsWithNoticesQueriesAndPassesTheStacksEventsOn() throws Exception {
        // the user confirms the pairing a moment after it starts
        shadowOf(PhoneBluetooth.device()).setBondState(BluetoothDevice.BOND_BONDING);
        // Moves the bond to BONDED after 300 ms, while open is already waiting on it.
        new Thread(() -> {
            sleep(300);
            shadowOf(PhoneBluetooth.device()).setBondState(BluetoothDevice.BOND_BONDED);
        }).start();
        Bluetooth2ModeChannel link = Bluetooth2ModeChannel.getInstance();
        link.setPosService(pos);
        assertTrue(link.initialize(context));
        link.setAddress(PhoneBluetooth.READER);
        assertTrue(link.open());
        // Each event of the pairing and the connection must reach the listener; await finds each
        // one wherever it is in the list.
        assertEquals("[]", await("bonding"));
        assertEquals("[]", await("bonded"));
        assertEquals("[]", await("connected"));
        queryTerminalInfo(link);
        link.close();
        // After close, the link still passes ACTION_FOUND on as deviceFound, with the device as
        // its value.
        broadcast(BluetoothDevice.ACTION_FOUND);
        assertEquals("[" + PhoneBluetooth.device() + "]", await("deviceFound"));
        // Setting an empty address is reported as disconnected.
        link.setAddress("");
        assertEquals("[]", await("disconnected"));
        // A write and a release after the disconnect must not throw, or the test fails.
        link.write(new byte[]{1});
        link.release();
    }

    @Test
    public void vendorLinkReportsAFailedAndATimedOutBondWithinTheTimeoutSet() throws Exception {
        BluetoothIvtChannel link = BluetoothIvtChannel.getInstance();
        link.setPosService(pos);
        link.initialize(context);
        // The timeout set here limits how long open waits for a bond to finish.
        link.setTimeout(1);
        link.setAddress(PhoneBluetooth.READER);
        // The device starts unbonded here, so the attempt to bond fails and bondFailed is
        // reported.
        assertFalse(link.open());
        assertEquals("[]", await("bondFailed"));
        shadowOf(PhoneBluetooth.device()).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(link.open());
        link.close();
        link.setAddress(PhoneBluetooth.READER);
        shadowOf(PhoneBluetooth.device()).setBondState(BluetoothDevice.BOND_BONDING);
        long start = System.currentTimeMillis();
        // While the bond stays BONDING, open gives up when its timeout runs out; the elapsed-time
        // check shows this takes well under 5 s.
        assertFalse(link.open());
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals("[]", await("bondTimeout"));
        link.release();
    }

    @Test
    public void discoveryReportsDevicesTillItsTimeThenTheSimpleLinkReadsAPacketThatCameInPieces() throws Exception {
        BluetoothPosManager manager = BluetoothPosManager.getInstance(pos);
        // The discovery is started with a limit of 1.
        manager.startDiscovery(context, 1);
        shadowOf(PhoneBluetooth.device()).setName("stand-in reader");
        broadcast(BluetoothDevice.ACTION_FOUND);
        assertEquals("[" + PhoneBluetooth.device() + "]", await("deviceFound"));
        // Past the limit, the next ACTION_FOUND is answered with discoveryFinished rather than
        // deviceFound.
        sleep(2100);
        broadcast(BluetoothDevice.ACTION_FOUND);
        assertEquals("[]", await("discoveryFinished"));
        // The stack's own finish broadcast then adds no second result.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertTrue(got.toString(), got.isEmpty());
        assertEquals(Arrays.asList(PhoneBluetooth.device()), manager.getDiscoveredDevices());
        manager.cancelDiscovery();
        manager.startDiscovery(context, 1);
        // Starting again after unregisterReceiver, then cancelling, must go through without error.
        manager.unregisterReceiver();
        manager.startDiscovery(context, 1); // and not unregister that receiver a second time
        manager.cancelDiscovery();

        manager.setContext(context);
        manager.connect(PhoneBluetooth.READER);
        // connect returns before the link is up; this polls up to about 1 s for STATE_CONNECTED.
        for (int i = 0; i < 100 && manager.getState() != BluetoothPosManager.STATE_CONNECTED; i++) {
            sleep(10);
        }
        phone.pieces(5);
        manager.write(new CommandFrame(17, 16, 5, new byte[0]).getBytes());
        byte[] packet = new byte[0];
        // readPacket returns an empty array until a whole packet has arrived. This polls for up to
        // about 3 s while the reply comes in five parts.
        for (int i = 0; i < 300 && packet.length == 0; i++) {
            sleep(10);
            packet = manager.readPacket();
        }
        // A packet is handed out once; the next read is empty.
        assertEquals("[]", Arrays.toString(manager.readPacket()));
        assertEquals(INFO, "[" + ByteUtil.bytesToHex(new FrameParser(new ApduBuffer(packet)).copyRange(0, 30)) + "]");
        manager.stop();
    }

    @Test
    public void connectorOpensABondedDevicesSocketAndTheThreadPumpsItTillTheLinkIsLost() throws Exception {
        try {
            // The address is checked in the constructor, before any connection is tried.
            new BluetoothConnector(context, "not an address", true);
            fail();
        } catch (DeviceException e) {
            assertEquals(ErrorCodeEnum.BLUETOOTH_MAC_ADDRESS_INVALID_EXCEPTION.toString(), e.getMessage());
        }
        try {
            // An unbonded device fails at connect with the bond-none error.
            new BluetoothConnector(context, PhoneBluetooth.READER, true).connect();
            fail();
        } catch (DeviceException e) {
            assertEquals(ErrorCodeEnum.CARD_READER_STATE_BOND_NONE_EXCEPTION.toString(), e.getMessage());
        }
        shadowOf(PhoneBluetooth.device()).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = new BluetoothConnector(context, PhoneBluetooth.READER, true).connect();
        assertTrue(socket.isConnected());
        List<byte[]> in = new CopyOnWriteArrayList<>();
        List<Object> states = new CopyOnWriteArrayList<>();
        // Only the first len bytes of buf belong to a read, so the listener copies just those.
        ReadWriteThread pump = new ReadWriteThread(socket, new ReadWriteThread.ReadListener() {
            @Override
            public void onDataReceived(byte[] buf, int len) {
                in.add(Arrays.copyOf(buf, len));
            }

            @Override
            public void onStatusChanged(BluetoothStatus.BluetoothConnectState status) {
                states.add(status);
            }
        });
        pump.start();
        byte[] command = new CommandFrame(17, 16, 5, new byte[0]).getBytes();
        // This write takes the frame as a hex string.
        pump.write(ByteUtil.bytesToHex(command));
        for (int i = 0; i < 300 && in.isEmpty(); i++) {
            sleep(10);
        }
        assertEquals(0x4D, in.get(0)[0]);
        phone.drop();
        // After the phone link is lost, the pump thread is expected to end; the join waits for it
        // up to 5 s.
        pump.join(5000);
        // Losing the link is reported once, as CONNECTED_FAIL, to the listener and to the shared
        // BluetoothStatus.
        assertEquals(Arrays.asList(BluetoothStatus.BluetoothConnectState.CONNECTED_FAIL), states);
        assertEquals(BluetoothStatus.BluetoothConnectState.CONNECTED_FAIL, BluetoothStatus.getState());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            new BluetoothConnector(context, PhoneBluetooth.READER, true);
            fail();
        } catch (DeviceException e) {
            assertEquals(ErrorCodeEnum.BLUETOOTH_DOES_NOT_SUPPORT_EXCEPTION.toString(), e.getMessage());
        } finally {
            // Restores Bluetooth support whether or not the expected exception came.
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }
}
