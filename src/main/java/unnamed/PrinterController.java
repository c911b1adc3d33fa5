/*
 * Drives a receipt printer over PrinterPort by sending printer command bytes, each wrapped in a
 * CommandFrame with header 0x50/0xC0/0x0A and followed by a receive call. Every print job runs the
 * same power cycle: wakePrinter switches the power node off and on, the port is reset, commands go
 * out one at a time, and endPrint cuts power, closes the port and, when the enabled flag is set,
 * puts the port to sleep. Text printing wraps each line to 32 GBK bytes, prefixes it with 0x1D and
 * stops at the first error reply. Image printing sends a fixed command script plus 165 image
 * packets and reads but ignores the replies.
 */
package unnamed;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.ByteArrayBuffer;

public class PrinterController {

    public static final int RESULT_OK = 0;//执行成功
    public static final int RESULT_ERROR = -1;//执行失败
    public static final int RESULT_TIMEOUT = -2;//执行超时

    /**
     * Selects the power node in disableVbat and enableVbat: 0 or 1 pick vbat_acc, and any other
     * value, including this 3, picks the printer node.
     */
    private static int printerType = 3;
    private static PrinterController instance;
    /**
     * When true, endPrint also puts the port to sleep after closing it.
     */
    private boolean enabled = true;
    /**
     * Set from PrinterPort.getInstance() in printLines and endPrint; printImageData and
     * sendImageRows use their own local reference.
     */
    private PrinterPort printer = null;   // 打印口

    private PrinterController() {
    }

    public static PrinterController getInstance() {
        if (instance == null) {
            instance = new PrinterController();
        }
        return instance;
    }


    /**
     * 打印普通文本（换页）
     *
     * @param text      需要打印的文本
     * @param lineIndex 打印间距，此处传null表示不设置
     * @return 成功返回RESULT_OK，失败返回RESULT_ERROR
     */
    public int printText(String text, Integer lineIndex) {
       // Each input line is split into chunks of at most 32 GBK bytes before printing, so the
       // string passed on ends with a newline.
       text = wrapText(text);
        return printLines(text, lineIndex);

    }

    /**
     * 打印并换行
     */
    private int printLines(String text, Integer lineIndex) {


        wakePrinter();
        printer = PrinterPort.getInstance();

        printer.reset();
        // Splitting drops trailing empty strings, so the newline wrapText appends after the last
        // line adds no blank line, while blank lines in the middle are kept and sent as a bare
        // 0x1D.
        String array[] = text.split("\\n");
        CommandFrame frame;
        FrameParser resp;
        // 复位打印机
        frame = new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B53"));
        printer.send(frame);
        resp = printer.receive(15);
        // A reply whose byte 1 is 0x10 counts as an error and aborts the job after powering down;
        // a null reply is not treated as an error, and the same check follows every later command.
        if (resp != null && resp.byteAt(1) == 0x10) {
            endPrint();
            return RESULT_ERROR;
        }

        // 设置打印间距指令：1B1B33 + n(2位)
        if (lineIndex != null) {
            // The number is padded to two digits and those digits are read as hex, so 5 sends
            // 1B1B3305 and 12 sends 1B1B3312, a byte value of 0x12.
            String strIdx = lineIndex < 10 ? "0" + lineIndex : "" + lineIndex;
            frame = new CommandFrame(0x50, 0xC0, 0x0A, (ByteUtil.hexToBytes("1B1B33" + strIdx)));
            printer.send(frame);
            resp = printer.receive(15);
            if (resp != null && resp.byteAt(1) == 0x10) {
                endPrint();
                return RESULT_ERROR;
            }
        }

        // 输出打印内容
        for (String i : array) {
            byte[] cmd;
            try {
                // GBK gives 2 bytes per Chinese character and 1 per ASCII character, the same
                // widths wrapLine counted.
                byte[] bytes = i.getBytes("gbk");
                cmd = new byte[1 + bytes.length];
                // 0x1D 前缀 + GBK文本
                cmd[0] = 0x1D;
                System.arraycopy(bytes, 0, cmd, 1, bytes.length);
            } catch (UnsupportedEncodingException e) {
                // 异常结束打印
                endPrint();
                e.printStackTrace();
                // A missing GBK charset is rethrown unchecked, but only after the printer has been
                // powered down.
                throw new RuntimeException(e);
            }
            frame = new CommandFrame(0x50, 0xC0, 0x0A, cmd);
            printer.send(frame);
            resp = printer.receive(15);
            if (resp != null && resp.byteAt(1) == 0x10) {
                endPrint();
                return RESULT_ERROR;
            }
        }

        // 进纸指令：1B1B64 + n(1位)
        frame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes("1B1B6410"));
        printer.send(frame);
        resp = printer.receive(15);
        if (resp != null && resp.byteAt(1) == 0x10) {
            endPrint();
            return RESULT_ERROR;
        }

        // 恢复字符打印模式：1B54
        frame = new CommandFrame(0x50, 0xC0, 0x0a, ByteUtil.hexToBytes("1B54"));
        printer.send(frame);
        resp = printer.receive(15);
        if (resp != null && resp.byteAt(1) == 0x10) {
            endPrint();
            return RESULT_ERROR;
        }

        // Power is cut on success as well as on every error path.
        endPrint();
        return RESULT_OK;
    }


    /**
     * 打印图片
     *
     * @param image 图片的字节数组
     */
    public void printImage(byte[] image) {
        printImageData(image);
    }

    /**
     * 打印图片信息
     */
    private void printImageData(byte[] image) {
// 1.唤醒打印机开启电源
        wakePrinter();
        // Unlike printLines, every reply in this script is read and discarded, so a failing
        // command does not stop the job.
        PrinterPort printer = PrinterPort.getInstance();

//初始化打印机
        printer.reset();
// 复位打印机指令：1B53
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B53")));
        printer.receive(15);

// 设置16点阵：1B1B4D01
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B4D01")));
        printer.receive(15); // resp
        AppLog.info("打印机16点阵：：1B1B4D01");

// 设置防撕纸指令：1B1B6100
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B6100")));
        printer.receive(15); // resp
//*****
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D")));
        printer.receive(15); // resp

//abc
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1D6162636465663A213F0D0A")));
        printer.receive(15); // resp

//ABC
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1D41424344454647484D0D0A")));
        printer.receive(15); // resp
//123
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1D313233343536373839300D0A")));
        printer.receive(15); // resp

//标准中文输出
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B2D01")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1DCEC4D7D6BCD3CFC2BBADCFDF0A0D")));
        printer.receive(15); // resp

        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B2D00")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B2108")));
        printer.receive(15); // resp
        //双倍宽度中文输出
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1DBCD3B4D6D7D6CCE50A0D")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B2100")));
        printer.receive(15); // resp

        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1D2101")));
        printer.receive(15); // resp
        //倍高宽中文的高
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1DB1B6B8DFD7D6CCE50A0D")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1D2100")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1D2111")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1DB1B6B8DFB1B6BFEDD7D6CCE50A0D")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1D2100")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1D4201")));
        printer.receive(15); // resp
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1DB7B4C9ABD0A7B9FBD7D6CCE50A0D")));
        printer.receive(15); // resp
        FrameParser resp;

        CommandFrame frame = new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1D4200"));
        printer.send(frame);
        resp = printer.receive(15);
        // The image must hold at least 165 × 26 = 4290 bytes, or the copy in sendImageRows throws
        // partway through.
        sendImageRows(frame, resp, image);

// 3.发送图片完成后的命令
        frame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes("1B1B4000"));
        printer.send(frame);
        resp = printer.receive(15);
        //设置防撕纸
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B6100")));
        printer.receive(15); // resp
        // Fifteen identical text lines are sent, each waiting for its own reply before the next.
        for (int i = 0; i < 15; i++) {

            printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB")));
            printer.receive(15); // resp
        }
//        结尾
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D")));
        printer.receive(15); // resp

        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1B6410")));
        printer.receive(15); // resp
// 恢复字符打印模式指令：1B54
        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B54")));
        printer.receive(15);

// 结束打印，关闭电源
        endPrint();
    }

    /**
     * Sends a header command, then 165 packets of 26 image bytes, each prefixed with 0x1D: packet
     * i copies image bytes i*26 to i*26+25, so packet 2 covers bytes 52 to 77. An image shorter
     * than 4290 bytes makes System.arraycopy throw IndexOutOfBoundsException.
     */
    private void sendImageRows(CommandFrame frame, FrameParser resp, byte[] image) {
        PrinterPort printer = PrinterPort.getInstance();
        byte[] b = null;

        printer.send(new CommandFrame(0x50, 0xC0, 0x0A, ByteUtil.hexToBytes("1B1D2F1AA500")));
        printer.receive(15); // resp
        // 图片数据固定分165包发送，每包26字节，前加0x1D
        for (int i = 0; i < 165; i++) {
            b = new byte[1 + 26];
            b[0] = 0x1D;
            System.arraycopy(image, i * 26, b, 1, 26);
            printer.send(new CommandFrame(0x50, 0xc0, 0x0a, b));
            printer.receive(15);
        }
    }

    /**
     * 唤醒打印机
     */
    private boolean wakePrinter() {
        // 唤醒当前打印机
        PrinterPort.getInstance().wake();

        // 先关闭再打开VBAT
        disableVbat();
        // Power goes off and then on; with the 500 ms and 300 ms waits inside these calls and the
        // 200 ms sleep below, a wake takes about one second.
        enableVbat();

        try {
            // An interrupt is only logged, so the wait may end early and printing still goes on.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Always returns true, and the callers here ignore the result.
        return true;
    }

    /**
     * 结束打印
     */
    private void endPrint() {
        // Power is cut before the port is closed, and sleep follows only when enabled is true.
        disableVbat();
        printer = PrinterPort.getInstance();
        printer.close();
        if (isEnabled()) {
            PrinterPort.getInstance().sleep();
        }
    }

    public void stopPrint() {
        // Cuts power and sleeps the port whatever the enabled flag says, without closing the port.
        disableVbat();
        PrinterPort.getInstance().sleep();
    }

    /**
     * 清除实例对象
     */
    private void clearInstance() {
        instance = null;
    }

    /**
     * 关闭电开关
     *
     * @return 始终返回0
     */
    private int disableVbat() {
        // 按打印机类型选择电源节点
        String shellPath;
        // Uses the same node choice as enableVbat, so both methods address the same file.
        if (printerType == 1 || printerType == 0) {
            shellPath = "/sys/power/vbat_acc";
        } else {
            shellPath = "/sys/power/printer";
        }

        try {
            // The path is the sysfs.root setting followed by the node; write errors are ignored
            // and the 500 ms wait below still runs.
            FileWriter fw = new FileWriter(HttpClient.setting("sysfs.root") + shellPath);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("disable");
            bw.close();
        } catch (IOException e) {

        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Always 0, whatever the outcome of the write.
        return 0;
    }

    /**
     * 打开电开关
     *
     * @return 始终返回0
     */
    private int enableVbat() {
        // 按打印机类型选择电源节点
        String shellPath;
        if (printerType == 1 || printerType == 0) {
            shellPath = "/sys/power/vbat_acc";
        } else {
            shellPath = "/sys/power/printer";
        }

        try {
            // Writes enable to the same node; IO errors are ignored and the 300 ms settle time
            // still follows.
            FileWriter fw = new FileWriter(HttpClient.setting("sysfs.root") + shellPath);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("enable");
            bw.close();
        } catch (IOException e) {

        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 读取assets文件内容
     *
     * @param fileName 文件名
     */
    private byte[] readAssetBytes(String fileName) {
        // Reads the asset one byte at a time; any exception is logged and the bytes gathered so
        // far are returned, possibly none.
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        int c = -1;
        try {
            ContextWrapper contextWrapper = new ContextWrapper(null);
            AssetManager xml = contextWrapper.getAssets();
            InputStream fis = xml.open(fileName);
            c = fis.read();
            while (c != -1) {
                buffer.append((byte) c);
                c = fis.read();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toByteArray();
    }

 // 按GBK字节数每32字节折行
 public static  String  wrapLine(String content){
     // Counts GBK bytes per character and starts a new line when the next character would pass 32:
     // 30 ASCII characters plus one Chinese character reach 30 + 2 = 32 and stay, while a second
     // Chinese character would make 34 and moves to a new line.
     String ret="";
     int byteLength=0;
     for(int i=0;i<content.length();i++){
         String sub=content.substring(i,i+1);

         byte[] bytes=new byte[0];
         try {
             // If GBK is unavailable the character counts as zero bytes and never causes a break.
             bytes=sub.getBytes("gbk");
         } catch (UnsupportedEncodingException e) {

         }
         if(byteLength+bytes.length<=32){
             byteLength+=bytes.length;
             ret+=sub;
         }
         else
         {
             ret+="\n"+sub;
             // The new line starts with the moved character's own width.
             byteLength=bytes.length;
         }
     }
     return ret;
 }
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置结束打印后是否让打印机休眠
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Wraps each line separately and appends a newline after every one, including the last, so
     * text without newlines comes back as its wrapped form plus one newline.
     */
    public static String wrapText(String text) {

        String []arr=text.split("\\n");
        String ret="";
        for(String i:arr)
        {
            ret+=wrapLine(i)+"\n";
        }

        return ret;
    }
}
