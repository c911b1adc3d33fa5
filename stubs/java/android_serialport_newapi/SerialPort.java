/*
 * Stand-in for android_serialport_newapi.SerialPort, a native (JNI) library that opens a tty
 * device and can't run here: only the members the library calls. Every device path reaches the
 * stand-in card reader (stubs.device.StandInReader) over loopback TCP, at the setting
 * serialport.url (src/main/resources/hosts.properties; a -D system property of the same name wins).
 */
package android_serialport_newapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

import unnamed.HttpClient;

public class SerialPort {

    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    /** Opens the port; root, the device path and the baud rate don't matter to the stand-in. */
    public SerialPort(boolean useSu, String suPath, File device, int baudRate, int flags) throws SecurityException, IOException {
        URI url = URI.create(HttpClient.setting("serialport.url"));
        socket = new Socket(url.getHost(), url.getPort());
        socket.setSoTimeout(20);
        output = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        // like a tty read with a short timeout: -1 while no byte has come
        input = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    return in.read();
                } catch (SocketTimeoutException e) {
                    return -1;
                }
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    return in.read(buffer, offset, length);
                } catch (SocketTimeoutException e) {
                    return -1;
                } catch (IOException e) {
                    // a read cut short by close() ends like a closed tty's
                    if (socket.isClosed()) {
                        return -1;
                    }
                    throw e;
                }
            }

            @Override
            public int available() throws IOException {
                return in.available();
            }
        };
    }

    public InputStream a() {
        return input;
    }

    public OutputStream b() {
        return output;
    }

    public InputStream getInputStream() {
        return a();
    }

    public OutputStream getOutputStream() {
        return b();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
