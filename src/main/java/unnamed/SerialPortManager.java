/*
 * Wraps one shared serial device as a DeviceChannel. open() opens the configured path at 115200
 * baud and starts a background thread that reads up to 64 bytes at a time, handing each nonempty
 * chunk to the registered listener. close() interrupts that thread, closes the port through
 * SerialPortApplication and closes both streams, so open() can run again afterwards. setDevicePath
 * only takes effect on the next open(). The write, read, info and readiness methods return fixed
 * values.
 */
package unnamed;

import android_serialport_newapi.SerialPort;
import com.dspread.xnpos.DeviceChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortManager extends DeviceChannel {

    /**
     * While true, open() returns at once without reopening.
     */
    private boolean opened = false;
    private boolean stopped = true;
    private String devicePath = "/dev/ttyS3";
    private int callbackArg = 0;

    protected SerialPort serialPort;
    protected OutputStream outputStream;
    private InputStream inputStream;
    protected ReadThread readThread;
    protected DataListener listener;
    private static SerialPortManager instance;

    private SerialPortManager() {
    }

    public void setListener(DataListener dataListener) {
        listener = dataListener;
    }

    /**
     * Creates the single instance on the first call; later calls return the same object, so the
     * listener and path are shared by every caller.
     */
    public static SerialPortManager getInstance() {
        if (instance == null) {
            instance = new SerialPortManager();
        }
        return instance;
    }

    @Override
    public boolean open() {
        if (opened) {
            return opened;
        } else {
            openPort(devicePath, 115200);
            // opened becomes true only when openPort assigned a port; a caught exception in
            // openPort can leave serialPort null.
            opened = serialPort != null;
            return opened;
        }
    }

    @Override
    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    protected void openPort(String path, int baudrate) {
        try {
            serialPort = SerialPortApplication.openSerialPort(path, baudrate);
            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            // The thread starts after the streams are assigned because run() exits immediately
            // when inputStream is null.
            readThread = new ReadThread();
            readThread.start();
        } catch (SecurityException | IOException | InvalidParameterException e) {
        }
    }

    @Override
    public void close() {
        setClosing(true);
        stopped = true;
        closeStreams();
        opened = false;
    }

    protected void closeStreams() {
        if (readThread != null) {
            // The interrupt flag stops the read loop at its next check.
            readThread.interrupt();
        }
        SerialPortApplication.closeSerialPort();
        serialPort = null;
        try {
            // streams are null when the port was never opened successfully
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
        }

    }

    @Override
    public void release() {
        close();
    }

    @Override
    public void write(byte[] data) {
        // no-op
    }

    @Override
    public byte[] readData() {
        return null;
    }

    @Override
    public String getDeviceInfo() {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * dataLength is the count of valid bytes at the start of receivedData; callbackType carries
     * callbackArg, which stays 0 here.
     */
    public interface DataListener {
        void onDataReceived(byte[] receivedData, int dataLength, int callbackType);
    }

    class ReadThread extends Thread {

        private ReadThread() {
        }

        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    // A fresh array each pass keeps a listener that holds the previous array from
                    // seeing it overwritten.
                    byte[] buffer = new byte[64];
                    if (inputStream == null) {
                        return;
                    }
                    int size = inputStream.read(buffer);
                    // A read returning 0, or -1 at end of stream, is skipped and the loop tries
                    // again.
                    if ((size > 0) && (listener != null)) {
                        listener.onDataReceived(buffer, size, callbackArg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException, such as one raised after the streams are closed, ends the
                    // thread.
                    return;
                }
            }
        }
    }

}
