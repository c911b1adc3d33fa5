/*
 * Drives a serially attached card reader through one shared instance that opens a serial device
 * node, writes command bytes and polls back one framed reply. The expected order is powerOn, then
 * open, then write and read pairs, then close and powerOff; destroy runs the last two. powerOn
 * writes sysfs control nodes under the configured sysfs.root prefix to route the UART and power
 * the device, and open builds the port and its streams. A read returns nothing unless the
 * preceding write succeeded. Incoming bytes collect in a 2048-byte buffer, and the inherited
 * isUpdate flag picks one of two frame parsers. Both parsers and close end a read by setting the
 * inherited exit-read flag.
 */
package unnamed;

import android_serialport_newapi.SerialPort;

import com.dspread.xnpos.VPos;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VposUart extends VPos {

    /**
     * Created on the first getInstance call and returned to every later caller; resetInstance
     * clears it so the next call builds a new object with default state.
     */
    private static VposUart MyUart = null;

    /**
     * Selects the device node openSerialPort opens and the power node the power methods write.
     * This class never assigns it after initialization, so value 3 applies: getPath() is opened,
     * and the uart-switch node is written in powerOn and powerOff.
     */
    private static int deviceType = 3;

    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean opened = false;
    /**
     * Only read when deviceType is 3. The use...Path helpers and setPath change it.
     */
    private String devicePath = "/dev/ttyMT3";

    /**
     * Holds one reply as it arrives over several polls; read_buf_len counts its valid bytes and is
     * reset to 0 at the start of each readResponse, so a reply longer than 2048 bytes ends as an
     * overflow.
     */
    private byte[] readBuffer = new byte[2048];
    private int read_buf_len = 0;
    /**
     * Set false when a read starts and true only by close, which also sets the exit flag that
     * actually stops the loop.
     */
    private boolean isReadEnd = true;
    private int lastSize=0;
    /**
     * True only after the last write and flush both completed; read returns an empty array at once
     * while it is false.
     */
    private boolean isWriteOK = false;

    protected VposUart() {

    }

    public static VposUart getInstance() {
        if (MyUart == null) {
            MyUart = new VposUart();
        }
        return MyUart;
    }

    /**
     * These helpers only change devicePath. openSerialPort reads the path once when it builds the
     * port, so they affect the next open and not an open port.
     */
    public void useTtyMt3Path() {
        this.devicePath = "/dev/ttyMT3";
    }
    public void useS3c2410Path() {
        this.devicePath = "/dev/s3c2410_serial0";
    }

    public void useTtypbPath(){this.devicePath = "/dev/ttypb";}

    private void switchUartToPos() {
        try {
            // The node path is the sysfs.root setting with the switch path appended. A failed
            // write is only printed, so powerOn still enables power and waits even if the node is
            // missing.
            FileWriter e = new FileWriter(HttpClient.setting("sysfs.root") + "/sys/power/uart-switch");
            BufferedWriter bw = new BufferedWriter(e);
            bw.write("POS");
            bw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Counterpart of switchUartToPos: it writes DISABLE to the same node and is called from
     * powerOff for deviceType 3.
     */
    private void disableUartSwitch() {
        try {
            FileWriter e = new FileWriter(HttpClient.setting("sysfs.root") + "/sys/power/uart-switch");
            BufferedWriter bw = new BufferedWriter(e);
            bw.write("DISABLE");
            bw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * deviceType 0 or 1 use the vbus_acc node and any other value uses pos. The method returns 0
     * even when the write throws, so the result never signals an error.
     */
    private int enablePowerNode() {
        String path = "/sys/power/pos";
        if (deviceType == 1 || deviceType == 0) {
            path = "/sys/power/vbus_acc";
        }

        try {
            FileWriter e = new FileWriter(HttpClient.setting("sysfs.root") + path);
            BufferedWriter bw = new BufferedWriter(e);
            bw.write("enable");
            bw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Mirrors enablePowerNode: it writes "disable" to the same node chosen by the same deviceType
     * test, and it always returns 0.
     */
    private int disablePowerNode() {
        String path = "/sys/power/pos";
        if (deviceType == 1 || deviceType == 0) {
            path = "/sys/power/vbus_acc";
        }

        try {
            FileWriter e = new FileWriter(HttpClient.setting("sysfs.root") + path);
            BufferedWriter bw = new BufferedWriter(e);
            bw.write("disable");
            bw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds the port for the current deviceType. Branch 3 passes false as the first argument and
     * the configurable path; the other branches use fixed nodes. On a SecurityException or
     * IOException it returns false, so open reports the port as not opened.
     */
    private boolean openSerialPort() {
        try {
            if (deviceType != 1) {
                if(deviceType == 0) {
                    this.serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial2"), 115200, 0);
                }else if(deviceType == 2) {
                    this.serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/s3c2410_serial1"), 115200, 0);
                }else if(deviceType == 3) {
                    this.serialPort = new SerialPort(false, "/system/bin/su", new File(getPath()), 115200, 0);
                }else {
                    this.serialPort = new SerialPort(true, "/system/bin/su", new File("/dev/ttyS2"), 115200, 0);
                }
            }

            this.inputStream = this.serialPort.a();
            this.outputStream = this.serialPort.b();
            return true;
        } catch (SecurityException ex) {
            AppLog.debug("UART SerialPort SecurityException");
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            AppLog.debug("UART SerialPort IOException");
            return false;
        }
    }

    /**
     * Must come before open. For type 3 the switch is routed first, then power is enabled, and the
     * 2-second sleep gives the device time to start before the port is opened. An interrupt only
     * ends the wait early.
     */
    public void powerOn(){
        if (deviceType == 3) {
            this.switchUartToPos();
        }
        this.enablePowerNode();

        try {
            Thread.sleep(2000L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean open() {
        // Once open, repeat calls return true without reopening. A new attempt is always followed
        // by a 200 ms pause, whether or not the port opened.
        if (this.opened) {
            return this.opened;
        } else {
            this.opened = this.openSerialPort();

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            return this.opened;
        }
    }

    @Override
    public void close() {
        // Clearing opened first lets a later open build a fresh port. Setting the exit flag makes
        // a running readResponse loop return at its next check.
        this.opened = false;
        setExitRead(true);
        this.isReadEnd = true;
        // Each stream field is nulled only when its close call returns normally; close errors are
        // ignored. The port itself is closed and dropped whenever it exists.
        if (this.serialPort != null) {
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                    this.outputStream = null;
                } catch (IOException ex) {
                    ;
                }
            }

            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                    this.inputStream = null;
                } catch (IOException ex) {
                    ;
                }
            }

            this.serialPort.close();
            this.serialPort = null;
        }

    }

    /**
     * Reverses powerOn: the power node is disabled first, then for type 3 the UART switch is
     * disabled.
     */
    public void powerOff(){
        this.disablePowerNode();
        if (deviceType == 3) {
            this.disableUartSwitch();
        }

    }

    /**
     * Any exception from readResponse is swallowed and gives the same empty array as a failed
     * write, so callers cannot tell a timeout, a bad frame or an I/O error apart.
     */
    @Override
    public byte[] read() {
        byte[] data = new byte[0];
        if (!this.isWriteOK) {
            AppLog.debug("[VPosUart_K7] write error");
            return data;
        } else {
            try {
                data = this.readResponse(this.inputStream);
            } catch (Exception ex) {
                ;
            }

            return data;
        }
    }

    /**
     * Polls available() every 10 ms and appends each chunk to readBuffer. After each chunk the
     * selected parser checks the whole buffer from index 0 for a complete frame. It returns the
     * first non-empty frame, or the current result once a parser or close sets the exit flag. With
     * no data and no exit flag it keeps polling and has no time limit of its own.
     */
    private byte[] readResponse(InputStream ins) throws IOException {
        this.read_buf_len = 0;
        setExitRead(false);
        byte[] data = new byte[0];
        this.isReadEnd = false;
        this.lastSize=0;
        this.readBuffer[0] = 0;

        while(!this.isReadEnd) {
            int len = ins.available();
            if (len != 0) {
                byte[] temp = new byte[1024];
                int read_ret = ins.read(temp, 0, 1024);
                // The chunk must fit in the space left in readBuffer. For example, with 1500 bytes
                // held only 548 remain, so a 600-byte chunk aborts with an empty result and the
                // exit flag set. A negative count aborts the same way.
                if (read_ret < 0 || read_ret > this.readBuffer.length - this.read_buf_len) {
                    AppLog.debug("[VPosUart] read buffer overflow, read_buf_len = " + this.read_buf_len + ", read_ret = " + read_ret);
                    setExitRead(true);
                    return new byte[0];
                }
                System.arraycopy(temp, 0, this.readBuffer, this.read_buf_len, read_ret);
                this.read_buf_len += read_ret;
                AppLog.debug("len = " + len + ", read_buf_len = " + this.read_buf_len + ", isUpdate() = " + isUpdate());
                if (isUpdate()) {
                    data = this.readDeviceFrame();
                } else {
                    data = this.readFrameOrLog();
                }

                // A parser that set the exit flag ends the read here even if it also returned
                // bytes.
                if (isExitRead()) {
                    return data;
                }

                if (data != null && data.length > 0) {
                    return data;
                }
            }

            if (isExitRead()) {
                return data;
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return data;
    }

    // Frame starts with 'D','P'; payload length is in bytes 4-5, checksum at index 11.
    private byte[] readDeviceFrame() {
        byte[] temp = new byte[0];

        try {
            byte[] head;
            int rx_len;
            head = new byte[2];
            rx_len = 0;
            int i;
            if (this.read_buf_len >= 6) {
                if (this.readBuffer[0] != 68) {
                    AppLog.debug("head[0] != 'D'");
                    setExitRead(true);
                    return new byte[0];
                }

                if (this.readBuffer[1] != 80) {
                    AppLog.debug("head[1] != 'P'");
                    setExitRead(true);
                    return new byte[0];
                }

                for(i = 0; i < head.length && this.readBuffer.length >= 6 + i; ++i) {
                    if (isExitRead()) {
                        AppLog.debug("超时超时超时超时超时6");
                        setExitRead(true);
                        return new byte[0];
                    }

                    head[i] = this.readBuffer[4 + i];
                }

                rx_len = ByteUtil.bytesToInt(head);
            }

            // With fewer than 6 bytes, rx_len stays 0 and all_len is 12, so the equality test
            // below cannot pass yet. The rx_len == 0 branch lets a frame with an empty payload be
            // accepted at exactly 12 bytes without waiting for 13.
            if (this.read_buf_len >= 13 || rx_len == 0) {
                int all_len = rx_len + 12;
                if (this.read_buf_len == all_len) {
                    temp = new byte[all_len];
                    System.arraycopy(this.readBuffer, 0, temp, 0, all_len);
                    AppLog.debug("Read: " + ByteUtil.bytesToHex(temp));
                    byte xor = 0;

                    // XOR over every byte except the checksum itself
                    for(i = 0; i < all_len; ++i) {
                        if (i != 11) {
                            xor = (byte)(xor ^ temp[i]);
                        }
                    }

                    AppLog.debug("crc: " + xor + ", check: " + temp[11]);
                    // For example, if the bytes other than index 11 XOR to 0x5A, byte 11 must be
                    // 0x5A; any other value ends the read with an empty result.
                    if (xor != temp[11]) {
                        AppLog.debug("-------crc error------------- " + xor);
                        setExitRead(true);
                        return new byte[0];
                    }

                    return temp;
                }
            }
        } catch (Exception ex) {
            // Any exception while parsing logs the error, returns empty and sets the exit flag so
            // readResponse stops.
            AppLog.logError("Read:" + ex.toString());
            temp = new byte[0];
            setExitRead(true);
            ex.printStackTrace();
        }

        return temp;
    }

    /**
     * Wraps readFrameBody. If the exit flag was set, for a bad first byte or an oversized buffer,
     * it returns empty; otherwise it logs either the frame in hex or a failure note. The note also
     * appears on every poll that simply has not received the full frame yet.
     */
    private byte[] readFrameOrLog() {
        byte[] data = this.readFrameBody();
        if (isExitRead()) {
            AppLog.debug("[VPosUart] read need exit");
            return new byte[0];
        } else {
            if (data.length > 0) {
                AppLog.info("READ: " + ByteUtil.bytesToHex(data));
            } else {
                AppLog.info("[VPosUart] UART read frame failed");
            }

            return data;
        }
    }

    // Frame starts with 'M'; bytes 1-2 hold the body length, plus 4 bytes of overhead.
    private byte[] readFrameBody() {
        byte[] data = new byte[0];

        try {
            int size = this.read_buf_len;
            if (size > 0 && size != this.lastSize) {
                byte[] temp = new byte[size];
                System.arraycopy(this.readBuffer, 0, temp, 0, size);
            }

            // Records the length seen on this call; readResponse resets it to 0 at the start of
            // each read.
            this.lastSize = size;
            int value = 0;
            int len;
            // Checks start at 4 bytes; a first byte other than 'M' ends the read.
            if (size > 3) {
                if (this.readBuffer[0] != 77) {
                    setExitRead(true);
                    return new byte[0];
                }

                // Byte 2 is read as unsigned: a stored 0x90 is -112 as a Java byte and becomes 144
                // after adding 256.
                len = this.readBuffer[2];
                if (len < 0) {
                    len += 256;
                }

                // With byte 1 equal to 1 and byte 2 equal to 0x90, value is 256 + 144 + 4 = 404. A
                // copy is returned only when exactly 404 bytes are buffered.
                value = this.readBuffer[1] * 256 + len;
                value += 4;
                if (value == this.read_buf_len) {
                    byte[] temp = new byte[size];
                    System.arraycopy(this.readBuffer, 0, temp, 0, size);
                    return temp;
                }

                // More bytes than the frame needs ends the read. Fewer bytes falls through to an
                // empty result, so polling continues.
                if (value < size) {
                    setExitRead(true);
                    return new byte[0];
                }
            }
        } catch (Exception ex) {
            data = new byte[0];
            ex.printStackTrace();
            setExitRead(true);
        }

        return data;
    }

    /**
     * Both success flags are cleared before writing, so a write that throws leaves read refusing
     * to wait for a reply. The IOException is only logged.
     */
    @Override
    public void write(byte[] src) {
        this.isWriteOK = false;
        this.setWriteDone(false);

        try {
            this.outputStream.write(src);
            this.outputStream.flush();
            AppLog.info("WRITE: " + ByteUtil.bytesToHex(src));
            this.isWriteOK = true;
            this.setWriteDone(true);
        } catch (IOException ex) {
            AppLog.debug("write IOException");
        }

    }

    /**
     * Drops the shared instance; an object already handed out keeps its port and state.
     */
    protected void resetInstance() {
        MyUart = null;
    }

    /**
     * Like the use...Path helpers, this only affects the next open, and only while deviceType is
     * 3.
     */
    @Override
    public void setPath(String path) {
        devicePath = path;
    }

    @Override
    public String getPath() {
        return devicePath;
    }

    /**
     * Closes the port before removing power, the reverse of powerOn followed by open.
     */
    @Override
    public void destroy() {
        close();
        powerOff();
    }

    /**
     * Always false; the USB class answers true.
     */
    @Override
    public boolean isUsb() {
        return false;
    }
}
