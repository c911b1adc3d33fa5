package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.device.PhoneBluetooth;
import stubs.device.StandInPrinter;
import stubs.device.StandInReader;

/**
 * The built-in printer (PrinterController, on its UART) and the printer behind a reader connection
 * (ReceiptPrinter), against the stand-in reader's printer: text, the self-test page with its image,
 * the printer's error answer and no answer at all.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {

    private StandInReader reader;
    private StandInPrinter printer;
    private final PrinterController builtIn = PrinterController.getInstance();

    @Before
    public void start() throws Exception {
        reader = new StandInReader(0);
        printer = reader.printer();
        System.setProperty("serialport.url", reader.url());
    }

    @After
    public void stop() throws Exception {
        reader.close();
        System.clearProperty("serialport.url");
    }

    /** The test page's 208 x 165 image, 1 bit a dot: a 16 x 20 black block at its top left. */
    private static byte[] image() {
        byte[] image = new byte[26 * 165];
        for (int row = 0; row < 20; row++) {
            image[row * 26] = image[row * 26 + 1] = (byte) 0xFF;
        }
        return image;
    }

    private static boolean black(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xFFFFFF) == 0;
    }

    /** The page after the two text lines: 9 lines of samples, the image, 15 rows and the end banner. */
    private void assertTestPage() {
        assertEquals(27, printer.lines().size());
        BufferedImage page = printer.images().get(0);
        assertEquals(165, page.getHeight());
        assertTrue(black(page, 0, 0) && black(page, 15, 19) && !black(page, 16, 0) && !black(page, 0, 20));
    }

    @Test
    public void builtInPrinterPrintsTextAndTheTestPageThenSleeps() {
        assertEquals(PrinterController.RESULT_OK, builtIn.printText("商户 Shop 42\nTOTAL 150.00", 8));
        assertEquals(Arrays.asList("商户 Shop 42", "TOTAL 150.00"), printer.lines());
        assertEquals(8, printer.setting("lineSpace"));
        assertEquals(16, printer.setting("fed"));
        assertFalse(reader.powered());
        builtIn.printImage(image());
        assertTestPage();
        assertFalse(reader.powered());
    }

    @Test
    public void builtInPrinterErrorAndNoAnswer() throws Exception {
        printer.setPaper(false);
        assertEquals(PrinterController.RESULT_ERROR, builtIn.printText("TOTAL 150.00", null));
        // a dead line: the port opens, and nothing ever answers
        try (ServerSocket dead = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket line = dead.accept()) {
                    line.setSoLinger(true, 0);
                } catch (IOException e) {
                    // the test ended
                }
            }).start();
            System.setProperty("serialport.url", "tcp://127.0.0.1:" + dead.getLocalPort());
            assertEquals(PrinterController.RESULT_OK, builtIn.printText("TOTAL 150.00", null));
        }
    }

    @Test
    public void readersPrinterPrintsTextAndTheTestPageWithItsErrorAndNoAnswer() throws Exception {
        try (PhoneBluetooth phone = PhoneBluetooth.reach(reader)) {
            VPosBluetoothManager link = VPosBluetoothManager.getInstance();
            link.setAddress(PhoneBluetooth.READER);
            assertTrue(link.connect());
            ReceiptPrinter receipts = new ReceiptPrinter();
            assertEquals(ReceiptPrinter.STATUS_SUCCESS, receipts.printText(link, "商户 Shop 42\nTOTAL 150.00", 8));
            assertEquals(Arrays.asList("商户 Shop 42", "TOTAL 150.00"), printer.lines());
            assertEquals(8, printer.setting("lineSpace"));
            receipts.printImage(link, image());
            assertTestPage();
            printer.setPaper(false);
            assertEquals(ReceiptPrinter.STATUS_ERROR, receipts.printText(link, "TOTAL 150.00", null));
            // the reader goes away: nothing answers
            phone.drop();
            assertEquals(ReceiptPrinter.STATUS_SUCCESS, receipts.printText(link, "TOTAL 150.00", null));
            link.closeAndDisconnect();
        }
    }
}
