/*
 * Stand-in for the USB serial driver library's port (no registry serves the library here): only
 * the members the library calls. The USB cable reaches the stand-in card reader
 * (stubs.device.StandInReader) over loopback TCP at the setting serialport.url, as the tty's
 * SerialPort stand-in does; the line settings don't matter to it.
 */
package unnamed;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

public class UsbSerialPort {

    private final UsbDriver driver;
    private Socket socket;

    public UsbSerialPort(UsbDriver driver) {
        this.driver = driver;
    }

    public UsbDriver getDriver() {
        return driver;
    }

    /** Opens the port on the device's connection (the one UsbManager.openDevice gave). */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("the device is not open");
        }
        URI url = URI.create(HttpClient.setting("serialport.url"));
        socket = new Socket(url.getHost(), url.getPort());
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (socket == null) {
            throw new IOException("the port is not open");
        }
    }

    /** The bytes written, or -1 when the port is not open. */
    public int write(byte[] data, int timeoutMillis) throws IOException {
        if (socket == null) {
            return -1;
        }
        socket.getOutputStream().write(data);
        return data.length;
    }

    /** The bytes read into the buffer within the time, 0 if none came. */
    public int read(byte[] buffer, int timeoutMillis) throws IOException {
        if (socket == null) {
            throw new IOException("the port is not open");
        }
        socket.setSoTimeout(timeoutMillis);
        try {
            int n = socket.getInputStream().read(buffer);
            if (n < 0) {
                throw new IOException("the device is gone");
            }
            return n;
        } catch (SocketTimeoutException e) {
            return 0;
        }
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
