/*
 * Drives a printer module by sending commands through the inherited execute method, turning text,
 * raw bytes, scripts and bitmaps into print commands. Bitmaps are painted on white, reduced to
 * black and white by gray level, then packed one bit per pixel into chunks. Each chunk starts with
 * a 6-byte BCD header of width, row count and threshold. print(int, Bitmap, ...) sends the chunks
 * in order and returns the result of the last one. Script printing writes thresholded bitmaps to
 * temporary PNG files in a shared directory and rewrites the matching path entries in the script
 * to point at those files before sending it.
 */
package com.newland.me.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;

import com.newland.me.command.printer.DensityCommand;
import com.newland.me.command.printer.FontCommand;
import com.newland.me.command.printer.InitCommand;
import com.newland.me.command.printer.LineSpaceCommand;
import com.newland.me.command.printer.PaperThrowCommand;
import com.newland.me.command.printer.PrintCommand;
import com.newland.me.command.printer.StatusCommand;
import com.newland.me.command.printer.WordStockCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.ChannelContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.HttpClient;

/**
 * 打印机模块的实现，图片以Bitmap方式打印
 */
public class BitmapPrinter extends AbstractDeviceModule implements Printer {

    /**
     * Byte budget for one bitmap chunk, not a row count. print divides it by the row width in
     * bytes to get the rows per chunk.
     */
    private int chunkSize = 1024;
    /**
     * Only the RGB bits are kept by this mask, so packBitmap ignores alpha when it decides whether
     * a pixel is white.
     */
    private int colorMask = 0x00ffffff;
    /**
     * Shared folder for the temporary PNG files of script printing. printByScript clears it before
     * and after each call.
     */
    private static final String BITMAP_DIR = HttpClient.setting("data.root") + "/data/share/printBitmap";

    public BitmapPrinter(ChannelContext channelContext) {
        super(channelContext);
    }

    public BitmapPrinter(ChannelContext channelContext, int chunkSize) {
        super(channelContext);
        this.chunkSize = chunkSize;
    }

    public int getChunkSize(){
        return chunkSize;
    }

    /**
     * 每行像素占用的字节数，不足8位的按一个字节计算
     */
    protected int bytesPerRow(int width) {
        // Rounds a partial byte up, so 384 pixels give 48 bytes and 385 give 49.
        int remainder = width % 8;
        int bytes = width / 8;
        if (remainder == 0) {
            return bytes;
        }
        bytes++;
        return bytes;
    }

    /***
     * 生成打印对象的二进制表示。前6个字节是信息字节，依次说明图像的宽、高以及阀值。
     * 之后是图像的数据内容。其中“1”表示需要打印的点，“0”表示空余的点。
     * 每8位(bit)组成一个字节。
     * @param height
     * @param width
     * @param threshold
     */
    private byte[] createBuffer(int height, int width, int threshold) {
        // Holds the 6 header bytes plus one packed block per row. For example, 21 rows at width
        // 384 give 21*48+6 = 1014 bytes.
        int byteSize =  height * bytesPerRow(width) + 6;
        byte[] buffer = new byte[byteSize];
        Arrays.fill(buffer, (byte) 0);
        // Each value is padded to four decimal digits and packed as BCD, so width 384 becomes
        // "0384", which is bytes 0x03 0x84. Values above 9999 do not fit the 2-byte field.
        byte[] w = ISOUtils.str2bcd(ISOUtils.padleft(""+width, 4, '0'), true);// 补齐为4位十进制数后转为2字节BCD码
        byte[] h = ISOUtils.str2bcd(ISOUtils.padleft(""+height, 4, '0'), true);
        byte[] t = ISOUtils.str2bcd(ISOUtils.padleft(""+threshold, 4, '0'), true);
        // The header order is width, then height, then threshold. byteOffset depends on these
        // exactly 6 bytes coming before the pixel data.
        System.arraycopy(w,0,buffer,0,2);
        System.arraycopy(h,0,buffer,2,2);
        System.arraycopy(t,0,buffer,4,2);
        return buffer;
    }

    /***
     * 将bitmap对象二值化为黑白图
     * @param raw
     */
    public Bitmap binarize(Bitmap raw) {
        // The size is read before the redraw. drawOnWhite keeps the same dimensions, so the loop
        // bounds still match.
        int width = raw.getWidth();
        int height = raw.getHeight();
        // Transparent pixels become white here, so the gray test below treats them as paper and
        // not as black.
        raw = drawOnWhite(raw);//在白色背景上重绘
        Bitmap gray = raw.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int pixel = gray.getPixel(i, j);
                int alpha = 0xFF & (pixel >> 24);
                int red = 0xFF & (pixel >> 16);
                int green = 0xFF & (pixel >> 8);
                int blue = 0xFF & pixel;
                //按像素加权计算灰度
                int grayLevel = (int)(0.3 * red + 0.59 * green + 0.11 * blue);
                //注意像素的存储结构：Alpha在最高位置；Red在次高；Green在Red之后；Blue在最低位置；都由独立的八位组成。
                gray.setPixel(i, j, (grayLevel > 95 ? 0xFF : 0) << 16 |  alpha << 24 | (grayLevel > 95 ? 0xFF : 0) << 8 | (grayLevel > 95 ? 0xFF : 0));
            }
        }
        return gray;
    }

    /***
     * 将图片均匀的放大或缩小
     * @param bitmap
     * @param width
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // The same factor is applied on both axes, so the aspect ratio is kept. For example, a
        // 768x200 image scaled to width 384 gets factor 0.5 and becomes 384x100.
        float scale = (float) width / w;//缩放比例
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /***
     * 将图片转化成黑白颜色（Threshold值调到足够高，图片就黑了；调到足够低，图片就白了）
     * @param bitmap
     * @param width  输出宽度
     * @param height  输出高度
     * @param threshold  阀值
     */
    public Bitmap thresholdBitmap(Bitmap bitmap, int width, int height, int threshold) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixArray = new int[w * h];
        // Reads all pixels at once, in row-major order with stride w. The index below is therefore
        // w*i+j.
        bitmap.getPixels(pixArray, 0, w, 0, 0, w, h);//获取所有像素的数组

        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int index = w * i + j;
                //获取一个像素
                int pixel = pixArray[index];
                //通过位运算，获取ARGB
                int alpha = (pixel & 0xFF000000) >> 24;
                // Each channel is forced to 0xFF or 0 against the threshold on its own. With
                // threshold 180, RGB(200,190,185) keeps all three at 0xFF, while RGB(200,170,190)
                // loses green.
                int r = ((pixel  & 0x00FF0000 ) >> 16) > threshold ? 0xFF : 0;
                int b = (pixel  & 0x000000FF ) > threshold ? 0xFF : 0;
                int g = ((pixel  & 0x0000FF00 ) >> 8)  > threshold ? 0xFF : 0;
                pixArray[index] = b | (alpha << 24 | (r << 16) | (g << 8));

                //只有不透明的纯白保留为白色，其余都为黑色
                if (pixArray[index] == Color.WHITE) {
                    pixArray[index] = Color.WHITE;
                } else {
                    pixArray[index] = Color.BLACK;
                }
            }
        }

        Bitmap newBM = Bitmap.createBitmap(w ,h,Bitmap.Config.ARGB_8888);
        newBM.setPixels(pixArray, 0, w, 0, 0, w, h);
        // The result is cropped and scaled to the requested size. printByScript passes the
        // bitmap's own size, so there the output keeps its dimensions.
        return ThumbnailUtils.extractThumbnail(newBM,width,height);
    }

    /**
     * 递归删除目录下的所有文件
     * @param dir
     */
    public void deleteRecursive(File dir){
        // Deletes regular files and descends into subdirectories. Directories themselves are left
        // in place, which lets printByScript reuse the folder.
        if (dir.exists()) {
            if (dir.isFile())
                dir.delete();
            else {
                for(String f : dir.list())
                    deleteRecursive(new File(dir.getAbsolutePath() + "/" + f));
            }
        }
    }

    /***
     * 将从startLine起的chunkSize行打包为一个命令数据段，每段独立传输，独立打印
     */
    protected byte[] packBitmap(Bitmap bitmap, int startLine, int chunkSize, int width, int threshold) {
        // Here chunkSize is a number of rows, not the byte budget in the field. The header records
        // it as the chunk's height.
        byte[] data = createBuffer(chunkSize, width, threshold);

        // Row i of the bitmap maps to row i-startLine inside the chunk, so each chunk is addressed
        // from its own row 0.
        for (int i = startLine ; i < startLine + chunkSize; i++) {
            for (int j = 0; j < width; j++) {
                int offset = byteOffset(j, i - startLine, width);
                int bit = bitIndex(j);
                int pixel = bitmap.getPixel(j, i);
                // Any pixel that is not pure white in RGB sets its bit to 1, meaning "print a
                // dot". Pixels that are pure white leave their bit at 0.
                if((pixel&colorMask)!=colorMask){
                    data[offset] = (byte) ((data[offset] | 1 << bit) & 0xFF);
                }
            }
        }
        return data;
    }

    private int bitIndex(int col) {
        // The leftmost pixel of each byte goes into the most significant bit. Column 0 uses bit 7
        // and column 9 uses bit 6.
        return 7 - col % 8;
    }

    private int byteOffset(int col, int row, int width) {
        // For example, column 9 of chunk row 2 at width 384 is at 2*48 + 1 + 6 = byte 103.
        return (row * bytesPerRow(width) + (col / 8) + 6);//跳过6个字节的头信息
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_PRINTER;
    }

    @Override
    public void init() {
        this.execute(new InitCommand());
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public PrinterStatus getStatus() {
        // Any failure of the status command, including a cast failure, is reported as BUSY instead
        // of being thrown.
        try {
            StatusCommand.StatusResult result = (StatusCommand.StatusResult) this
                    .execute(new StatusCommand());
            return result.getStatus();
        }catch(Exception e){
            return PrinterStatus.BUSY;
        }
    }
    @Override
    public void paperThrow(ThrowType throwType, int throwLens) {
        this.execute(new PaperThrowCommand(throwType,throwLens));
    }

    @Override
    public void setDensity(int density) {
        this.execute(new DensityCommand(density));
    }

    @Override
    public void setFontType(LiteralType literalType,
                            FontSettingScope spType, FontType fontType) {
        this.execute(new FontCommand(literalType,spType,fontType));
    }

    @Override
    public void setLineSpace(int lineSpace) {
        this.execute(new LineSpaceCommand(lineSpace));
    }

    @Override
    public void setWordStock(WordStockType wordStockType) {
        execute(new WordStockCommand(wordStockType));
    }

    /*drawOnWhite()是在白色背景上画出所要打印的位图，透明的部分会变成白色。*/
    public Bitmap drawOnWhite(Bitmap bitmap){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap whiteBit= Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(whiteBit);

        mCanvas.drawColor(Color.WHITE);
        mCanvas.drawBitmap(bitmap, new Rect(0, 0, w, h),new Rect(0, 0, w, h), null);
        return whiteBit;
    }

    /**
     * 打印具体逻辑
     * @param threshold  写入数据头的阀值
     * @param bitMap  最终要打印的bitmap
     */
    @Override
    public PrinterResult print(int threshold, Bitmap bitMap, long timeout,
                               TimeUnit unit) {
        // The binarized copy is what gets packed, so only pure white pixels stay blank in
        // packBitmap.
        Bitmap binaryBitmap = binarize(bitMap);
        int height = binaryBitmap.getHeight();
        int width = binaryBitmap.getWidth();
        int size = getChunkSize();
        int perRowBytes = bytesPerRow(width); //每行至少占用一个字节
        /**
         * 切割
         */
        int rowsPerChunk = size / perRowBytes;//每段的行数
        int i = 0;
        // For example, with height 50 the first pass sends rows 0–20, the next sends rows 21–41,
        // and the last pass sends the remaining 8 rows (42–49) and returns that result. The
        // results of the earlier chunks are discarded.
        while(i <= height){
            int start = i;
            i += rowsPerChunk;
            // The last chunk is shortened to the rows that are left, so packBitmap never reads
            // past the bitmap's height.
            if(i>=height){
                byte[] data =  packBitmap(binaryBitmap,start,height-start,width,threshold);
                // 77: 位图数据
                return ((PrintCommand.PrintResult) this.execute(new PrintCommand(
                        (byte) 77, PrintContext.defaultContext(),data), timeout,
                        unit)).getResult();
            }else{
                byte[] data =  packBitmap(binaryBitmap,start,rowsPerChunk,width,threshold);
                this.execute(new PrintCommand((byte) 77,
                        PrintContext.defaultContext(), data), timeout, unit);
            }
        }
        return null;
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext printContext, byte[] value,
                                        long timeout, TimeUnit unit) {
        // Same empty-input rule as print: null or empty data counts as success and sends nothing.
        if (value == null || value.length == 0) {
            return PrinterResult.SUCCESS;
        }
        return this.print(printContext, value, timeout, unit);
    }

    @Override
    public PrinterResult print(PrintContext printContext, byte[] value, long timeout,
                               TimeUnit unit) {
        // Empty data returns SUCCESS without contacting the device.
        if (value == null || value.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // 90: 普通打印数据
        PrintCommand.PrintResult result = (PrintCommand.PrintResult) this.execute(new PrintCommand(
                (byte) 90, printContext, value), timeout,
                unit);
        return result.getResult();
    }

    @Override
    public PrinterResult print(String value, long timeout, TimeUnit unit) {
        if (value == null) {
            return PrinterResult.SUCCESS;
        }
        byte[] out;
        try {
            // Text is encoded as GBK before it is sent. A failure to encode is rethrown as a
            // DeviceRTException with code -105.
            out = value.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            throw new DeviceRTException(-105, e.getMessage(), e);
        }
        PrintCommand.PrintResult result = (PrintCommand.PrintResult) this.execute(
                new PrintCommand((byte) 90,
                        PrintContext.defaultContext(), out), timeout, unit);
        return result.getResult();
    }

    @Override
    public void print(Bitmap bitMap, long timeout,
                      TimeUnit unit) {
        // 打印宽度最大为384个像素，超出则缩放，并居中打印
        if(bitMap!=null&&bitMap.getWidth()>384){
            bitMap = scaleBitmap(bitMap,384);
        }
        // The left margin for centering is passed in the threshold position, so it becomes the
        // third header field. For example, a 200-pixel image gives (384-200)/2 = 92.
        print(((384-bitMap.getWidth())/2),bitMap,timeout,unit);
    }

    @Override
    public Boolean setBitmapThreshold(int width) {
        return false;
    }

    @Override
    public boolean deleteFontsFile(Context context, String[] filePaths) {
        return false;
    }

    @Override
    public String getFontsPath(Context context, String fontPathKey, boolean isAssetPath) {
        return null;
    }
    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] printScript,
                               long timeout, TimeUnit unit) {
        if (printScript == null || printScript.length == 0) {
            return PrinterResult.SUCCESS;
        }
        // 74: 脚本打印数据
        PrintCommand.PrintResult result = (PrintCommand.PrintResult) this.execute(new PrintCommand(
                (byte) 74, printContext, printScript), timeout,unit);
        return result.getResult();
    }

    @Override
    public void autoSetThreshold(boolean isAutoSet) {
        //not implemented
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext,
            String printScript, Map<String, Bitmap> printBitmaps, long timeout,
            TimeUnit unit) {
        try {
            // Converts the script text to GBK and hands it to the byte-array overload. A failed
            // encoding returns DATA_ERROR.
            return printByScript(printContext, printScript.getBytes("GBK"), printBitmaps, timeout, unit);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return PrinterResult.DATA_ERROR;
        }
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext,
            byte[] printScript, Map<String, Bitmap> printBitmaps, long timeout,
            TimeUnit unit) {
        // An empty script returns success without touching the shared folder.
        if (printScript == null || printScript.length == 0) {
            return PrinterResult.SUCCESS;
        }
        FileOutputStream os = null;
        try {
            File dir = new File(BITMAP_DIR);
            // Clears files left in the folder by an earlier call before new temporary images are
            // written.
            deleteRecursive(dir);
            String strScript = new String(printScript,"GBK");
            // Without any images the script is sent unchanged, but the GBK string built above is
            // not used.
            if(printBitmaps==null){
                PrintCommand.PrintResult result = (PrintCommand.PrintResult)this.execute(new PrintCommand(
                        (byte) 74, printContext, printScript), timeout,unit);
                return result.getResult();
            }
            for(Map.Entry<String, Bitmap> e:printBitmaps.entrySet()){
                File tmpFile;
                Bitmap tmpBmp = e.getValue();
                String bmpId = e.getKey();
                if(tmpBmp == null){
                    continue;
                }
                // Each image gets the same treatment as bitmap printing: width capped at 384, then
                // reduced to black and white with a fixed threshold of 180.
                if(tmpBmp.getWidth()>384){
                    tmpBmp = scaleBitmap(tmpBmp,384);
                }
                tmpBmp = thresholdBitmap(tmpBmp, tmpBmp.getWidth(), tmpBmp.getHeight(), 180);
                // The folder is created only when the first image is written. Permissions are
                // opened for all users on the folder and on each file so they can be read by path.
                if(!dir.exists()){
                    dir.mkdirs();
                    dir.setWritable(true, false);
                    dir.setReadable(true, false);
                    dir.setExecutable(true, false);
                }
                tmpFile = File.createTempFile("bitmap", ".png", dir);
                tmpFile.setWritable(true, false);
                tmpFile.setReadable(true, false);
                tmpFile.setExecutable(true, false);
                os = new FileOutputStream(tmpFile);
                // Stored as lossless PNG, so the black and white pixels are kept exactly.
                tmpBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
                // Only an exact "path:<id>" followed by a newline is replaced. Images whose id is
                // missing from the script are still written but never referenced.
                if(strScript.indexOf("path:"+bmpId+'\n')!=-1){
                    strScript = strScript.replace("path:"+bmpId+'\n', "path:"+tmpFile.getAbsolutePath()+'\n');//替换成本地文件
                }
            }
            // The rewritten script is re-encoded in GBK. The finally block runs only after this
            // command has returned, so the files exist while it executes.
            PrintCommand.PrintResult result = (PrintCommand.PrintResult) this.execute(new PrintCommand(
                    (byte) 74, printContext, strScript.getBytes("GBK")), timeout,unit);
            return result.getResult();
        } catch (UnsupportedEncodingException e) {
            return PrinterResult.GENERAL_ERROR;
        } catch (IOException e) {
            return PrinterResult.GENERAL_ERROR;
        }finally{
            try {
                if(os!=null){
                    os.close();
                }
                // Removes the temporary PNG files even when writing or printing failed. Errors
                // from closing or deleting are ignored, so they cannot replace the result or
                // exception.
                deleteRecursive(new File(BITMAP_DIR));
            } catch (Exception e2) {
                //关闭或删除失败时忽略
            }
        }
    }

}
