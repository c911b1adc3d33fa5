package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The phone's Bluetooth side of the stand-in reader's link, under Robolectric: the radio is on, and
 * the next serial (SPP) socket that the phone opens reaches the reader (Robolectric hands out one
 * socket till it is reset). What the phone writes goes to the reader, what the reader sends comes in
 * on the socket; when the phone closes the socket the reader's end closes, and when the reader goes
 * away (drop) the phone reads the end of the stream.
 */
public final class PhoneBluetooth implements AutoCloseable {

    /** The reader's Bluetooth address. */
    public static final String READER = "00:11:22:33:44:55";

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSocket socket;
    private final ShadowBluetoothSocket shadow;
    private final Socket reader;
    private volatile boolean opened;
    private volatile int piece = 1024;

    private PhoneBluetooth(StandInReader standIn) throws IOException {
        ShadowBluetoothDevice.reset();
        socket = device().createRfcommSocketToServiceRecord(SPP);
        shadow = shadowOf(socket);
        reader = new Socket(InetAddress.getLoopbackAddress(), standIn.port());
        reader.setSoTimeout(50);
        start(this::fromReader);
        start(this::toReader);
    }

    /** Turns the radio on and has the next socket the phone opens reach the reader. */
    public static PhoneBluetooth reach(StandInReader reader) throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new PhoneBluetooth(reader);
    }

    /** The reader as the phone sees it (its bond is the test's to set). */
    public static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER);
    }

    /** The socket the phone will open: closed before the phone connects, the connect is refused. */
    public BluetoothSocket socket() {
        return socket;
    }

    /** From now on what the reader sends comes in pieces of at most that many bytes, apart. */
    public void pieces(int bytes) {
        piece = bytes;
    }

    /** The reader goes away (out of range, switched off). */
    public void drop() throws IOException {
        reader.close();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    private static void start(Runnable pump) {
        Thread thread = new Thread(pump, "phone bluetooth");
        thread.setDaemon(true);
        thread.start();
    }

    private boolean phoneClosed() {
        opened |= socket.isConnected();
        return opened && !socket.isConnected();
    }

    private void fromReader() {
        byte[] buffer = new byte[1024];
        try (InputStream in = reader.getInputStream(); OutputStream phone = shadow.getInputStreamFeeder()) {
            while (!phoneClosed()) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (n < 0) {
                    break;
                }
                for (int at = 0; at < n; at += piece) {
                    phone.write(buffer, at, Math.min(piece, n - at));
                    phone.flush();
                    if (n > piece) {
                        Thread.sleep(20);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // either end went away
        } finally {
            try {
                reader.close();
                socket.getOutputStream().close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private void toReader() {
        byte[] buffer = new byte[1024];
        try (InputStream phone = shadow.getOutputStreamSink()) {
            while (true) {
                int n;
                try {
                    // a write the phone doesn't flush would wake a waiting read only a second later
                    if (phone.available() == 0 && !reader.isClosed()) {
                        Thread.sleep(1);
                        continue;
                    }
                    n = phone.read(buffer);
                } catch (IOException e) {
                    // the thread that last wrote has ended: wait for the next write
                    if (reader.isClosed()) {
                        return;
                    }
                    Thread.sleep(20);
                    continue;
                }
                if (n < 0) {
                    return;
                }
                reader.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException | InterruptedException e) {
            // the reader went away
        }
    }
}
