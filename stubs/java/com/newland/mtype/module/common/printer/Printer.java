package com.newland.mtype.module.common.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.newland.mtype.ModuleType;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Stand-in for the Newland ME SDK's printer module types (a vendor jar no registry serves): the printer module's calls, as BitmapPrinter implements them. */
public interface Printer {

    String getExModuleType();

    ModuleType getStandardModuleType();

    boolean isStandardModule();

    void init();

    PrinterStatus getStatus();

    void paperThrow(ThrowType throwType, int throwLens);

    void setDensity(int density);

    void setFontType(LiteralType literalType, FontSettingScope spType, FontType fontType);

    void setLineSpace(int lineSpace);

    void setWordStock(WordStockType wordStockType);

    PrinterResult print(int threshold, Bitmap bitMap, long timeout, TimeUnit unit);

    PrinterResult checkThenPrint(PrintContext printContext, byte[] value, long timeout, TimeUnit unit);

    PrinterResult print(PrintContext printContext, byte[] value, long timeout, TimeUnit unit);

    PrinterResult print(String value, long timeout, TimeUnit unit);

    void print(Bitmap bitMap, long timeout, TimeUnit unit);

    Boolean setBitmapThreshold(int width);

    boolean deleteFontsFile(Context context, String[] filePaths);

    String getFontsPath(Context context, String fontPathKey, boolean isAssetPath);

    PrinterResult printByScript(PrintContext printContext, byte[] printScript, long timeout, TimeUnit unit);

    void autoSetThreshold(boolean isAutoSet);

    PrinterResult printByScript(PrintContext printContext, String printScript, Map<String, Bitmap> printBitmaps, long timeout, TimeUnit unit);

    PrinterResult printByScript(PrintContext printContext, byte[] printScript, Map<String, Bitmap> printBitmaps, long timeout, TimeUnit unit);
}
