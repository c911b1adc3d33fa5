package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.otg.OtgUsbDriver;
import java.io.Closeable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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

/** The reader's USB OTG and audio-jack links, with Robolectric as the phone and the stand-in reader plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLinks.ReaderUsbConnection.class)
public class UsbAudioLinksTest {

    private static final String INFO = ByteUtil.bytesToHex("STAND-IN READER;FW 1.0.3;HW V2".getBytes());

    private StandInReader reader;
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, Object[]> got = new HashMap<>();
    private final QPOSService pos = new QPOSService((name, values) -> {
        synchronized (got) {
            got.put(name, values);
        }
    });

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
    public void otgLinkServesTheCommandSetAndPassesUnaskedFrames() throws Exception {
        OtgChannel otg = OtgChannel.getInstance();
        otg.a(app);
        otg.setUsbDevice(PhoneLinks.plugUsb(reader, true));
        assertTrue(otg.c());
        otg.setCallback(pos);
        otg.setReceiver(true);
        Thread.sleep(200);
        reader.push(2, "PIN", new byte[]{0x12, 0x34});
        Thread.sleep(300);
        synchronized (got) {
            assertEquals(Arrays.asList(2, "PIN", "1234"), Arrays.asList(got.remove("message")));
        }
        new PosCommandSender(pos).queryTerminalInfo(otg, new byte[0], 5);
        assertEquals(INFO, got.remove("terminalInfo")[0]);
        otg.close();
        otg.write(new byte[]{1});
        assertFalse(otg.isWriteDone());
        otg.release();
    }

    @Test
    public void usbDeviceFinderListsTheReadersSerialsOnceAllowed() {
        PhoneLinks.plugUsb(reader, false);
        assertNull(new UsbDeviceFinder().listDeviceSerials(app));
        PhoneLinks.plugUsb(reader, true);
        assertEquals(Collections.singletonList("SIR-0001234"), new UsbDeviceFinder().listDeviceSerials(app));
    }

    @Test
    public void usbDriverManagerPicksTheDriverByIds() {
        UsbDevice device = PhoneLinks.plugUsb(reader, true);
        UsbDriverManager drivers = UsbDriverManager.create();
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
        try (Closeable jack = PhoneLinks.plugAudio(reader)) {
            assertTrue(modem.c());
            new PosCommandSender(pos).queryTerminalInfo(modem, new byte[0], 5);
            assertEquals(INFO, got.remove("terminalInfo")[0]);
        } finally {
            modem.d();
        }
    }
}
