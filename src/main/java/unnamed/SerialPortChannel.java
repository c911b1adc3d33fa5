/*
 * Serial-port transport for a VPos device. A lazily created singleton opens a fixed tty at 115200
 * baud, writes raw bytes, and reads frames that start with 'M' followed by a two-byte length. A
 * successful open must come before read or write, because both use the streams it sets. Reads go
 * byte by byte until a full frame arrives or the inherited cancelled flag is set. close sets that
 * flag, then releases the streams and the port, and allows a later open.
 */
package unnamed;

import android.content.Context;

import android_serialport_newapi.SerialPort;

import com.dspread.xnpos.VPos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortChannel extends VPos {

    public SerialPort serialPort = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    /**
     * Kept until resetInstance clears it. The next getInstance then builds a new, unopened
     * channel.
     */
    private static SerialPortChannel instance = null;
    private boolean isOpened = false;

    private SerialPortChannel() {
    }

    public static SerialPortChannel getInstance() {
        if (instance == null) {
            instance = new SerialPortChannel();
        }
        return instance;
    }

    private boolean openPort() {
        try {
            serialPort = new SerialPort(false, "/system/xbin/su", new File("/dev/ttyACM0"), 115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            return true;
        } catch (SecurityException e) {
            AppLog.debug("[VPosUsb] SerialPort SecurityException");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.debug("[VPosUsb] SerialPort IOException");
            return false;
        }
    }

    @Override
    public boolean prepare(Context context) {
        return true;
    }

    @Override
    public void setDeviceAddress(String address) {

    }

    @Override
    public boolean open() {
        // Once the channel is open, repeated calls return true at once without touching the port.
        if (isOpened) {
            return isOpened;
        }

        isOpened = openPort();

        try {
            // After every first-time open attempt, successful or not, return is delayed by one
            // second. An interrupt only shortens the wait.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isOpened;
    }

    @Override
    public void close() {
        // Set before the streams are closed, so the read loops in readByte and readFrame return at
        // their next cancellation check.
        setCancelled(true);

        // Each close failure is ignored, so the remaining resources are still released and every
        // field is nulled.
        if (serialPort != null) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
                outputStream = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
                inputStream = null;
            }
            try {
                serialPort.close();
            } catch (Exception e) {
            }
            serialPort = null;
        }
        isOpened = false;
    }

    @Override
    public String getDeviceAddress() {
        return null;
    }

    @Override
    public byte[] read() {
        AppLog.debug("[VPosUsb] read()");
        // Starts as an empty array, so an IOException or a cancelled read returns length 0 rather
        // than null.
        byte[] data = new byte[0];
        try {
            data = readFrame();
            if (data.length > 0) {
                AppLog.info("READ: " + ByteUtil.toHex(data));
            } else {
                AppLog.info("[VPosUsb] read frame failed");
            }
        } catch (IOException e) {
            AppLog.debug("read IOException");
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A -1 from read, which normally signals end of stream, is treated here as no data yet. The
     * method keeps calling read until a byte arrives, or returns 0 once cancelled. The cast maps
     * 0-255 to signed bytes, so 200 becomes -56.
     */
    private byte readByte(InputStream ins) throws IOException {
        int state = ins.read();
        AppLog.debug("[VPosUsb] readInputStream ret = " + state);
        if (state == -1) {
            // 如果读出数据为-1，则等待继续读取
            while (true) {
                if (isCancelled()) {
                    return 0;
                }
                state = ins.read();
                if (state != -1) {
                    break;
                }
            }
        }
        return (byte) state;
    }

    /**
     * While the first byte read is not 'M', cnt stays 0 and each new byte overwrites tmpBuf[0].
     * After an 'M', the next two bytes fill tmpBuf[1] (length high) and tmpBuf[2] (length low).
     */
    private byte[] readFrame() throws IOException {

        int cnt = 0;
        byte[] tmpBuf = new byte[3];

        // 判断读出的第一个字节为M的话才继续往下运行
        // 否则一直在这里循环读，直到遇到M
        while (cnt < 3) {
            if (isCancelled()) {
                return new byte[0];
            }
            tmpBuf[cnt] = readByte(inputStream);
            if (tmpBuf[0] == 'M') {
                cnt = cnt + 1;
            }
        }

        // 根据帧的第二、三个字节计算出要读的长度，然后再读取
        int mylen = tmpBuf[2] < 0 ? 256 + tmpBuf[2] : tmpBuf[2];
        int dataLen = (mylen + 1) + (int) (tmpBuf[1]) * 256;
        cnt = 0;

        // 读数据
        byte[] ret = new byte[dataLen + 3];
        while (cnt < dataLen) {
            // A cancel during the body throws away the bytes read so far and returns an empty
            // array.
            if (isCancelled()) {
                return new byte[0];
            }
            ret[3 + cnt] = readByte(inputStream);
            cnt = cnt + 1;
        }

        // 还需要把帧头三个字节的数据加到开头
        System.arraycopy(tmpBuf, 0, ret, 0, 3);

        return ret;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
            outputStream.flush();
            AppLog.info("WRITE: " + ByteUtil.toHex(bytes));
        } catch (IOException e) {
            AppLog.debug("[VPosUsb] write IOException");
        }
    }

    /**
     * Only drops the singleton reference. The port stays open unless close or destroy is called.
     */
    protected void resetInstance() {
        instance = null;
    }

    @Override
    public void destroy() {
        close();
    }
}
