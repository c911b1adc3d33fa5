/*
 * Drives a printer through a PosConnection by wrapping each print command in a CommandFrame with
 * the same three leading arguments, sending it and calling waitResponse before sending the next
 * one. printText first re-wraps the text to 32 GBK bytes per line. printLines then sends an
 * opening command, an optional font-size command, one command per line and two closing commands,
 * and stops with -1 when a reply's second byte is 0x10. printImage sends a fixed sequence with
 * image chunks in the middle and never checks replies. The power helpers switch a sysfs node and
 * the UART, with sleeps between the steps.
 */
package unnamed;

import android.content.ContextWrapper;

import com.dspread.xnpos.PosConnection;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.ByteArrayBuffer;

public class ReceiptPrinter {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_FAILED = -2;


    private static ReceiptPrinter instance;
    /**
     * Chooses the sysfs node: 0 or 1 pick vbat_acc and any other value picks printer, so the value
     * 3 uses the printer node.
     */
    private static int powerMode = 3;
    /**
     * Decides whether powerOff also switches the UART off.
     */
    private boolean enabled = true;


    public int printText(PosConnection pos, String text, Integer fontSize) {

        // Wrapping runs before splitting, so no line sent is wider than 32 GBK bytes. The wrapped
        // text ends with a newline, which the split drops.
        text = wrapParagraphs(text);
        return printLines(pos, text, fontSize);
    }

    private int printLines(PosConnection pos, String text, Integer fontSize) {

        // split drops trailing empty strings, but a blank line in the middle is still sent, as a
        // command holding only 0x1D.
        String[] lines = text.split("\\n");
        CommandFrame commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes("1B53"));
        pos.sendCommand(commandFrame);
        FrameParser frameParser = pos.waitResponse(15);
        // Only a reply whose byte 1 is 0x10 counts as failure. A null reply is treated as success
        // and printing continues.
        if (frameParser != null && frameParser.byteAt(1) == 0x10) {
            return -1;
        }

        if (fontSize != null) {
            String font;

            // The size goes into the hex command string as two decimal digits, so 8 becomes "08"
            // and 24 becomes "24". Values of 100 or more give three digits.
            if (fontSize < 10)
                font = "0" + fontSize;
            else
                font = "" + fontSize;

            commandFrame = new CommandFrame(0x50, 0xc0, 0x0a,
                    ByteUtil.hexToBytes("1B1B33" + font));

            pos.sendCommand(commandFrame);
            frameParser = pos.waitResponse(15);

            if (frameParser != null && frameParser.byteAt(1) == 0x10) {
                return -1;
            }
        }

        for (String line : lines) {
            byte[] buffer = null;
            try {
                // Each line is encoded as GBK, the same encoding wrapText measures with, and
                // prefixed with 0x1D.
                buffer = line.getBytes("gbk");
                byte[] cmd = new byte[buffer.length + 1];
                cmd[0] = 0x1D;
                System.arraycopy(buffer, 0, cmd, 1, buffer.length);
                commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, cmd);
                pos.sendCommand(commandFrame);
                frameParser = pos.waitResponse(15);

                if (frameParser != null && frameParser.byteAt(1) == 0x10) {
                    return -1;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Rethrown unchecked, so an encoding failure stops printing without sending the
                // closing commands.
                throw new RuntimeException(e);
            }
        }


        // The two closing commands are sent only when every earlier step succeeded; an early -1
        // skips them.
        String empty = "1B1B6410";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(empty));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        if (frameParser != null && frameParser.byteAt(1) == 0x10) {
            return -1;
        }

        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes("1B54"));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        if (frameParser != null && frameParser.byteAt(1) == 0x10) {
            return -1;
        }

        return 0;
    }

    public void printImage(PosConnection pos, byte[] data) {

        // The data only feeds the image part of the fixed sequence; the caller supplies no text.
        printSelfTest(pos, data);
    }

    /**
     * Every reply is stored in frameParser and never checked, so all commands are sent even when
     * the printer reports an error. The sequence opens with the same command printLines starts
     * with and ends with the same two closing commands.
     */
    private void printSelfTest(PosConnection pos, byte[] data) {

        CommandFrame commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes("1B53"));
        pos.sendCommand(commandFrame);
        FrameParser frameParser = pos.waitResponse(15);

        String model = "1B1B4D01";

        // Each fixed command string below is sent unchanged and gets its own waitResponse, so the
        // sequence makes one round trip per command.
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(model));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);
        AppLog.debug("打印机16点阵：：" + model);

        String mt = "1B1B6100";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(mt));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        String text = "1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BFAACABC2A2A2A2A2A0A0D";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1D6162636465663A213F0D0A";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1D41424344454647484D0D0A";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1D313233343536373839300D0A";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1B2D01";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1DCEC4D7D6BCD3CFC2BBADCFDF0A0D";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1B2D00";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1B2108";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1DBCD3B4D6D7D6CCE50A0D";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1B2100";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1D2101";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1DB1B6B8DFD7D6CCE50A0D";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1D2100";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1D2111";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1DB1B6B8DFB1B6BFEDD7D6CCE50A0D";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1D2100";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1D4201";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1DB7B4C9ABD0A7B9FBD7D6CCE50A0D";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1D4200";
        // cmdFactory and frameParser are passed on, but sendImageRows builds its own frames.
        CommandFrame cmdFactory = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(cmdFactory);
        frameParser = pos.waitResponse(15);
        sendImageRows(pos, cmdFactory, frameParser, data);

        text = "1B1B4000";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1B6100";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        // The same command is sent 15 times, each time waiting for its reply.
        for (int i = 0; i < 15; i++) {
            text = "1DD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BBD2BB";
            commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
            pos.sendCommand(commandFrame);
            frameParser = pos.waitResponse(15);
        }

        text = "1D2A2A2A2A2AB4F2D3A1BBFAB2E2CAD4B3CCD0F2BDE1CAF82A2A2A2A2A0A0D";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B1B6410";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);

        text = "1B54";
        commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(text));
        pos.sendCommand(commandFrame);
        frameParser = pos.waitResponse(15);
        return;

    }

    /**
     * data must hold at least 10 × 416 + 130 = 4290 bytes, or arraycopy throws on the last chunk.
     */
    private void sendImageRows(PosConnection pos, CommandFrame cmdFactory, FrameParser frameParser, byte[] data) {
        String imgCmd = "1B1D2F1AA500";
        // One fixed command goes out before the chunks; its reply is waited for but not checked.
        CommandFrame commandFrame = new CommandFrame(0x50, 0xc0, 0x0a, ByteUtil.hexToBytes(imgCmd));
        pos.sendCommand(commandFrame);
        pos.waitResponse(15);

        // Image data goes out in 416-byte chunks; the eleventh carries the last 130 bytes
        for (int row = 0; row < 11; row++) {
            if (row == 10) {
                // The last chunk starts at offset 10 × 416 = 4160 and ends at byte 4290.
                byte[] lastRow = new byte[1 + 130];
                lastRow[0] = 0x1D;
                System.arraycopy(data, row * 416, lastRow, 1, 130);
                CommandFrame lastRowFrame = new CommandFrame(0x50, 0xc0, 0x0a, lastRow);
                pos.sendCommand(lastRowFrame);
                pos.waitResponse(15);
                break;
            } else {
                // Each full chunk is a 0x1D byte followed by 416 data bytes, 417 bytes in all.
                byte[] dataBuffer = new byte[1 + 416];
                dataBuffer[0] = 0x1D;
                System.arraycopy(data, row * 416, dataBuffer, 1, 416);
                CommandFrame rowFrame = new CommandFrame(0x50, 0xc0, 0x0a, dataBuffer);
                pos.sendCommand(rowFrame);
                pos.waitResponse(15);
            }
        }
    }

    /**
     * Switches the UART on, then turns the power node off and on again. The sleeps add up to about
     * one second (500 ms, 300 ms, then 200 ms). It returns true even when the sysfs writes fail.
     */
    private boolean powerOn() {

        VposUart.getInstance().powerOn();
        disableSysPower();
        enableSysPower();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;

    }

    private void powerOff() {
        disableSysPower();
        // The UART is switched off only while enabled is true; the sysfs node is disabled either
        // way.
        if (getEnabled()) {
            VposUart.getInstance().powerOff();
        }
    }

    private void release() {
        instance = null;
    }

    private int disableSysPower() {
        String vocPath;
        // Uses the same node choice as enableSysPower; both depend only on powerMode.
        if (powerMode == 1 || powerMode == 0) {
            vocPath = "/sys/power/vbat_acc";
        } else {
            vocPath = "/sys/power/printer";
        }
        try {
            // The path is the sysfs.root setting with the chosen suffix appended. Write failures
            // are swallowed and 0 is returned regardless.
            FileWriter fileWriter = new FileWriter(HttpClient.setting("sysfs.root") + vocPath);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            String power = "disable";
            writer.write(power);
            writer.close();
        } catch (IOException e) {

        }
        try {
            // This 500 ms wait happens even when the write failed.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int enableSysPower() {
        String vocPath;
        if (powerMode == 1 || powerMode == 0) {
            vocPath = "/sys/power/vbat_acc";
        } else {
            vocPath = "/sys/power/printer";
        }
        try {
            FileWriter fileWriter = new FileWriter(HttpClient.setting("sysfs.root") + vocPath);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            String power = "enable";
            writer.write(power);
            writer.close();
        } catch (IOException e) {

        }
        try {
            // This 300 ms wait happens even when the write failed.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private byte[] readAsset(String fileName) {

        // Reads one byte at a time until read returns -1. Any exception is printed, and whatever
        // was read so far, possibly nothing, is returned.
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        try {
            InputStream is = new ContextWrapper(null).getAssets().open(fileName);
            int c = is.read();
            while (c != -1) {
                buffer.append((byte) c);
                c = is.read();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return buffer.toByteArray();
    }


    public static String wrapText(String text) {
        String strReturn = "";
        // Wraps greedily by encoded width, counting each character as its GBK byte length. For
        // example, 31 ASCII characters followed by a character that encodes to 2 bytes give 33,
        // which is over 32, so a newline goes before that character and the new line starts at 2.
        int printerLineLen = 32;
        int i = 0;
        int length = 0;
        while (i < text.length()) {
            String strTemp = text.substring(i, i + 1);
            int tmpLength = 0;
            byte[] b = new byte[0];
            try {
                // If the GBK encoding is unavailable, the character counts as zero bytes and never
                // forces a break.
                b = strTemp.getBytes("gbk");
            } catch (UnsupportedEncodingException e) {

            }
            tmpLength = b.length;
            if ((length + tmpLength) <= printerLineLen) {
                length += tmpLength;
                strReturn += strTemp;
            } else {
                strReturn += "\n";
                strReturn += strTemp;
                length = tmpLength;
            }
            i++;
        }

        return strReturn;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Wraps each input line on its own and ends each with a newline, so existing line breaks are
     * kept. An empty string gives "\n", and trailing blank lines are dropped by split.
     */
    public static String wrapParagraphs(String data) {
        String strReturn = "";

        String[] lines = data.split("\\n");
        for (String line : lines) {
            strReturn += wrapText(line) + "\n";
        }
        return strReturn;
    }
}
