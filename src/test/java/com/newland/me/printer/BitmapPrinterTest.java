/*
 * Runs BitmapPrinter over a StandInPrinter that records what reaches it: named settings, printed
 * text lines and rendered images. The tests cover settings, text and byte printing with the busy
 * status, bitmaps scaled to the 384-dot paper and sent in chunks, scripts with named bitmaps, and
 * the out-of-paper and no-answer cases. Native graphics mode makes Bitmap drawing and pixel reads
 * real.
 */
package com.newland.me.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPrinterTest {

    private final StandInPrinter device = new StandInPrinter();
    private final BitmapPrinter printer = new BitmapPrinter(device);

    /** A white bitmap with a black square from (x, y), size s. */
    private static Bitmap square(int width, int height, int x, int y, int s) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        canvas.drawRect(x, y, x + s, y + s, black);
        return bitmap;
    }

    /**
     * Alpha is masked off, so only pixels that are exactly black in RGB count.
     */
    private static boolean black(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xFFFFFF) == 0;
    }

    @Test
    public void settingsReachThePrinter() {
        printer.init();
        printer.paperThrow(ThrowType.BY_LINE, 300);
        printer.setDensity(5);
        printer.setFontType(LiteralType.CHINESE, FontSettingScope.HEIGHT_AND_WIDTH, FontType.DOUBLE);
        printer.setLineSpace(8);
        printer.setWordStock(WordStockType.PIX_24);
        assertEquals(300, device.setting("fed"));
        assertEquals(5, device.setting("density"));
        // The three font arguments arrive at the device as one comma-joined string.
        assertEquals("0,2,1", device.setting("font"));
        assertEquals(8, device.setting("lineSpace"));
        assertEquals(1, device.setting("wordStock"));
        assertEquals(PrinterStatus.NORMAL, printer.getStatus());
    }

    @Test
    public void printsTextAndBytesAndIsBusyMeanwhile() throws Exception {
        assertEquals(PrinterResult.SUCCESS, printer.print("商户 Shop 42\n合计 150.00", 10, TimeUnit.SECONDS));
        // Right after print returns the status is BUSY, and it reads NORMAL again after the 200 ms
        // sleep below.
        assertEquals(PrinterStatus.BUSY, printer.getStatus());
        assertEquals(PrinterResult.SUCCESS, printer.print(PrintContext.defaultContext(), "thanks\n".getBytes("GBK"), 10, TimeUnit.SECONDS));
        // An empty byte array succeeds and adds no line, so only three lines are recorded.
        assertEquals(PrinterResult.SUCCESS, printer.checkThenPrint(PrintContext.defaultContext(), new byte[0], 10, TimeUnit.SECONDS));
        // Text is split at newlines into separate lines, and the GBK bytes come back as "thanks".
        assertEquals(Arrays.asList("商户 Shop 42", "合计 150.00", "thanks"), device.lines());
        Thread.sleep(200);
        assertEquals(PrinterStatus.NORMAL, printer.getStatus());
    }

    @Test
    public void bitmapWiderThanThePaperIsScaledAndSentInChunks() {
        // 768 dots wide: halved to 384, 48 bytes a row, so 21 rows a 1024-byte chunk: 5 chunks
        printer.print(square(768, 200, 0, 0, 40), 10, TimeUnit.SECONDS);
        // a narrow one is centred on the paper, right below it
        printer.print(square(96, 10, 0, 0, 10), 10, TimeUnit.SECONDS);
        // Both bitmaps land on one image: 100 rows from the halved 200-row bitmap plus 10 from the
        // narrow one, which makes 110.
        BufferedImage paper = device.images().get(0);
        assertEquals(110, paper.getHeight());
        // The 40-dot square is halved to 20, so pixel 19 is black and pixel 21 is white.
        assertTrue(black(paper, 0, 0) && black(paper, 19, 19));
        assertTrue(!black(paper, 21, 21) && !black(paper, 0, 99));
        // The 96-dot bitmap is centred at (384 - 96) / 2 = 144, so x 144..153 is black on row 100
        // + 5 = 105, and x 143 and x 154 are white.
        assertTrue(black(paper, 144, 105) && !black(paper, 143, 105) && !black(paper, 154, 105));
        // offset and width past the paper's 384 dots: the printer refuses the data
        assertEquals(PrinterResult.DATA_ERROR, printer.print(300, square(96, 10, 0, 0, 10), 10, TimeUnit.SECONDS));
    }

    @Test
    public void printsAScriptWithItsBitmaps() {
        // A path:name line prints the bitmap registered under that name in the map; the other
        // lines print as text.
        String script = "RECEIPT\npath:logo\nTOTAL 150.00\n";
        assertEquals(PrinterResult.SUCCESS, printer.printByScript(PrintContext.defaultContext(), script,
                Collections.singletonMap("logo", square(100, 20, 0, 0, 20)), 10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("RECEIPT", "TOTAL 150.00"), device.lines());
        BufferedImage logo = device.images().get(0);
        // The 100-dot logo is centred at (384 - 100) / 2 = 142, and its 20-dot square covers x
        // 142..161, so x 163 is white.
        assertTrue(black(logo, 142, 10) && !black(logo, 163, 10));
    }

    @Test
    public void noPaperAndNoAnswer() {
        // Without paper, print returns GENERAL_ERROR instead of throwing.
        device.setPaper(false);
        assertEquals(PrinterStatus.OUT_OF_PAPER, printer.getStatus());
        assertEquals(PrinterResult.GENERAL_ERROR, printer.print("x", 10, TimeUnit.SECONDS));
        // When the device stops answering, the status reads BUSY and print throws
        // DeviceRTException.
        device.setAnswering(false);
        assertEquals(PrinterStatus.BUSY, printer.getStatus());
        assertThrows(DeviceRTException.class, () -> printer.print("x", 10, TimeUnit.SECONDS));
    }
}
