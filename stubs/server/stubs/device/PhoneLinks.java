package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dspread.xnpos.A01Kernel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ConfigStore;

/**
 * The phone's side of the stand-in reader's USB and audio-jack links, under Robolectric: the USB
 * host lists the reader (with or without permission) and its connection answers the reader's string
 * descriptors (a test or host runs with {@code @Config(shadows = PhoneLinks.ReaderUsbConnection.class)});
 * on the audio jack, what the phone plays reaches the reader and its answers come in on the phone's
 * recording, in the audio modem's line code (A01Kernel's).
 */
public final class PhoneLinks {

    private static StandInReader usbReader;

    private PhoneLinks() {
    }

    /** Plugs the reader into the phone's USB host; gives its device. */
    public static UsbDevice plugUsb(StandInReader reader, boolean permission) {
        usbReader = reader;
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", reader.usbIds()[0]);
        ReflectionHelpers.setField(device, "mProductId", reader.usbIds()[1]);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** A connection to the plugged reader: its string descriptors (GET_DESCRIPTOR, UTF-16LE). */
    @Implements(UsbDeviceConnection.class)
    public static class ReaderUsbConnection extends ShadowUsbDeviceConnection {

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request != 6 || value >> 8 != 3 || usbReader == null) {
                return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
            }
            String text = usbReader.usbString(value & 0xFF);
            if (text == null) {
                return -1;
            }
            byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
            int n = Math.min(length, chars.length + 2);
            buffer[0] = (byte) (chars.length + 2);
            buffer[1] = 3;
            System.arraycopy(chars, 0, buffer, 2, n - 2);
            return n;
        }
    }

    /** Plugs the reader into the phone's audio jack until closed. */
    public static Closeable plugAudio(StandInReader reader) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), reader.port());
        Hashtable<String, Object> tuning = ConfigStore.getAudioConfig();
        byte[] paras = (byte[]) tuning.get("paras");
        A01Kernel.Demodulator ear = new A01Kernel.Demodulator(paras[0], (Integer) tuning.get("positive"), (Integer) tuning.get("negatvie"));
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> {
            ear.feed(pcm);
            try {
                socket.getOutputStream().write(ear.take());
            } catch (IOException e) {
                // the reader is gone
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        Thread mouth = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try (InputStream in = socket.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answers.add(A01Kernel.modulate(Arrays.copyOf(buffer, n), paras[0], (paras[1] & 0xFF) << 8));
                }
            } catch (IOException e) {
                // unplugged
            }
        }, "stand-in reader jack");
        mouth.setDaemon(true);
        mouth.start();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private byte[] chunk = new byte[0];
            private int at;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                if (at == chunk.length) {
                    try {
                        byte[] next = answers.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
                        chunk = next != null ? next : new byte[Math.min(size, 64)];
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        chunk = new byte[0];
                    }
                    at = 0;
                }
                int n = Math.min(size, chunk.length - at) & ~1;
                System.arraycopy(chunk, at, audioData, offset, n);
                at += n;
                return n;
            }
        });
        return () -> {
            ShadowAudioTrack.removeAudioDataListener(speaker);
            ShadowAudioRecord.clearSource();
            socket.close();
        };
    }

    /**
     * Makes the phone's clock (held still under Robolectric) go on as real time does, until closed:
     * the magnetic reader times its waits by it.
     */
    public static Closeable realClock() {
        Thread ticker = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            }
        }, "phone clock");
        ticker.setDaemon(true);
        ticker.start();
        return ticker::interrupt;
    }
}
