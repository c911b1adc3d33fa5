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

import stubs.device.StandInPrinter;

/**
 * The SDK example's printed receipt: a sale's receipt printed through each printer of the SDK against
 * the stand-in printer, and what that printer printed (its lines, and its images as PNG files in
 * target/printed/).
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
