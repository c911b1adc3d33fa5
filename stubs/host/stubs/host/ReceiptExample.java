package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.newland.me.printer.BitmapPrinter;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.PrinterResult;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stubs.device.PhoneBluetooth;
import stubs.device.StandInPrinter;
import stubs.device.StandInReader;
import unnamed.PrinterController;
import unnamed.ReceiptPrinter;
import unnamed.VPosBluetoothManager;

/**
 * The SDK example's printed receipt: a sale's receipt printed through each printer of the SDK against
 * the stand-in printer, and what that printer printed (its lines, and its images as PNG files in
 * target/printed/): the Newland printer module, the built-in printer (PrinterController, on its UART)
 * and the printer behind a reader connection (ReceiptPrinter); the two last also print their
 * self-test page, and reach the stand-in card reader's printer.
 */
final class ReceiptExample {

    private ReceiptExample() {
    }

    static void printReceipts(String transactionId, String amount) throws Exception {
        StandInPrinter device = new StandInPrinter();
        BitmapPrinter newland = new BitmapPrinter(device);
        newland.init();
        newland.setLineSpace(4);
        String script = "3G SALES\npath:logo\nSALE " + transactionId + "\n金额 AMOUNT  " + amount + "\n";
        PrinterResult result = newland.printByScript(PrintContext.defaultContext(), script,
                Collections.singletonMap("logo", logo()), 30, TimeUnit.SECONDS);
        System.out.println("Newland printer: script " + result + ", status " + newland.getStatus());
        show("newland", device);

        try (StandInReader reader = new StandInReader(0)) {
            // the built-in printer's UART reaches the stand-in reader's printer (setting serialport.url)
            System.setProperty("serialport.url", reader.url());
            PrinterController builtIn = PrinterController.getInstance();
            int text = builtIn.printText(receipt(transactionId, amount), 4);
            builtIn.printImage(testImage());
            System.out.println("built-in printer: text " + (text == PrinterController.RESULT_OK ? "OK" : "ERROR")
                    + ", then its self-test page");
            show("built-in", reader.printer());
        }

        try (StandInReader reader = new StandInReader(0); PhoneBluetooth phone = PhoneBluetooth.reach(reader)) {
            // the printer behind the reader, through the reader's Bluetooth link (Robolectric plays the phone)
            VPosBluetoothManager link = VPosBluetoothManager.getInstance();
            link.setAddress(PhoneBluetooth.READER);
            System.out.println("reader's Bluetooth link connected: " + link.connect());
            ReceiptPrinter receipts = new ReceiptPrinter();
            int text = receipts.printText(link, receipt(transactionId, amount), 4);
            receipts.printImage(link, testImage());
            link.closeAndDisconnect();
            System.out.println("reader's printer: text " + (text == ReceiptPrinter.STATUS_SUCCESS ? "OK" : "ERROR")
                    + ", then its self-test page");
            show("reader", reader.printer());
        }
    }

    private static String receipt(String transactionId, String amount) {
        return "3G SALES\nSALE " + transactionId + "\n金额 AMOUNT  " + amount;
    }

    /** The self-test page's 208 x 165 image, 1 bit a dot (set: black), from a drawn logo. */
    private static byte[] testImage() {
        Bitmap bitmap = Bitmap.createBitmap(208, 165, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(logo(), 24, 58, null);
        byte[] image = new byte[26 * 165];
        for (int y = 0; y < 165; y++) {
            for (int x = 0; x < 208; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    image[y * 26 + x / 8] |= (byte) (0x80 >> x % 8);
                }
            }
        }
        return image;
    }

    private static Bitmap logo() {
        Bitmap logo = Bitmap.createBitmap(160, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(logo);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        white.setTextSize(36);
        canvas.drawText("3G", 56, 38, white);
        return logo;
    }

    private static void show(String name, StandInPrinter device) throws Exception {
        for (String line : device.lines()) {
            System.out.println("  | " + line);
        }
        for (File png : device.saveImages(new File("target/printed"), name)) {
            System.out.println("  image: " + png.getPath());
        }
    }
}
