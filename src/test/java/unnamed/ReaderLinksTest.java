/*
 * Checks each way the phone can reach the reader, with Robolectric playing Android and PhoneLinks
 * shadowing the USB connection and plugging USB and audio devices into a StandInReader. The tty
 * links, OTG and the audio jack must each carry the terminal-info query, and a bare server socket
 * drives VposUart's read paths byte by byte. SerialPortManager owns the port that the
 * magnetic-stripe trade and CardController use, and its listener gets whatever the port reads. The
 * QPOSService listener keeps the latest values per name in got, and every result but
 * waitingForCard in order in results, both under got's lock.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.QPOSService.CardTradeMode;
import com.dspread.xnpos.QPOSService.DoTradeResult;
import com.dspread.xnpos.VPos;
import com.dspread.xnpos.otg.OtgUsbDriver;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import stubs.device.PhoneLinks;
import stubs.device.StandInReader;

/**
 * The reader's links against the stand-in reader, Robolectric playing the phone: the tty links (and a
 * bare peer for the read paths), SerialPortManager and SerialPortApplication, USB OTG, the USB finder
 * and driver pick, the audio jack, and the magnetic-stripe reader with CardController's other calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLinks.ReaderUsbConnection.class)
public class ReaderLinksTest {

    /**
     * The reader's identity text as hex, which is how terminalInfo reports it on every link.
     */
    private static final String INFO = ByteUtil.bytesToHex("STAND-IN READER;FW 1.0.3;HW V2".getBytes());

    private StandInReader reader;
    private Closeable clock;
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, Object[]> got = new HashMap<>();
    private final List<Object[]> results = new ArrayList<>();
    private final QPOSService pos = new QPOSService((name, values) -> {
        synchronized (got) {
            got.put(name, values);
            if (!name.equals("waitingForCard")) {
                // Each entry holds the name, the first value and the second value if there is one,
                // so [1] is a result's kind and [2] its card table.
                results.add(new Object[]{name, values[0], values.length > 1 ? values[1] : null});
            }
        }
    });

    @Before
    public void start() throws Exception {
        clock = PhoneLinks.realClock();
        reader = new StandInReader(0);
        System.setProperty("serialport.url", reader.url());
    }

    @After
    public void stop() throws Exception {
        // The shared manager is closed before the reader, also after tests that never opened it.
        SerialPortManager.getInstance().close();
        reader.close();
        clock.close();
        System.clearProperty("serialport.url");
    }


    @Test
    public void eachTtyLinkServesTheCommandSet() {
        // Four classes are opened in turn against the same reader, each closed before the next one
        // opens. The assert message names the link that failed.
        for (VPos link : new VPos[]{SerialPortChannel.getInstance(), VposUsb.getInstance(), VposUart.getInstance(), UartChannel.getInstance()}) {
            assertTrue(link.openLink());
            new PosCommandSender(pos).queryTerminalInfo(link, new byte[0], 5);
            assertEquals(link.toString(), INFO, got.remove("terminalInfo")[0]);
            link.closeLink();
        }
        UartChannel uart = UartChannel.getInstance();
        // UartChannel's open, isOpen and release work apart from openLink; after closeLink it
        // reads as closed.
        assertFalse(uart.isOpen());
        assertTrue(uart.open());
        assertTrue(uart.isOpen());
        uart.release();
    }

    @Test
    public void vposUartAndPoweredUartChannelSwitchTheReadersPower() {
        VposUart uart = VposUart.getInstance();
        // Power switching shows on the reader's powered flag, for both classes.
        uart.powerOff();
        assertFalse(reader.powered());
        uart.powerOn();
        assertTrue(reader.powered());
        PoweredUartChannel poweredUart = PoweredUartChannel.getInstance();
        poweredUart.powerOff();
        assertFalse(reader.powered());
        poweredUart.powerOn();
        assertTrue(reader.powered());
        uart.useTtypbPath();
        assertEquals("/dev/ttypb", uart.getPath());
        // Sets a different path again after the /dev/ttypb check.
        uart.useTtyMt3Path();
    }

    /** A frame in two parts, a 'D','P' frame in update mode, and a read stopped by the wait's timeout. */
    @Test
    public void readPaths() throws Exception {
        // A loopback ServerSocket plays the device, so the test controls exactly which bytes
        // arrive and when.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("serialport.url", "tcp://127.0.0.1:" + peer.getLocalPort());
            VposUart link = VposUart.getInstance();
            assertTrue(link.open());
            try (Socket device = peer.accept()) {
                OutputStream out = device.getOutputStream();
                byte[] frame = ByteUtil.hexToBytes("4D000724000000000131" + "5F");
                // The frame's last byte becomes the XOR of all the bytes before it.
                frame[frame.length - 1] = xor(frame, frame.length - 1);
                link.write(new byte[]{1});
                new Thread(() -> {
                    try {
                        // Five bytes arrive first and the rest 100 ms later; read must return the
                        // whole frame as one array.
                        out.write(frame, 0, 5);
                        Thread.sleep(100);
                        out.write(frame, 5, frame.length - 5);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                assertArrayEquals(frame, link.read());

                byte[] update = ByteUtil.hexToBytes("4450000000020000000000" + "00" + "AABB");
                // Byte 11 is still 00 when the XOR over the whole array is taken, so after it is
                // set, the XOR of the finished update frame is zero.
                update[11] = xor(update, update.length);
                link.setUpdate(true);
                link.write(new byte[]{2});
                out.write(update);
                assertArrayEquals(update, link.read());
                link.setUpdate(false);

                link.write(new byte[]{3});
                // No bytes come for this read. setTimedOut from another thread after 300 ms ends
                // it with an empty array.
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                    link.setTimedOut(true);
                }).start();
                assertEquals(0, link.read().length);
            } finally {
                link.close();
            }
        }
    }

    private static byte xor(byte[] bytes, int length) {
        // XOR of the first length bytes; a length of 0 gives 0.
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= bytes[i];
        }
        return sum;
    }

    @Test
    public void serialPortManagerPushesWhatItReadsOnTheSharedPort() throws Exception {
        SerialPortManager manager = SerialPortManager.getInstance();
        ByteArrayOutputStream pushed = new ByteArrayOutputStream();
        // The listener may get the bytes in several calls, so they are appended under a lock and
        // checked together.
        manager.setListener((data, length, type) -> {
            synchronized (pushed) {
                pushed.write(data, 0, length);
            }
        });
        assertTrue(manager.open());
        // SerialPortApplication.openSerialPort hands back the very port object the manager opened.
        assertSame(manager.serialPort, SerialPortApplication.openSerialPort("/dev/ttyS3", 115200));
        Thread.sleep(200);
        // The pushed message must reach the listener as one complete frame, compared as hex.
        reader.push(1, "KEY", new byte[]{9});
        Thread.sleep(200);
        synchronized (pushed) {
            assertEquals("4D000F240000000009000001034B4559010932", ByteUtil.bytesToHex(pushed.toByteArray()));
        }
        manager.close();

        // open returns false when nothing accepts at the url.
        System.setProperty("serialport.url", "tcp://127.0.0.1:1");
        assertFalse(manager.open());
    }


    @Test
    public void otgLinkServesTheCommandSetAndPassesUnaskedFrames() throws Exception {
        OtgChannel otg = OtgChannel.getInstance();
        // The context is prepared before the device is set and the link opened. setCallback and
        // setReceiver(true) then let unasked frames reach pos as message callbacks.
        otg.prepareLink(app);
        otg.setUsbDevice(PhoneLinks.plugUsb(reader, true));
        assertTrue(otg.openLink());
        otg.setCallback(pos);
        otg.setReceiver(true);
        Thread.sleep(200);
        reader.push(2, "PIN", new byte[]{0x12, 0x34});
        Thread.sleep(300);
        synchronized (got) {
            // message carries the number, the name and the data as hex.
            assertEquals(Arrays.asList(2, "PIN", "1234"), Arrays.asList(got.remove("message")));
        }
        new PosCommandSender(pos).queryTerminalInfo(otg, new byte[0], 5);
        assertEquals(INFO, got.remove("terminalInfo")[0]);
        otg.close();
        // After close, a write is not reported done.
        otg.write(new byte[]{1});
        assertFalse(otg.isWriteDone());
        otg.release();
    }

    @Test
    public void usbDeviceFinderListsTheReadersSerialsOnceAllowed() {
        PhoneLinks.plugUsb(reader, false);
        // Before USB permission is granted, listDeviceSerials returns null, not an empty list.
        assertNull(new UsbDeviceFinder().listDeviceSerials(app));
        PhoneLinks.plugUsb(reader, true);
        assertEquals(Collections.singletonList("SIR-0001234"), new UsbDeviceFinder().listDeviceSerials(app));
    }

    @Test
    public void usbDriverManagerPicksTheDriverByIds() {
        UsbDevice device = PhoneLinks.plugUsb(reader, true);
        UsbDriverManager drivers = UsbDriverManager.create();
        // The plugged device's own ids give UsbPortProber. Vendor 0x0403 with product 0x6001 gives
        // OtgUsbDriver, and another product under that vendor gives null.
        assertTrue(drivers.createDevice(device) instanceof UsbPortProber);
        ReflectionHelpers.setField(device, "mVendorId", 0x0403);
        ReflectionHelpers.setField(device, "mProductId", 0x6001);
        assertTrue(drivers.createDevice(device) instanceof OtgUsbDriver);
        ReflectionHelpers.setField(device, "mProductId", 0x1234);
        assertNull(drivers.createDevice(device));
    }

    @Test
    public void audioJackLinkServesTheCommandSet() throws Exception {
        VoiceModem modem = VoiceModem.getInstance();
        // The plug closes at the end of the try, before the finally runs modem.closeLink.
        try (Closeable jack = PhoneLinks.plugAudio(reader)) {
            assertTrue(modem.openLink());
            new PosCommandSender(pos).queryTerminalInfo(modem, new byte[0], 5);
            assertEquals(INFO, got.remove("terminalInfo")[0]);
        } finally {
            modem.closeLink();
        }
    }


    private boolean trade(int timeout) {
        // Opens the shared port and runs a swipe-only magnetic trade with a null link, returning
        // the trade's boolean.
        assertTrue(SerialPortManager.getInstance().open());
        return new MagneticCardReader(pos).startMagneticTrade(null, "", timeout, "", "", "", "", 0, CardTradeMode.ONLY_SWIPE_CARD, "", "", "");
    }

    private void swipeLater(StandInReader.Card card) {
        new Thread(() -> {
            try {
                // The swipe comes 1.5 s in, well inside a 10-second trade; a null card means a bad
                // swipe.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            if (card == null) {
                reader.badSwipe();
            } else {
                reader.swipe(card);
            }
        }).start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void swipeReportsTheTracks() {
        swipeLater(ReaderJobsTest.CARD);
        assertTrue(trade(10));
        assertEquals(1, results.size());
        assertEquals(DoTradeResult.MCR, results.get(0)[1]);
        Hashtable<String, String> card = (Hashtable<String, String>) results.get(0)[2];
        // This path reports the PAN unmasked, and encTrack2 as the track text with D in place of
        // '='.
        assertEquals("4761739001010010", card.get("maskedPAN"));
        assertEquals("2512", card.get("expiryDate"));
        assertEquals("201", card.get("serviceCode"));
        assertEquals("STAND/IN CARD", card.get("cardholderName"));
        assertEquals("4761739001010010D25122011143804489", card.get("encTrack2"));
    }

    @Test
    public void badSwipeIsNoCardAndNoSwipeTimesOut() {
        swipeLater(null);
        assertTrue(trade(10));
        // remove(0) leaves results holding only what the next trade adds.
        assertEquals(DoTradeResult.NONE, results.remove(0)[1]);
        // A card with only part of track 2 also reports NONE.
        swipeLater(new StandInReader.Card("", "4761739001", "")); // a part of track 2 only
        assertTrue(trade(10));
        assertEquals(DoTradeResult.NONE, results.remove(0)[1]);
        // No swipe within 2 seconds gives CMD_TIMEOUT rather than a trade result.
        assertTrue(trade(2));
        assertEquals(QPOSService.Error.CMD_TIMEOUT, results.get(0)[1]);
    }

    @Test
    public void chipCardInTheSlot() {
        reader.insert(ReaderJobsTest.CARD);
        // A card in the slot ends the magnetic trade with ICC and a false return.
        assertFalse(trade(10));
        assertEquals(DoTradeResult.ICC, results.get(0)[1]);

        // CardController reads through its own buffer, so the manager's listener now feeds every
        // byte read into driver.reader.
        CardController driver = new CardController(new MsrFrameBuffer(), SerialPortManager.getInstance().outputStream);
        SerialPortManager.getInstance().setListener((data, n, type) -> {
            for (int i = 0; i < n; i++) {
                driver.reader.appendByte(data[i]);
            }
        });
        assertEquals("MSR STAND-IN 2.1", driver.initCard(null, 0));
        assertArrayEquals(new int[]{0x3B, 0x69, 0x00, 0xFF, 0x4A, 0x43, 0x4F, 0x50, 0x32, 0x31}, driver.resetCard());
        // GET CHALLENGE for 8 bytes comes back as 8 data bytes followed by the status bytes 90 00.
        int[] challenge = driver.exchangeApdu(new int[]{0x00, 0x84, 0x00, 0x00, 0x08});
        assertEquals(10, challenge.length);
        assertArrayEquals(new int[]{0x90, 0x00}, new int[]{challenge[8], challenge[9]});

        int[] key = {1, 2, 3, 4, 5, 6, 7, 8};
        // The key downloaded to slot 3 must upload back unchanged.
        assertTrue(driver.downloadKey(3, key, 8));
        assertArrayEquals(key, driver.uploadKey(3, new int[0], 8));
        byte[] data = "8 bytes!".getBytes();
        byte[] byKey = driver.secureEncrypt(0, 0, driver.toBytes(key), data);
        // Encrypting with the given key must match CryptoUtils.desEncrypt. The form with 1 and a
        // null key gives the same bytes, and secureDecrypt in that form returns the data.
        assertArrayEquals(CryptoUtils.desEncrypt(driver.toBytes(key), data), byKey);
        assertArrayEquals(byKey, driver.secureEncrypt(0, 1, null, data));
        assertArrayEquals(data, driver.secureDecrypt(0, 1, null, byKey));
    }
}
