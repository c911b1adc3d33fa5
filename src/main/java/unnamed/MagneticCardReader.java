/*
 * Reads a magnetic stripe swipe for a trade and reports the outcome through QPOSService callbacks.
 * startMagneticTrade builds a fresh MsrFrameBuffer and a CardController on the serial port's
 * output stream, then routes incoming serial bytes into that buffer through ByteForwarder.
 * waitForSwipe then polls the controller once a second until track data arrives, the controller
 * signals a chip card, the time limit passes or trading stops. Swiped track bytes are split into
 * three tracks and parsed into a table of PAN, expiry, service code and name. The two
 * startMagneticTrade overloads differ only in their trade-mode type.
 */
package unnamed;

import android.text.format.Time;

import com.dspread.xnpos.DspFingerPrint;
import com.dspread.xnpos.QPOSService;

import java.util.Hashtable;

public class MagneticCardReader {
    private QPOSService posService;
    /**
     * Seconds allowed for a swipe; replaced by the timeout passed to startMagneticTrade.
     */
    private int timeoutSeconds = 30;
    private Time clock = new Time();
    /**
     * Whole seconds since the epoch at which polling began, set by markStartTime and compared by
     * isTimedOut.
     */
    private long startSecond;
    public CardController driver;
    private ByteForwarder dataListener;
    private MsrFrameBuffer buffer;
    private int[] track1, track2, track3, reservedA, reservedB;

    public MagneticCardReader(QPOSService service) {
        this.posService = service;
    }

    private void markStartTime() {
        clock.setToNow();
        startSecond = clock.toMillis(false) / 1000;
    }

    /**
     * Time is read at whole-second precision and the limit must be strictly exceeded: started at
     * second 100 with a limit of 30, second 130 still gives false and second 131 gives true.
     */
    private boolean isTimedOut(int maxSeconds) {
        clock.setToNow();
        long now = clock.toMillis(false) / 1000;
        return now - startSecond > maxSeconds;
    }

    /**
     * Returns false when the chip card path is taken and true otherwise, including when trading
     * stops or no usable track is found.
     */
    protected boolean waitForSwipe(int timeout) {
        boolean iccActive = false;
        buffer.setCapturing(true);
        driver.checkCard(false);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int[] msrData = new int[0];
        // A true result from checkCardRemoved is treated as a chip card throughout this method:
        // before polling it reports ICC at once, and inside the loop it sets iccActive.
        if (driver.checkCardRemoved()) {
            posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
            return false;
        }
        markStartTime();
        posService.onWaitingForCard();
        if (!driver.checkCardRemoved()) {
            driver.checkCardInserted();
            // Each pass sleeps one second before reading, so the timeout is checked in roughly
            // one-second steps, and the loop also ends as soon as posService stops trading.
            while (posService.isTrading()) {
                if (driver.checkCardRemoved()) {
                    iccActive = true;
                    AppLog.log("test:CardIsInsert ");
                    break;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    msrData = driver.readMsrTrack();
                    if (msrData.length != 0) {
                        AppLog.log("test:MSR_CheckIsSwaped :" + msrData.length);
                        break;
                    } else if (!isTimedOut(timeout)) {
                        continue;
                    } else {
                        AppLog.log("test:CardI msr over time ");
                        posService.onError(QPOSService.Error.CMD_TIMEOUT);
                        break;
                    }
                }
            }
        } else {
            iccActive = true;
        }
        // Runs however the polling ended, before the trading and chip checks below.
        driver.activateCard();
        if (!posService.isTrading()) {
            stopReading();
            return true;
        }
        if (iccActive) {
            posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
            return false;
        }
        // If the loop ended on timeout with trading still on, msrData is still empty, so the
        // tracks stay empty and the NONE result below is sent.
        if (!iccActive && posService.isTrading()) {
            track1 = new int[0];
            track2 = new int[0];
            track3 = new int[0];
            // msrData holds the three track lengths at indexes 1 to 3 and the tracks back to back
            // from index 4. With lengths 2, 3 and 0 it must be 9 long, giving track1 from 4-5 and
            // track2 from 6-8. Any other total length leaves all three tracks empty.
            if (msrData.length > 4 && msrData.length == msrData[1] + msrData[2] + msrData[3] + 4) {
                track1 = new int[msrData[1]];
                if (track1.length != 0) {
                    System.arraycopy(msrData, 4, track1, 0, track1.length);
                }
                track2 = new int[msrData[2]];
                if (track2.length != 0) {
                    System.arraycopy(msrData, track1.length + 4, track2, 0, track2.length);
                }
                track3 = new int[msrData[3]];
                if (track3.length != 0) {
                    System.arraycopy(msrData, track1.length + 4 + track2.length, track3, 0, track3.length);
                }
            }
            AppLog.log("track1.length: " + track1.length + " ,track1.length: " + track2.length + " ,track1.length: " + track3.length);
            byte[] t1 = ByteUtil.toByteArray(track1);
            byte[] t2 = ByteUtil.toByteArray(track2);
            byte[] t3 = ByteUtil.toByteArray(track3);
            // Only lengths are logged; the track contents carry card data
            AppLog.log("MsrData1: " + t1.length);
            AppLog.log("MsrData2: " + t2.length);
            AppLog.log("MsrData3: " + t3.length);
            Hashtable<String, String> result = new Hashtable<>();
            // a track 2 with no separator (a partial swipe) is no card, as an empty one
            if (t2 != null && t2.length != 0 && new String(t2).toUpperCase().replaceAll("=", "D").contains("D")) {
                String track1Length = "" + t1.length;
                String track2Length = "" + t2.length;
                String track3Length = "" + t3.length;
                // Track 1 is passed on as hex of its bytes, while tracks 2 and 3 are passed as
                // text with '=' turned into 'D'.
                String encTrack1Str = ByteUtil.toHexString(t1).toUpperCase();
                String encTrack2Str = new String(t2).toUpperCase().replaceAll("=", "D");
                String encTrack3Str = new String(t3).toUpperCase().replaceAll("=", "D");
                String name = extractCardholderName(t1, t1.length);
                // The PAN is everything before the first separator. For the text 12345678=2512201
                // it is 12345678, and its length 8 locates expiry 2512 and service code 201, read
                // from the unconverted t2, whose positions match one for one.
                String maskedPAN = encTrack2Str.substring(0, encTrack2Str.indexOf("D"));
                String validity = extractExpiryDate(t2, maskedPAN.length());
                String serviceCode = extractServiceCode(t2, maskedPAN.length());
                // Fields this path does not produce, such as the PIN and KSN entries, are put as
                // empty strings rather than left out.
                result.put("formatID", "38");
                result.put("maskedPAN", maskedPAN);
                result.put("expiryDate", validity);
                result.put("cardholderName", name);
                result.put("ksn", "");
                result.put("serviceCode", serviceCode);
                result.put("track1Length", track1Length);
                result.put("track2Length", track2Length);
                result.put("track3Length", track3Length);
                result.put("encTracks", "");
                result.put("encTrack1", encTrack1Str);
                result.put("encTrack2", encTrack2Str);
                result.put("encTrack3", encTrack3Str);
                result.put("partialTrack", "");
                result.put("pinBlock", "");
                result.put("pinKsn", "");
                result.put("trackksn", "");
                result.put("trackRandomNumber", "");
                result.put("pinRandomNumber", "");
                result.put("psamNo", "");
                result.put("encPAN", "");
                posService.onDoTradeResult(QPOSService.DoTradeResult.MCR, result);
            } else {
                posService.onDoTradeResult(QPOSService.DoTradeResult.NONE, result);
            }
        }
        stopReading();
        return true;
    }

    /**
     * Copies the four bytes right after the separator at pos; track2 must be at least pos + 5
     * bytes long or arraycopy throws IndexOutOfBoundsException.
     */
    private String extractExpiryDate(byte[] track2, int pos) {
        byte[] buffer = new byte[4];
        System.arraycopy(track2, pos + 1, buffer, 0, 4);
        return new String(buffer);
    }

    /**
     * Copies the three bytes that follow the four expiry bytes, so track2 must be at least pos + 8
     * bytes long.
     */
    private String extractServiceCode(byte[] track2, int pos) {
        byte[] buffer = new byte[3];
        System.arraycopy(track2, pos + 1 + 4, buffer, 0, 3);
        return new String(buffer);
    }

    /**
     * Returns the bytes between the first and second '^' of track 1, so B1234^NAME^2512 yields
     * NAME. With no '^' at all, both scans stop at len and the name is empty; with only one, the
     * name runs to the end.
     */
    private String extractCardholderName(byte[] t1, int len) {
        byte[] buffer = new byte[256];
        int a = 0;
        while (a < len && t1[a] != '^') {
            a++;
        }
        a++;
        int c = 0;
        while (a < len && t1[a] != '^') {
            buffer[c] = t1[a];
            c++;
            a++;
        }
        byte[] result = new byte[c];
        System.arraycopy(buffer, 0, result, 0, c);
        return new String(result);
    }

    /**
     * Must follow startMagneticTrade, which creates the buffer this clears the capturing flag on.
     */
    public void stopReading() {
        buffer.setCapturing(false);
    }

    public boolean startMagneticTrade(com.dspread.xnpos.ReaderTransport reader, String status1, int timeout, String currency, String track2, String track3, String track1, int expiryFlag,
            QPOSService.CardTradeMode tradeMode, String appTag, String dispTip, String iccLabel) {
        this.timeoutSeconds = timeout;
        buffer = new MsrFrameBuffer();
        driver = new CardController(buffer, SerialPortManager.getInstance().outputStream);
        // The listener is created once and reused by later trades on this reader.
        if (dataListener == null) {
            dataListener = new ByteForwarder();
        }
        SerialPortManager.getInstance().setListener(dataListener);
        return waitForSwipe(this.timeoutSeconds);
    }

    public class ByteForwarder implements SerialPortManager.DataListener {
        @Override
        public void onDataReceived(byte[] buffer, int bytes, int serialPortType) {
            // Only the first bytes entries of the array are valid. Each one is appended in order
            // to whatever buffer the enclosing reader holds at that moment, so after a new trade
            // creates a buffer, the same forwarder fills the new one.
            for (int i = 0; i < bytes; i++) {
                MagneticCardReader.this.buffer.appendByte(buffer[i]);
            }
        }
    }

    public boolean startMagneticTrade(com.dspread.xnpos.ReaderTransport reader, String status1, int timeout, String currency, String track2, String track3, String track1, int expiryFlag,
            DspFingerPrint.DspCardTradeMode tradeMode, String appTag, String dispTip, String iccLabel) {
        this.timeoutSeconds = timeout;
        buffer = new MsrFrameBuffer();
        driver = new CardController(buffer, SerialPortManager.getInstance().outputStream);
        if (dataListener == null) {
            dataListener = new ByteForwarder();
        }
        SerialPortManager.getInstance().setListener(dataListener);
        return waitForSwipe(this.timeoutSeconds);
    }
}
