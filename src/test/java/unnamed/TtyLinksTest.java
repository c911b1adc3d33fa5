package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.VPos;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.device.StandInReader;

/** The reader's tty links, SerialPortManager and SerialPortApplication against the stand-in reader (and a bare peer for the read paths). */
public class TtyLinksTest {

    private StandInReader reader;
    private final Map<String, Object[]> got = new HashMap<>();
    private final QPOSService pos = new QPOSService((name, values) -> got.put(name, values));

    @Before
    public void start() throws Exception {
        reader = new StandInReader(0);
        System.setProperty("serialport.url", reader.url());
    }

    @After
    public void stop() throws Exception {
        reader.close();
        System.clearProperty("serialport.url");
    }

    @Test
    public void eachTtyLinkServesTheCommandSet() {
        for (VPos link : new VPos[]{SerialPortChannel.getInstance(), VposUsb.getInstance(), VposUart.getInstance(), UartChannel.getInstance()}) {
            assertTrue(link.c());
            new PosCommandSender(pos).queryTerminalInfo(link, new byte[0], 5);
            assertEquals(link.toString(), ByteUtil.bytesToHex("STAND-IN READER;FW 1.0.3;HW V2".getBytes()), got.remove("terminalInfo")[0]);
            link.d();
        }
        UartChannel uart = UartChannel.getInstance();
        assertFalse(uart.isOpen());
        assertTrue(uart.open());
        assertTrue(uart.isOpen());
        uart.release();
    }

    @Test
    public void vposUartAndUartChannel2SwitchTheReadersPower() {
        VposUart uart = VposUart.getInstance();
        uart.powerOff();
        assertFalse(reader.powered());
        uart.powerOn();
        assertTrue(reader.powered());
        UartChannel2 uart2 = UartChannel2.getInstance();
        uart2.powerOff();
        assertFalse(reader.powered());
        uart2.powerOn();
        assertTrue(reader.powered());
        uart.useTtypbPath();
        assertEquals("/dev/ttypb", uart.getPath());
        uart.useTtyMt3Path();
    }

    /** A frame in two parts, a 'D','P' frame in update mode, and a read stopped by the wait's timeout. */
    @Test
    public void readPaths() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("serialport.url", "tcp://127.0.0.1:" + peer.getLocalPort());
            VposUart link = VposUart.getInstance();
            assertTrue(link.open());
            try (Socket device = peer.accept()) {
                OutputStream out = device.getOutputStream();
                byte[] frame = ByteUtil.hexToBytes("4D000724000000000131" + "5F");
                frame[frame.length - 1] = xor(frame, frame.length - 1);
                link.write(new byte[]{1});
                new Thread(() -> {
                    try {
                        out.write(frame, 0, 5);
                        Thread.sleep(100);
                        out.write(frame, 5, frame.length - 5);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                assertArrayEquals(frame, link.read());

                byte[] update = ByteUtil.hexToBytes("4450000000020000000000" + "00" + "AABB");
                update[11] = xor(update, update.length);
                link.setUpdate(true);
                link.write(new byte[]{2});
                out.write(update);
                assertArrayEquals(update, link.read());
                link.setUpdate(false);

                link.write(new byte[]{3});
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                    link.h(true);
                }).start();
                assertEquals(0, link.read().length);
            } finally {
                link.close();
            }
        }
    }

    private static byte xor(byte[] bytes, int length) {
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
        manager.setListener((data, length, type) -> {
            synchronized (pushed) {
                pushed.write(data, 0, length);
            }
        });
        assertTrue(manager.open());
        assertSame(manager.serialPort, SerialPortApplication.openSerialPort("/dev/ttyS3", 115200));
        Thread.sleep(200);
        reader.push(1, "KEY", new byte[]{9});
        Thread.sleep(200);
        synchronized (pushed) {
            assertEquals("4D000F240000000009000001034B4559010932", ByteUtil.bytesToHex(pushed.toByteArray()));
        }
        manager.close();

        System.setProperty("serialport.url", "tcp://127.0.0.1:1");
        assertFalse(manager.open());
    }
}
