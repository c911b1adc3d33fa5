/*
 * Talks to the reader over a USB serial node, by default ttyACM0, through one shared instance that
 * writes a command and polls back one framed reply. It uses the same two frame parsers as the UART
 * class, chosen by the inherited isUpdate flag, and the same 2048-byte buffer. There is no sysfs
 * power or switch handling: open only builds the port, and destroy only closes it. A read returns
 * nothing unless the preceding write succeeded. Parsers and close end a read through the inherited
 * exit-read flag.
 */
package unnamed;

import android_serialport_newapi.SerialPort;

import com.dspread.xnpos.VPos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VposUsb extends VPos {

    /**
     * Created on the first getInstance call. resetInstance does not clear it, so the same object
     * is reused across close and open cycles.
     */
    private static VposUsb MyUsb = null;
    /**
     * These fields are public, and close sets them to null, so anything reading them directly must
     * expect null after close.
     */
    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    private boolean opened = false;
    /**
     * Read on every open; setPath changes it for the next open, not for a port that is already
     * open.
     */
    private String devicePath = "/dev/ttyACM0";

    /**
     * Collects one reply over several polls; read_buf_len counts its valid bytes and is reset at
     * the start of each readResponse.
     */
    private byte[] readBuffer = new byte[2048];
    private int read_buf_len = 0;
    private boolean isReadEnd = true;
    private int lastSize=0;
    /**
     * True only after the last write and flush completed; read returns an empty array at once
     * while it is false.
     */
    private boolean isWriteOK = false;

    private VposUsb() {
    }

    public static VposUsb getInstance() {
        if (MyUsb == null) {
            MyUsb = new VposUsb();
        }

        return MyUsb;
    }

    /**
     * Always opens devicePath, with true as the first argument and the xbin su path. A
     * SecurityException or IOException makes it return false.
     */
    private boolean openSerialPort() {
        try {
            this.serialPort = new SerialPort(true, "/system/xbin/su", new File(this.devicePath), 115200, 0);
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

    @Override
    public boolean open() {
        // Repeat calls return true without reopening. Unlike the UART class, there is no pause
        // after a new open; the result is only logged.
        if (this.opened) {
            return this.opened;
        } else {
            this.opened = this.openSerialPort();
            AppLog.debug("[VPosUsb] open: " + this.opened);
            return this.opened;
        }
    }

    @Override
    public void close() {
        AppLog.debug("[VPosUsb] close");
        setExitRead(true);
        this.isReadEnd = true;
        if (this.serialPort != null) {
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (IOException ex) {
                    ;
                }

                this.outputStream = null;
            }

            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException ex) {
                    ;
                }

                this.inputStream = null;
            }

            try {
                this.serialPort.close();
            } catch (Exception ex) {
                ;
            }

            this.serialPort = null;
        }

        this.opened = false;
    }

    /**
     * Same polling loop as the UART class. It appends each available chunk, asks the selected
     * parser for a complete frame, and returns the first non-empty one or the current result once
     * the exit flag is set. It sleeps 10 ms between polls and has no time limit of its own.
     */
    private byte[] readResponse(InputStream ins) throws IOException {
        this.read_buf_len = 0;
        setExitRead(false);
        byte[] data = new byte[0];
        this.isReadEnd = false;
        this.lastSize=0;

        while(!this.isReadEnd) {
            int len = ins.available();
            if (len != 0) {
                byte[] temp = new byte[1024];
                int read_ret = ins.read(temp, 0, 1024);
                // For example, with 2000 bytes held only 48 remain, so a 100-byte chunk aborts
                // with an empty result and the exit flag set. A negative count aborts the same
                // way.
                if (read_ret < 0 || read_ret > this.readBuffer.length - this.read_buf_len) {
                    AppLog.debug("[VPosUsb] read buffer overflow, read_buf_len = " + this.read_buf_len + ", read_ret = " + read_ret);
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

                // A set exit flag ends the read even when the parser also returned bytes.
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

    /**
     * Any exception from readResponse gives the same empty array as a failed write.
     */
    @Override
    public byte[] read() {
        AppLog.debug("[VPosUsb] read");
        if (!this.isWriteOK) {
            AppLog.debug("[VPosUsb] write error");
            return new byte[0];
        } else {
            try {
                return this.readResponse(this.inputStream);
            } catch (Exception ex) {
                return new byte[0];
            }
        }
    }

    // Frame starts with 'D','P'; payload length is in bytes 4-5, checksum at index 11.
    private byte[] readDeviceFrame() {
        byte[] temp = new byte[0];

        try {
            byte[] head = new byte[2];
            int rx_len = 0;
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
                        return new byte[0];
                    }

                    head[i] = this.readBuffer[4 + i];
                }

                rx_len = ByteUtil.bytesToInt(head);
            }

            // Below 6 bytes, rx_len stays 0 and all_len is 12, which the buffer cannot equal yet,
            // so the method returns empty and polling continues.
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
                    // For example, if the other bytes XOR to 0x3C but byte 11 holds 0x3D, the
                    // frame is dropped and the read ends empty.
                    if (xor != temp[11]) {
                        AppLog.debug("-------crc error------------- " + xor);
                        setExitRead(true);
                        return new byte[0];
                    }

                    return temp;
                }
            }
        } catch (Exception ex) {
            AppLog.logError("Read:" + ex.toString());
            setExitRead(true);
            temp = new byte[0];
            ex.printStackTrace();
        }

        return temp;
    }

    /**
     * If the exit flag is set it returns empty whatever readFrameBody produced. Otherwise it logs
     * the frame in hex, or a failure note on each poll that lacks a full frame.
     */
    private byte[] readFrameOrLog() {
        byte[] data = this.readFrameBody();
        if (isExitRead()) {
            AppLog.debug("[VPosUsb] read need exit");
            return new byte[0];
        } else {
            if (data.length > 0) {
                AppLog.info("READ: " + ByteUtil.bytesToHex(data));
            } else {
                AppLog.info("[VPosUsb] UART read frame failed");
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

            // Holds the length seen on this call; it is reset to 0 when each read starts.
            this.lastSize = size;
            int value = 0;
            int len;
            if (size > 3) {
                if (this.readBuffer[0] != 77) {
                    setExitRead(true);
                    return new byte[0];
                }

                // Byte 2 is made unsigned: a stored 0xFF is -1 and becomes 255.
                len = this.readBuffer[2];
                if (len < 0) {
                    len += 256;
                }

                // With byte 1 equal to 0 and byte 2 equal to 0xFF, value is 0 + 255 + 4 = 259, so
                // a copy is returned only when exactly 259 bytes are held.
                value = this.readBuffer[1] * 256 + len;
                value += 4;
                if (value == this.read_buf_len) {
                    byte[] temp = new byte[size];
                    System.arraycopy(this.readBuffer, 0, temp, 0, size);
                    return temp;
                }

                // More bytes than expected ends the read. Fewer bytes returns empty, so polling
                // continues.
                if (value < size) {
                    setExitRead(true);
                    return new byte[0];
                }
            }
        } catch (Exception ex) {
            data = new byte[0];
            setExitRead(true);
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Both flags are cleared first, so an IOException, which is only logged, leaves read refusing
     * to wait for a reply.
     */
    @Override
    public void write(byte[] src) {
        this.isWriteOK = false;
        this.setWriteDone(false);

        try {
            this.outputStream.write(src);
            this.outputStream.flush();
            AppLog.info("[VPosUsb] WRITE: " + ByteUtil.bytesToHex(src));
            this.isWriteOK = true;
            this.setWriteDone(true);
        } catch (IOException ex) {
            AppLog.debug("write IOException");
        }

    }

    /**
     * Empty, so getInstance keeps returning the existing object.
     */
    protected void resetInstance() {
    }

    @Override
    public boolean isUsb() {
        // The UART class answers false.
        return true;
    }

    @Override
    public void setPath(String path) {
        this.devicePath = path;
    }

    @Override
    public String getPath() {
        return this.devicePath;
    }

    /**
     * Only closes the port; this class has no power or switch nodes to reset.
     */
    @Override
    public void destroy() {
        close();
    }
}
