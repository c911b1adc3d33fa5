package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dspread.xnpos.QPOSService;
import com.dspread.xnpos.QPOSService.CardTradeMode;
import com.dspread.xnpos.QPOSService.DoTradeResult;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.device.PhoneLinks;
import stubs.device.StandInReader;

/** The magnetic-stripe reader (0x68 frames through SerialPortManager) and CardController's other calls, on the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class MagneticCardTest {

    private StandInReader reader;
    private Closeable clock;
    private final List<Object[]> results = new ArrayList<>();
    private final QPOSService pos = new QPOSService((name, values) -> {
        if (!name.equals("waitingForCard")) {
            results.add(new Object[]{name, values[0], values.length > 1 ? values[1] : null});
        }
    });

    @Before
    public void start() throws Exception {
        clock = PhoneLinks.realClock();
        reader = new StandInReader(0);
        System.setProperty("serialport.url", reader.url());
        assertTrue(SerialPortManager.getInstance().open());
    }

    @After
    public void stop() throws Exception {
        SerialPortManager.getInstance().close();
        reader.close();
        clock.close();
        System.clearProperty("serialport.url");
    }

    private boolean trade(int timeout) {
        return new MagneticCardReader(pos).startMagneticTrade(null, "", timeout, "", "", "", "", 0, CardTradeMode.ONLY_SWIPE_CARD, "", "", "");
    }

    private void swipeLater(StandInReader.Card card) {
        new Thread(() -> {
            try {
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
        assertEquals(DoTradeResult.NONE, results.remove(0)[1]);
        assertTrue(trade(2));
        assertEquals(QPOSService.Error.CMD_TIMEOUT, results.get(0)[1]);
    }

    @Test
    public void chipCardInTheSlot() {
        reader.insert(ReaderJobsTest.CARD);
        assertFalse(trade(10));
        assertEquals(DoTradeResult.ICC, results.get(0)[1]);

        CardController driver = new CardController(new MsrFrameBuffer(), SerialPortManager.getInstance().outputStream);
        SerialPortManager.getInstance().setListener((data, n, type) -> {
            for (int i = 0; i < n; i++) {
                driver.reader.appendByte(data[i]);
            }
        });
        assertEquals("MSR STAND-IN 2.1", driver.initCard(null, 0));
        assertArrayEquals(new int[]{0x3B, 0x69, 0x00, 0xFF, 0x4A, 0x43, 0x4F, 0x50, 0x32, 0x31}, driver.resetCard());
        int[] challenge = driver.exchangeApdu(new int[]{0x00, 0x84, 0x00, 0x00, 0x08});
        assertEquals(10, challenge.length);
        assertArrayEquals(new int[]{0x90, 0x00}, new int[]{challenge[8], challenge[9]});

        int[] key = {1, 2, 3, 4, 5, 6, 7, 8};
        assertTrue(driver.downloadKey(3, key, 8));
        assertArrayEquals(key, driver.uploadKey(4, new int[0], 8));
        byte[] data = "8 bytes!".getBytes();
        byte[] byKey = driver.secureEncrypt(0, 0, driver.toBytes(key), data);
        assertArrayEquals(CryptoUtils.desEncrypt(driver.toBytes(key), data), byKey);
        assertArrayEquals(byKey, driver.secureEncrypt(0, 1, null, data));
        assertArrayEquals(data, driver.secureDecrypt(0, 1, null, byKey));
    }
}
